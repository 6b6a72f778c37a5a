/*
 * Runs on the stats uploader thread's Handler and carries out each StatsMessage that
 * StatsUploadManager posts, changing the manager's package-private state in place. msg.what holds
 * an enum ordinal and is mapped back through messageTypes. ADD messages fold a sample into its uid
 * entry and queue that entry in pendingEntries. START collects feeds and re-posts itself every
 * intervalSeconds, STOP collects and turns on delayed flushing, and FLUSH collects and then
 * flushes the collector.
 */
package com.meltario.vpn;

import android.os.Handler;
import android.os.Message;

class StatsMessageHandler implements Handler.Callback {

  final StatsUploadManager owner;

  StatsMessageHandler(StatsUploadManager manager) {

    this.owner = manager;
  }

  @Override
  public boolean handleMessage(Message msg) {
    // msg.what must be a valid ordinal; any other value throws here.
    StatsMessage message = StatsUploadManager.messageTypes[msg.what];
    switch (message) {
    case ADD_DOWNLOAD: {

      StatsUploadManager.UsageSample usageEntry = (StatsUploadManager.UsageSample) msg.obj;

      StatsUploadManager.UidEntry uidEntry = owner.uidTable.getOrCreate(usageEntry.uid);
      // Compound assignment narrows the double sum to int, dropping any fraction: 100 + 2.0 gives
      // 102.
      uidEntry.counters.downloadBytes += usageEntry.bytes;
      // Category and network fields are overwritten by each new sample, so the entry keeps only
      // the latest values.
      uidEntry.counters.category = usageEntry.category;
      uidEntry.networkType = usageEntry.info.isWwan() ? "WWAN" : "WLAN";
      uidEntry.carrier = usageEntry.info.getCarrier();
      uidEntry.region = usageEntry.info.getRegion();
      uidEntry.metered = usageEntry.info.isMetered();

      // In delayed mode every sample cancels the pending FLUSH and posts it again 10 s out, so the
      // flush fires only after 10 s without samples.
      if (owner.delayedFlush) {
        owner.handler.removeMessages(StatsMessage.FLUSH_STATS.ordinal());
        owner.handler.sendEmptyMessageDelayed(StatsMessage.FLUSH_STATS.ordinal(), 10 * 1000);
      }

      // getOrCreate returns the same object for a uid, so this check keeps at most one list
      // element per uid.
      if (!owner.pendingEntries.contains(uidEntry))
        owner.pendingEntries.add(uidEntry);

    }
      break;
    case ADD_UPLOAD: {
      StatsUploadManager.UsageSample usageEntry = (StatsUploadManager.UsageSample) msg.obj;

      StatsUploadManager.UidEntry uidEntry = owner.uidTable.getOrCreate(usageEntry.uid);
      uidEntry.counters.uploadBytes += usageEntry.bytes;
      uidEntry.counters.category = usageEntry.category;
      uidEntry.networkType = usageEntry.info.isWwan() ? "WWAN" : "WLAN";
      uidEntry.carrier = usageEntry.info.getCarrier();
      uidEntry.region = usageEntry.info.getRegion();
      uidEntry.metered = usageEntry.info.isMetered();
      if (owner.delayedFlush) {
        owner.handler.removeMessages(StatsMessage.FLUSH_STATS.ordinal());
        owner.handler.sendEmptyMessageDelayed(StatsMessage.FLUSH_STATS.ordinal(), 10 * 1000);
      }

      if (!owner.pendingEntries.contains(uidEntry))
        owner.pendingEntries.add(uidEntry);
    }
      break;

    case START_STATS_COLLECTION:

      // Each START posts the next one, forming a periodic loop that lasts until something removes
      // the pending START message.
      owner.collectFeeds();
      msg = owner.handler.obtainMessage(StatsMessage.START_STATS_COLLECTION.ordinal());
      owner.handler.sendMessageDelayed(msg, owner.intervalSeconds * 1000);
      // Leaving delayed mode stops ADD messages from rescheduling FLUSH.
      owner.delayedFlush = false;

      break;

    case STOP_STATS_COLLECTION:
      owner.collectFeeds();
      owner.delayedFlush = true;
      break;

    case FLUSH_STATS:

      // Collecting first means the flush includes the latest native counters.
      owner.collectFeeds();

      owner.collector.flush();
      break;

    default:
      break;
    }
    return false;
  }

}
