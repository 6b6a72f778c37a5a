/*
 * Reads the pending usage feeds that the owning uploader serialized under the current user's cache
 * key and appends them to the owner's feed list. It runs on the owner's scheduler and always ends
 * by setting the owner's cachedUserId to the current user id, which the owner's save and flush
 * paths check first.
 */
package com.meltario.vpn;

import com.common.lib.util.IoUtils;
import com.core.lib.util.Logger;
import com.meltario.vpn.settings.Settings;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

class FeedLoadTask implements Runnable {

    final UsageStatsUploader owner;

    FeedLoadTask(UsageStatsUploader owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        FileInputStream fis = null;
        try {
            String cacheKey = owner.getCacheKey();
            // Returning here still runs the finally block, so a user with no cache file is also
            // marked as loaded.
            if (!owner.context.getFileStreamPath(cacheKey).exists()) {
                Logger.debug(UsageStatsUploader.TAG, "No pending feeds found on disk.");
                return;
            }
            fis = owner.context.openFileInput(cacheKey);
            ObjectInputStream os = new ObjectInputStream(fis);

            @SuppressWarnings("unchecked")
            List<UsageStatsUploader.UsageFeed> loadedFeeds = (List<UsageStatsUploader.UsageFeed>) os.readObject();

            if (loadedFeeds != null) {
                // Loaded feeds are appended; start clears the list before submitting this task, so
                // feeds added in between stay next to them.
                owner.feeds.addAll(loadedFeeds);
                Logger.debug(UsageStatsUploader.TAG, "feeds loaded successfully from the disk. feeds size: " + loadedFeeds.size());
            } else {
                Logger.debug(UsageStatsUploader.TAG, "feeds can't be loaded from the disk");
            }

        } catch (Exception e) {
            Logger.error(e);
        } finally {
            IoUtils.closeQuietly(fis);

            owner.cachedUserId = Settings.userId;
        }
    }
}
