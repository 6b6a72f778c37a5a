/*
 * Gathers per-app traffic counters and forwards them to a usage tracker and to UsageStatsUploader,
 * with the timed work run in order on a dedicated HandlerThread. Public methods mostly just post
 * StatsMessage codes, which StatsMessageHandler executes. startCollection starts a loop in which
 * each START calls collectFeeds and schedules the next START intervalSeconds later; requestFlush
 * and setActive(false) end that loop and post a final flush. The static enabled flag gates adding
 * samples, starting collection and sample-rate changes, and initialize must run before the tracker
 * receives usage.
 */
package com.meltario.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.common.core.di.ServiceLocator;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freewaysdk.android.NativeDataSink;
import com.meltario.vpn.network.NetworkMonitor;
import com.meltario.vpn.settings.Settings;
import com.meltario.vpn.usage.UsageTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatsUploadManager implements ServiceLocator.Service {
  private static final String tag = LogTag
      .create(LogTag.Module.VPN_LIB, "FreewayStatsUploadManager");

  class UidTable {
    private List<UidEntry> entries = new ArrayList<UidEntry>();

    private UidTable() {
    }

    /**
     * A linear search that adds an entry the first time a uid is seen, so the table grows by one
     * per distinct uid.
     */
    UidEntry getOrCreate(int uid) {
      for (UidEntry entry : entries)
        if (entry.uid == uid)
          return entry;
      UidEntry entry = new UidEntry(uid);
      entries.add(entry);
      return entry;
    }

  }

  class UidEntry {
    final int uid;
    final String packageName;
    String networkType;
    String carrier;
    String region;
    boolean metered;

    class Counters {
      int uploadBytes;
      int downloadBytes;
      Category category;

      private Counters() {
      }
    }

    Counters counters = new Counters();

    public UidEntry(int uid) {
      // A uid of -1 is stored as 0, while the lookup below tests the original value: uid -1 gives
      // uid 0 and "generic.app".
      this.uid = uid == -1 ? 0 : uid;
      String packageName = "generic.app";
      // Lookup runs only when the setting allows it and the uid is real; when several packages
      // share a uid, the first is used.
      if (Settings.isPackageLookupEnabled()) {
        if (uid != 0 && uid != -1) {
          String[] pkgs = packageManager.getPackagesForUid(uid);

          if (pkgs != null && pkgs.length > 0)
            packageName = pkgs[0];
        }
      }
      this.packageName = packageName;
    }

  }

  private PackageManager packageManager;
  UidTable uidTable;
  List<UidEntry> pendingEntries = new ArrayList<UidEntry>();
  final UsageStatsUploader collector;
  private HandlerThread thread;
  Handler handler;
  /**
   * values() is cached so the handler can map message codes back without allocating a new array
   * per message.
   */
  static final StatsMessage[] messageTypes = StatsMessage.values();
  private Handler.Callback callback = new StatsMessageHandler(this);
  int intervalSeconds = Settings.statsInterval;
  /**
   * Static, so setEnabled affects every instance at once.
   */
  private static boolean enabled = true;
  boolean delayedFlush;
  private UsageTracker statsListener;

  class UsageSample {
    final double bytes;
    final int uid;
    final Category category;
    final UsageInfo info;

    UsageSample(int uid, double bytes, Category category, UsageInfo info) {
      this.bytes = bytes;
      this.uid = uid;
      this.category = category;
      this.info = info;
    }
  }

  public StatsUploadManager(final Context context) {
    thread = new HandlerThread("Stats Uploader Thread");
    thread.start();
    // The callback field is already set, because field initializers run before the constructor
    // body; every message then runs on the started thread's looper.
    handler = new Handler(thread.getLooper(), callback);

    packageManager = context.getPackageManager();

    collector = new UsageStatsUploader(context);
    uidTable = new UidTable();
  }

  /**
   * The int byte count is widened to double inside UsageSample.
   */
  public void enqueueDownload(int uid, int bytes, Category category, UsageInfo info) {
    if (enabled) {
      handler.obtainMessage(StatsMessage.ADD_DOWNLOAD.ordinal(),
          new UsageSample(uid, bytes, category, info)).sendToTarget();
    }
  }

  /**
   * force bypasses paused. Removing the pending START ends the periodic loop, and the FLUSH is
   * queued behind any samples already posted.
   */
  private void scheduleFlush(boolean force) {
    if (force || !paused) {
      handler.removeMessages(StatsMessage.START_STATS_COLLECTION.ordinal());
      handler.sendEmptyMessage(StatsMessage.FLUSH_STATS.ordinal());
      collector.stop();
    }
  }

  public void requestFlush() {
    scheduleFlush(false);
  }

  /**
   * The forced flush first drains earlier data; then any pending STOP is cancelled and the first
   * START waits a full interval.
   */
  public void startCollection() {
    if (enabled) {
      scheduleFlush(true);
      handler.removeMessages(StatsMessage.STOP_STATS_COLLECTION.ordinal());
      handler.sendMessageDelayed(
          handler.obtainMessage(StatsMessage.START_STATS_COLLECTION.ordinal()),
          intervalSeconds * 1000);
      collector.start();
    }
  }

  /**
   * Restarting applies the new interval at once: 30 schedules the next START 30000 ms out.
   */
  public void setInterval(int intervalSeconds) {
    this.intervalSeconds = intervalSeconds;
    startCollection();
  }

  public void setSampleRate(int sampleRate) {
    if (enabled) {
      collector.onUploadStatus(sampleRate);
    }
  }

  final void collectFeeds() {

    NativeDataSink.Feed[] feeds = NativeDataSink.collectData();
    if (feeds != null && feeds.length > 0) {
      Logger.debug(tag, "App Objects collected : " + feeds.length);
      UsageInfo usageInfo = NetworkMonitor.getUsageInfo();
      boolean metered = false;
      boolean isWwan = false;
      // The "-1" placeholders are used only when no network info is available.
      String carrier = "-1";
      String region = "-1";
      if (usageInfo != null) {
        metered = usageInfo.isMetered();
        isWwan = usageInfo.isWwan();
        carrier = usageInfo.getCarrier();
        region = usageInfo.getRegion();
      }
      String connectionId = ConnectionId.get(true);

      for (NativeDataSink.Feed feed : feeds) {
        Logger.debug(tag, "feed object ::" + "\n uid : " + feed.uid + "\ndownload : " + feed.rbytes
            + "\nupload : " + feed.tbytes + "\nisWwan : " + isWwan);

        if (!isSponsoredUid(feed.uid)) {
          Logger.debug(tag, feed.uid + " is non sponsored uid so collecting at freeway uid: "
                   + Settings.getFreewayUid());
          // For example, a uid missing from the sponsored map is counted under the freeway uid
          // from here on.
          feed.uid = Settings.getFreewayUid();
        }
        if (statsListener != null) {
          // Received plus transmitted bytes, truncated to long for the tracker.
          double bytes = feed.rbytes + feed.tbytes;
          statsListener.reportUsage(feed.uid, (long) bytes);
        }

        // With an upload interval of zero or less, the tracker still gets usage but nothing is
        // queued; queued feeds are always tagged SPONSORED.
        if (Settings.uploadInterval > 0) {

          UsageStatsUploader.UsageFeed usageFeed = new UsageStatsUploader.UsageFeed(feed.uid,
              feed.rbytes, feed.tbytes, Category.SPONSORED, connectionId,
              isWwan ? "wwan" : "wlan", carrier, region, metered);

          collector.addFeed(usageFeed);

        } else {
          Logger.debug(tag, "stats upload time interval is zero so no need save feeds to upload");

        }
      }
    } else {
      if (statsListener != null) {
        // A null or empty feed array still reports uid 0 with zero bytes.
        statsListener.reportUsage(0, 0L);
      }

    }
  }

  /**
   * Checks whether the given uid is sponsored. Uid zero and the freeway uid always are; other
   * uids are filtered by the sponsored uid map only when both settings checks are on.
   */
  public boolean isSponsoredUid(int uid) {
    if (uid == 0 || uid == Settings.getFreewayUid()) {
      return true;
    }
    if (!Settings.isSponsorshipEnabled() || !Settings.isUidFilterEnabled()) {
      return true;
    }
    Map<Integer, Integer> allowedUidMap = Settings.getSponsoredUids();
    // A null map lets every uid through.
    return allowedUidMap == null || allowedUidMap.containsKey(uid);
  }

  @Override
  public void initialize() {
    // Until this runs, statsListener is null and tracker reports are skipped.
    statsListener = ServiceLocator.get(UsageTracker.class);
  }

  public void setActive(boolean active) {
    if (active) {
      startCollection();
    } else {
      requestFlush();
    }

  }

  public static void setEnabled(boolean enabled) {
    StatsUploadManager.enabled = enabled;
  }

  /**
   * Only the non-forced path of scheduleFlush reads this flag, so it blocks requestFlush and
   * setActive(false) but not startCollection or flushStats.
   */
  private boolean paused;

  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  public boolean isPaused() {
    return paused;
  }

  /**
   * Unlike requestFlush, this neither cancels the START loop nor stops the collector, and it
   * checks neither paused nor enabled.
   */
  public void flushStats() {
    handler.sendEmptyMessage(StatsMessage.FLUSH_STATS.ordinal());

  }
}
