/*
 * Collects per-app traffic as UsageFeed objects, caches them in app-private storage per user, and
 * sends the sponsored part to a server. Callers build it with a Context, add feeds through addFeed
 * and call start, which submits a FeedLoadTask when the user changed and then queues UploadTask on
 * a single-thread scheduler; flush runs the same task on the calling thread. UploadTask saves the
 * list, moves it into a private batch under lock, builds a JSON request grouped by campaign and
 * purchase id, and puts the batch back if the upload does not succeed. The cachedUserId field, set
 * by the load task, gates each write of the cache file and each flush.
 */
package com.meltario.vpn;

import android.content.Context;
import android.text.TextUtils;

import com.common.lib.net.HttpResult;
import com.common.lib.util.IoUtils;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.vpn.data.usage.OfferRecord;
import com.meltario.vpn.usage.SignedPreferences;
import com.meltario.vpn.parser.ResponseParser;
import com.meltario.vpn.settings.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> Represents the usage stats uploader service.
 * Manages usages recording, caching and uploading.
 */
public class UsageStatsUploader {

    /**
     * Used when logging.
     */
    static final String TAG = LogTag.create(LogTag.Module.VPN_LIB, "FreewayStatsUploader");

    /**
     * Pending usage feeds waiting to be uploaded.
     */
    final List<UsageFeed> feeds = new CopyOnWriteArrayList<UsageFeed>();
    /**
     * Whether an upload to the server is currently running.
     */
    private boolean uploadInProgress = false;
    /**
     * Single-thread scheduler made in the constructor, and again by start after stop has set it to
     * null; the load task and the upload tasks share its one thread, so a load submitted by start
     * runs before the upload queued after it.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Handle of the fixed-rate upload, kept so the next start can cancel it before scheduling
     * another.
     */
    private ScheduledFuture<?> scheduledUpload;

    /**
     * Runs flush uploads on the calling thread.
     */
    private InlineExecutor inlineExecutor;
    /**
     * Id of the user whose feeds were loaded from the cache.
     * Used to verify if the current feeds may be saved or flushed.
     */
    String cachedUserId;
    /**
     * Guards moving the feeds list into an upload.
     */
    private final Object lock = new Object();
    /**
     * Runnable responsible for loading stats from cache.
     */
    private final Runnable loadTask = new FeedLoadTask(this);
    /**
     * Time of the last upload in milliseconds; 0 lets the next upload run at once.
     */
    private long lastUploadTime = 0;
    /**
     * Used for the app-private cache file and the signed preferences; FeedLoadTask reads it
     * directly.
     */
    final Context context;

    /**
     * Constructor.
     *
     * @param context {@link Context}
     */
    public UsageStatsUploader(Context context) {
        this.context = context;

        scheduler = Executors.newScheduledThreadPool(1);

        inlineExecutor = new InlineExecutor();
    }

    /**
     * Adds the given {@link UsageFeed} to the current list of feeds.
     *
     * @param feed {@link UsageFeed}
     */
    public void addFeed(UsageFeed feed) {
        synchronized (lock) {
            // Feeds are merged when timestamp, type, title, category, detail and flag concatenate
            // to the same string ignoring case; the id is not part of it. Example: two feeds with
            // identical fields give one feed holding both records, which buildUploadJson later
            // sums.
            String unique = feed.timestamp + "" + feed.feedType + "" + feed.title + "" + feed.category + "" + feed.detail + "" + feed.flag;
            boolean added = false;
            for (UsageFeed feedItem : feeds) {
                String feedUnique = feedItem.timestamp + "" + feedItem.feedType + "" + feedItem.title + "" + feedItem.category + "" + feedItem.detail + "" + feedItem.flag;
                if (feedUnique.equalsIgnoreCase(unique)) {
                    for (UsageRecord record : feed.usages) {
                        // The incoming feed object is dropped after its records are moved; holding
                        // the lock keeps this merge from landing in a list UploadTask is copying
                        // and clearing.
                        feedItem.usages.add(record);
                    }
                    added = true;
                    break;
                }
            }

            if (!added) {
                feeds.add(feed);
            }
        }
    }

    /**
     * Starts the uploads, loading cached feeds first if the user changed.
     */
    public void start() {
        // Setting the last upload time to now makes the first interval-gated run wait a full
        // uploadIntervalSeconds; the immediate branch below resets it to 0.
        lastUploadTime = System.currentTimeMillis();
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
        }

        // cancel the previously scheduled upload
        if (scheduledUpload != null) {
            scheduledUpload.cancel(true);
            scheduledUpload = null;
        }

        // An empty cached id means no load task has completed, or one ran while the user id was
        // empty; then, or after a user switch, the in-memory list is dropped and the current
        // user's cache file is read on the scheduler thread.
        if (TextUtils.isEmpty(cachedUserId) || !TextUtils.equals(cachedUserId, Settings.userId)) {
            Logger.debug(TAG, "going to load stats from cache. cached userid: " + cachedUserId + " ,current user id: " + Settings.userId);
            feeds.clear();
            scheduler.submit(loadTask);
        } else {
            Logger.debug(TAG, "same user so no need to load from cache. cached userid: " + cachedUserId + " ,current user id: " + Settings.userId);
        }

        // With a non-positive interval one upload runs at once with lastUploadTime 0, so the time
        // check in UploadTask passes; otherwise UploadTask runs every uploadDelaySeconds after a
        // first wait of the same length and skips runs until uploadIntervalSeconds have passed
        // since lastUploadTime.
        if (Settings.uploadIntervalSeconds <= 0) {
            lastUploadTime = 0;
            scheduler.submit(new UploadTask());
        } else {
            scheduledUpload = scheduler.scheduleAtFixedRate(
                    new UploadTask(),
                    Settings.uploadDelaySeconds,
                    Settings.uploadDelaySeconds,
                    TimeUnit.SECONDS
            );
        }
    }

    public void onUploadStatus(int responseCode) {
    }

    /**
     * Shuts down the upload scheduler.
     */
    public void stop() {
        lastUploadTime = 0;
        ScheduledExecutorService scheduler = this.scheduler;
        // The field is cleared before shutdown so a later start builds a new scheduler; shutdown
        // takes no new tasks and the wait for running ones lasts at most 10 seconds.
        this.scheduler = null;
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                scheduler.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads pending feeds immediately on the calling thread.
     */
    public void flush() {
        // Flushing is refused until the load task has recorded the current user, so the feeds in
        // memory are not sent or saved before that user's cache has been read.
        if (TextUtils.isEmpty(cachedUserId) || !TextUtils.equals(cachedUserId, Settings.userId)) {
            Logger.debug(TAG, "do not flush stats. so return. cached userid: " + cachedUserId + " ,current user id: " + Settings.userId);
            return;
        }

        // A last upload time of 0 makes the interval check in UploadTask pass; the inline executor
        // then runs the upload, network call included, on the calling thread, still subject to the
        // in-progress check.
        lastUploadTime = 0;
        inlineExecutor.execute(new UploadTask());
    }

    // Passes the body of a successful upload response on.
    private void sendJson(JSONObject json) {
        if (json != null) JsonSender.send(json);
    }

    /**
     * @see FeedLoadTask#run()
     */
    final String getCacheKey() {
        // One cache file per user id; for user id "u1" the file is "u1_pending_usage_feeds".
        // FeedLoadTask reads and saveFeeds writes this key, so both depend on Settings.userId
        // naming the same user at the time.
        return Settings.userId + "_pending_usage_feeds";
    }

    /**
     * @see FeedLoadTask#run()
     */
    private void saveFeeds() {
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            // The list is written only when a load task has stored a cached id equal to the
            // current user id; otherwise the feeds in memory may belong to another user or that
            // user's file may not be read yet, and openFileOutput in private mode would replace
            // that file.
            if (!TextUtils.isEmpty(cachedUserId)) {

                if (!TextUtils.equals(cachedUserId, Settings.userId)) {
                    Logger.debug(TAG, "it seems feeds not loaded for this user from cache so return. cached userid: " + cachedUserId + " ,current user id: " + Settings.userId);
                    return;
                }

                fos = context.openFileOutput(getCacheKey(), Context.MODE_PRIVATE);
                os = new ObjectOutputStream(fos);
                // The whole CopyOnWriteArrayList is serialized, each UsageFeed and UsageRecord
                // through Serializable; FeedLoadTask casts it back to a List.
                os.writeObject(feeds);
                Logger.debug(TAG, "feeds saved Successfully. feeds size: " + (feeds != null ? feeds.size() : "null"));

            } else {
                Logger.debug(TAG, "it seems feeds not loaded for this user from cache so return. cached userid: " + cachedUserId + " ,current user id: " + Settings.userId);
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(os);
        }
    }

    /**
     * Records the uploaded usage per campaign and writes the debug logs.
     *
     * @param responseJson the uploaded request JSON
     * @param statusCode   http response code from server. Usage is only counted with 200
     */
    public void recordServerUsage(String responseJson, int statusCode) {
        try {
            SignedPreferences usagePrefs = SignedPreferences.getInstance(context);

            // uploadFeeds passes the request JSON it built, not the server reply, so this walks
            // campaignUsage.sponsoredUsage and, under each entry's usage object, each content id
            // key with its downlink and uplink bytes.
            JSONObject jsonData = new JSONObject(responseJson);
            JSONObject respCampaignUsageObj = jsonData.optJSONObject("campaignUsage");
            JSONArray respSponsoredUsageArr = respCampaignUsageObj.optJSONArray("sponsoredUsage");

            if (respSponsoredUsageArr != null && respSponsoredUsageArr.length() > 0) {
                for (int i = 0; i < respSponsoredUsageArr.length(); i++) {
                    JSONObject respSponsoredUsageItem = respSponsoredUsageArr.optJSONObject(i);
                    if (respSponsoredUsageItem != null) {
                        String usageTimestamp = respSponsoredUsageItem.optString("timestamp");
                        int campaignId = respSponsoredUsageItem.optInt("campaignId");
                        JSONObject usageObj = respSponsoredUsageItem.optJSONObject("usage");
                        @SuppressWarnings("unchecked")
                        Iterator<String> keys = usageObj.keys();
                        while (keys.hasNext()) {
                            Integer appId = Integer.valueOf(keys.next());
                            JSONObject objWithAppId = usageObj.optJSONObject(String.valueOf(appId));
                            long downlinkBytes = objWithAppId.optLong("downlinkBytes");
                            long uplinkBytes = objWithAppId.optLong("uplinkBytes");
                            long totalBytes = downlinkBytes + uplinkBytes;

                            String uploadStatus;
                            // Running total per user and campaign, kept in the signed preferences
                            // under "<userId>_server_<campaignId>"; each content id re-reads it,
                            // so several content ids of one campaign add up in the same key.
                            long lastTotalCopy = usagePrefs.getVerifiedLong(Settings.userId + "_server_" + campaignId);// previous bytes

                            String usageCsvRow;
                            // Only a 200 adds the bytes to the stored total. Example: stored 1000,
                            // downlink 300 and uplink 200 with status 200 store 1500 and log a row
                            // with 300,200,500,1500; with another status nothing is stored and the
                            // row shows 0,0,0,1000.
                            if (statusCode == 200) {
                                usagePrefs.putLong(Settings.userId + "_server_" + campaignId, (lastTotalCopy + totalBytes));//update used bytes into prf
                                uploadStatus = "SENT";
                                usageCsvRow = buildUsageCsvRow(usageTimestamp, uploadStatus, statusCode, campaignId, appId, downlinkBytes, uplinkBytes, lastTotalCopy + totalBytes, Settings.getLastTotalForCampaign(campaignId));
                            } else {
                                uploadStatus = "SENT";
                                usageCsvRow = buildUsageCsvRow(usageTimestamp, uploadStatus, statusCode, campaignId, appId, 0, 0, lastTotalCopy, Settings.getLastTotalForCampaign(campaignId));
                            }

                            // Each content id gets its own row in the CSV file in the log
                            // directory.
                            appendUsageLog(usageCsvRow);

                            //build Debug Log
                            String debugLog = "\n\n******************* Upload Info Starts ******************************\n\n";
                            debugLog += "Campaing Id = " + campaignId + "\n";
                            debugLog += "PreviousBytes In prf = " + lastTotalCopy + "\n";
                            debugLog += "Download bytes = " + downlinkBytes + "\n";
                            debugLog += "Upload bytes = " + uplinkBytes + "\n";
                            debugLog += "Total bytes = " + totalBytes + "\n";
                            debugLog += "After saved Bytes In prf = " + usagePrefs.getVerifiedLong(Settings.userId + "_server_" + campaignId);
                            Logger.debug(TAG, debugLog);
                            debugLog += "\n------------------------------------------------------------------\n";
                            Logger.debug(TAG, "Stats " + usageCsvRow);
                            Logger.debug(TAG, "\n\n******************** Upload Info End *****************************\n\n");
                            // debug log ends
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends text to the upload JSON log file in the log directory, creating the file first;
     * nothing is written when IoUtils reports no log directory, and I/O errors are printed instead
     * of thrown.
     */
    private static void appendUploadLog(String text) {
        String dir = IoUtils.getLogDirectory();
        if (dir == null) return;

        try {
            File logFile = new File(dir + "/" + Settings.getUploadJsonFileName());
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // writes the data to the file
            FileOutputStream fos = new FileOutputStream(logFile, true);
            PrintWriter writer = new PrintWriter(fos);
            writer.println(text);
            writer.flush();
            writer.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.debug(TAG, "******* File not found. Did you" + " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void appendUsageLog(String text) {
        String dir = IoUtils.getLogDirectory();
        if (dir == null) return;

        try {
            File logFile = new File(dir + "/" + Settings.getUsageCsvFileName());
            // A missing file means this is the first row, so the header line and a blank line are
            // written ahead of it.
            if (!logFile.isFile()) {
                logFile.createNewFile();
                text = buildUsageCsvHeader() + "\n\n" + text;
            }
            // writes the data to the file
            FileOutputStream fos = new FileOutputStream(logFile, true);
            PrintWriter writer = new PrintWriter(fos);
            writer.println(text);
            writer.flush();
            writer.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.debug(TAG, "******* File not found. Did you" + " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String buildUsageCsvHeader() {
        // Column order must match buildUsageCsvRow token by token.
        List<String> headerTokenList = new ArrayList<>();
        headerTokenList.add("Timestamp");
        headerTokenList.add("Status");
        headerTokenList.add("HttpStatusCode");
        headerTokenList.add("Campaign_ID");
        headerTokenList.add("App_ID");
        headerTokenList.add("InBytes");
        headerTokenList.add("OutBytes");
        headerTokenList.add("TotalBytes");
        headerTokenList.add("Current_Total_As_Per_Client");
        headerTokenList.add("Last_Total_From_Server");

        return TextUtils.join(",", headerTokenList);
    }

    private static String buildUsageCsvRow(String timestamp, String status, int httpStatusCode, int campaignId, int appId,
                                           long downlinkBytes, long uplinkBytes, long currentClientTotal, long lastServerTotal) {
        // TotalBytes is recomputed here from the two byte counts; tokens are joined with commas
        // without quoting, so a comma inside the timestamp would shift the columns.
        List<String> rowTokenList = new ArrayList<>();
        rowTokenList.add(timestamp);
        rowTokenList.add(status);
        rowTokenList.add(String.valueOf(httpStatusCode));
        rowTokenList.add(String.valueOf(campaignId));
        rowTokenList.add(String.valueOf(appId));
        rowTokenList.add(String.valueOf(downlinkBytes));
        rowTokenList.add(String.valueOf(uplinkBytes));
        rowTokenList.add(String.valueOf(downlinkBytes + uplinkBytes));
        rowTokenList.add(String.valueOf(currentClientTotal));
        rowTokenList.add(String.valueOf(lastServerTotal));

        return TextUtils.join(",", rowTokenList);
    }

    /**
     * Executor that runs tasks on the caller thread.
     */
    private class InlineExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            // Runs synchronously, so an unchecked exception from the task reaches the caller of
            // flush.
            command.run();
        }
    }

    //
    // Task that uploads the pending feeds once the upload interval has passed.
    //
    private class UploadTask implements Runnable {

        /**
         * Batch moved out of the shared list under lock on each run, read by buildUploadJson and
         * cleared at the end of the run.
         */
        private List<UsageFeed> pendingFeeds;

        @Override
        public void run() {

            // Without a token nothing is saved or sent and the feeds stay in memory for a later
            // run.
            if (TextUtils.isEmpty(Settings.authToken)) {
                Logger.debug(TAG, "UploadFeedTask => Auth Token is Empty");
                return;
            }

            // Saving first keeps the cache file current even when the checks below skip the
            // upload.
            saveFeeds();
            long currentTimeInMilis = System.currentTimeMillis();
            // Example: lastUploadTime 0 gives roughly the epoch in seconds, which passes any
            // interval; a last upload 30 seconds ago with an interval of 60 gives 30 and returns
            // early.
            int timeDiffInSecond = (int) ((currentTimeInMilis - lastUploadTime) / 1000);
            Logger.debug(TAG, "UploadFeedTask => previousUploadTimeInMillis: " + lastUploadTime + " , currentTime: " + currentTimeInMilis + " , StatsUploaderTimeInterval: " + Settings.uploadIntervalSeconds);

            // A run that is already uploading makes this one return, leaving the feeds in the
            // list.
            if (uploadInProgress || (timeDiffInSecond < Settings.uploadIntervalSeconds)) {
                Logger.debug(TAG, "UploadFeedTask => not uplaod because isStatsUploadApiInProgress: " + uploadInProgress + " , timeDiffInSec: " + timeDiffInSecond);
                return;
            }

            // The time is taken before the batch is checked, so an empty batch still restarts the
            // interval.
            lastUploadTime = System.currentTimeMillis();
            Logger.debug(TAG, "Total feeds to upload :" + feeds.size());

            synchronized (lock) {
                // Copying and clearing under the same lock as addFeed keeps a feed from being
                // merged into the list after the copy and then lost by the clear.
                pendingFeeds = new ArrayList<>();
                pendingFeeds.addAll(feeds);
                feeds.clear();
            }

            // An empty batch returns before uploadInProgress is set, so the flag is not left set.
            if (pendingFeeds.isEmpty()) return;

            uploadInProgress = true;

            // On failure the batch goes back to the end of the list behind any feeds added
            // meanwhile; addAll bypasses addFeed, so matching feeds are not merged again.
            if (!uploadFeeds()) {
                Logger.debug(TAG, "Feeds upload failed. Adding feeds back to the feeds to upload list.");
                feeds.addAll(pendingFeeds);
            }

            pendingFeeds.clear();
            // Saving again writes the list as it is after the upload, dropping sent feeds from the
            // cache file or keeping the restored ones.
            saveFeeds();

            uploadInProgress = false;
        }

        /**
         * Returns true on status 200, and for a batch with no sponsored usage, which builds no JSON
         * and has nothing to send.
         */
        private boolean uploadFeeds() {
            boolean uploaded = false;
            try {
                String authToken = Settings.authToken;
                if (TextUtils.isEmpty(authToken)) {
                    Logger.debug(TAG, "uploadStats => Auth Token is Empty");
                    return false;
                }

                String uploadedJson = buildUploadJson(authToken);
                // keep the auth token out of the logs
                String loggedJson = uploadedJson != null ? uploadedJson.replace(authToken, "***") : null;
                Logger.debug(TAG, "Uploaded Json " + loggedJson);

                // Empty means the batch had no sponsored usage or building failed; returning true
                // drops that batch instead of retrying it.
                if (TextUtils.isEmpty(uploadedJson))
                    return true;

                HttpResult response = ResponseParser.parse(uploadedJson);
                Logger.debug(TAG, "stats response: " + response.body);

                if (response.statusCode == 200) {
                    Logger.debug(TAG, "updateUsage successfully");

                    if (Settings.isUploadJsonLogEnabled()) {
                        //build Debug Log
                        String debugLog = "\n\n******************* Upload Json Starts ******************************\n\n";
                        debugLog += loggedJson;
                        debugLog += "\n\n******************* Upload Json Ends ******************************\n\n";
                        //debug log ends
                        appendUploadLog(debugLog);
                    }

                    // The body content is cast to JSONObject; a missing body passes null, which
                    // sendJson ignores.
                    sendJson(response.body != null ? (JSONObject) response.body.content : null);
                    uploaded = true;

                } else {
                    // On 401 the stored token is cleared only if it is still the one this request
                    // used, so a token replaced during the call is kept.
                    if ((response.statusCode == 401)) {
                        //If auth-token same
                        if (TextUtils.equals(authToken, Settings.authToken)) {
                            Settings.clearAuthToken();
                        }
                    }
                }

                // Recording reads the request JSON and runs for each status, so calls that fail
                // still log a CSV row with zero bytes.
                if (Settings.isServerUsageRecordingEnabled()) {
                    recordServerUsage(uploadedJson, response.statusCode);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return uploaded;
        }

        /**
         * Builds the upload request from the pending sponsored feeds, grouping the usage
         * by campaign and purchase id and summing the bytes per content id.
         *
         * @return the request JSON, or null if there is no sponsored usage or building failed
         */
        private String buildUploadJson(String authToken) {
            JSONObject uploadJsonObj = new JSONObject();
            JSONObject campaignUsageObj = new JSONObject();
            JSONArray sponsoredUsageArr = new JSONArray();
            JSONObject usageObj = new JSONObject();
            String uploadJson;

            try {
                for (UsageFeed feed : pendingFeeds) {
                    if (feed.feedType == Category.SPONSORED) {
                        for (UsageRecord usageRecord : feed.usages) {
                            // check if a similar usage record is already created
                            JSONObject sameRecord = null;
                            // Linear search over the entries built so far; a missing purchaseId
                            // reads as 0, so a record without a purchase id matches an entry whose
                            // purchase id is 0 or absent.
                            for (int index = 0; index < sponsoredUsageArr.length(); index++) {
                                JSONObject tempObj = sponsoredUsageArr.optJSONObject(index);
                                if ((tempObj != null)
                                        && !tempObj.isNull("campaignId")
                                        && (tempObj.optInt("campaignId") == usageRecord.campaignId)
                                        && (tempObj.optInt("purchaseId") == usageRecord.purchaseId)) {
                                    sameRecord = tempObj;
                                    break;
                                }
                            }

                            // add a new usage record if a similar record is not available
                            if (sameRecord == null) {
                                sameRecord = new JSONObject();
                                sameRecord.put("campaignId", usageRecord.campaignId);
                                if (usageRecord.hasPurchaseId) {
                                    sameRecord.put("purchaseId", usageRecord.purchaseId);
                                }
                                // Only the first feed's timestamp is kept for a campaign and
                                // purchase id; later feeds merge into that entry.
                                sameRecord.put("timestamp", feed.timestamp);
                                sponsoredUsageArr.put(sameRecord);
                            }

                            // get the current map of usage mapped with content id, if not create a new one
                            usageObj = sameRecord.optJSONObject("usage");
                            if (usageObj == null) {
                                usageObj = new JSONObject();
                            }

                            // get the current usage mapped to the content id, if not create a new one
                            JSONObject usageItem = usageObj.optJSONObject(String.valueOf(usageRecord.usageId));
                            if (usageItem == null) {
                                usageItem = new JSONObject();
                            }
                            // Bytes add up per content id. Example: records with down 3, up 1 and
                            // down 2, up 0 for campaign 5, content 7 and no purchase id give one
                            // entry whose usage maps "7" to 5 downlink and 1 uplink bytes.
                            usageItem.put("downlinkBytes", usageItem.optInt("downlinkBytes") + usageRecord.downlinkBytes);
                            usageItem.put("uplinkBytes", usageItem.optInt("uplinkBytes") + usageRecord.uplinkBytes);
                            usageObj.put(String.valueOf(usageRecord.usageId), usageItem);
                            sameRecord.put("usage", usageObj);
                        }
                    }
                }

                // The token travels in the body next to campaignUsage; uploadFeeds masks it before
                // logging.
                campaignUsageObj.put("sponsoredUsage", sponsoredUsageArr);
                uploadJsonObj.put("campaignUsage", campaignUsageObj);
                uploadJsonObj.put("token", authToken);
                uploadJson = uploadJsonObj.toString();

            } catch (JSONException e) {
                e.printStackTrace();
                uploadJson = null;
            }
            // Null is returned when no sponsored feed had records, or building failed, which
            // uploadFeeds treats as nothing to send.
            return sponsoredUsageArr.length() > 0 ? uploadJson : null;
        }
    }

    /**
     * Value object for the usage of one campaign and content id.
     */
    public static class UsageRecord implements Serializable {

        private static final long serialVersionUID = 1L;

        int campaignId = 0;
        final double downlinkBytes;
        final double uplinkBytes;

        int usageId = 0;

        /**
         * hasPurchaseId decides whether purchaseId is written into a new request entry, while
         * purchaseId is still compared when grouping.
         */
        boolean hasPurchaseId = false;
        int purchaseId = 0;


        private String usageType;

        UsageRecord(
                int _campaignId,
                double _downlinkBytes,
                double _uplinkBytes,
                String _usageType,
                int _usageId,
                boolean _hasPurchaseId,
                int _purchaseId) {
            campaignId = _campaignId;
            downlinkBytes = _downlinkBytes;
            uplinkBytes = _uplinkBytes;
            usageType = _usageType;
            usageId = _usageId;
            hasPurchaseId = _hasPurchaseId;
            purchaseId = _purchaseId;
        }
    }

    /**
     * Value object for collecting usages and associating them to a feed item.
     * <p/>
     * Resolves the campaign, content and purchase of the feed from the settings and
     * skips non-sponsored usage unless its collection is enabled.
     */
    public static class UsageFeed implements Serializable {

        private static final long serialVersionUID = 1L;

        final int id;
        /**
         * Default campaign from the settings, kept when none of the constructor's branches assigns
         * one.
         */
        int campaignId = Settings.getDefaultCampaignId();
        int contentId = 0;
        /**
         * The constructor adds at most one record; addFeed appends the records of merged feeds.
         */
        List<UsageRecord> usages = new ArrayList<>();
        /**
         * Timestamp, title, category, detail and flag, with feedType, form the merge key in
         * addFeed.
         */
        final String timestamp;
        final String title;
        final String category;
        final String detail;
        final boolean flag;
        boolean purchaseEnabled;
        int purchaseId;
        Category feedType;

        UsageFeed(
                int _id,
                double _downlinkBytes,
                double _uplinkBytes,
                Category _feedType,
                String _timestamp,
                String _title,
                String _category,
                String _detail,
                boolean _flag) {
            id = _id;

            // The starting type comes from a global switch, and the branches below only ever
            // change it to SPONSORED.
            feedType = Settings.isSponsoredEnabled() ? Category.SPONSORED : Category.NONSPONSORED;
            String usageType = "contentId";
            // Resolution order is the configured sponsored id, then for a positive id the
            // app-to-content and content-to-campaign maps, else the offer record. Example: id 12
            // mapped to content 40, content 40 to campaign 3, purchase enabled with purchase id 9
            // gives campaign 3, content 40, SPONSORED and purchase id 9.
            if (Settings.getSponsoredId() == id) {
                campaignId = Settings.getSponsoredCampaignId();
                contentId = Settings.getSponsoredContentId();
                feedType = Category.SPONSORED;
                usageType = "campaignId";
            } else {
                // Ids of 0 or below skip all maps and keep the default campaign and content id 0.
                if (this.id > 0) {
                    Map<Integer, Integer> appIdcontentIdMap = Settings.getContentIdMap();
                    // An app in the content map with no campaign keeps its content id and the
                    // starting type and does not fall through to the offer record.
                    if (appIdcontentIdMap != null && appIdcontentIdMap.containsKey(id)) {
                        contentId = appIdcontentIdMap.get(id);
                        //if content id is mapped to campaign id then make it sponsored feed
                        Map<Integer, Integer> contentIdCampaignIdMap = Settings.getCampaignIdMap();
                        Map<Integer, Boolean> campaignIdPurchaseEnabledMap = Settings.getPurchaseEnabledMap();
                        Map<Integer, Integer> campaignIdPurchaseIdMap = Settings.getPurchaseIdMap();

                        if (contentIdCampaignIdMap != null && contentIdCampaignIdMap.containsKey(contentId)) {
                            campaignId = contentIdCampaignIdMap.get(contentId);
                            feedType = Category.SPONSORED;
                            usageType = "campaignId";
                            if (campaignIdPurchaseEnabledMap != null && campaignIdPurchaseEnabledMap.containsKey(campaignId)) {
                                purchaseEnabled = campaignIdPurchaseEnabledMap.get(campaignId);
                            }

                            // The purchase id is looked up only when purchase is enabled, so a
                            // disabled campaign keeps purchaseId 0 and its record gets
                            // hasPurchaseId false.
                            if (purchaseEnabled && campaignIdPurchaseIdMap != null && campaignIdPurchaseIdMap.containsKey(campaignId)) {
                                purchaseId = campaignIdPurchaseIdMap.get(campaignId);
                            }
                        }
                    } else {
                        // otherwise the usage goes to the data pass offer, if there is one
                        Map<String, OfferRecord> offersMap = Settings.getOfferRecords();
                        // This branch takes the offer record's campaign and content ids, but
                        // usageType stays "contentId", unlike the other sponsored branches.
                        if (offersMap != null && offersMap.containsKey("com.freeway.datapass.offer")) {
                            OfferRecord tunnelOfferRecord = offersMap.get("com.freeway.datapass.offer");
                            if (tunnelOfferRecord != null) {
                                campaignId = tunnelOfferRecord.getCampaignId();
                                contentId = tunnelOfferRecord.getContentId();
                                feedType = Category.SPONSORED;

                                Map<Integer, Boolean> campaignIdPurchaseEnabledMap = Settings.getPurchaseEnabledMap();
                                if (campaignIdPurchaseEnabledMap != null && campaignIdPurchaseEnabledMap.containsKey(campaignId)) {
                                    purchaseEnabled = campaignIdPurchaseEnabledMap.get(campaignId);
                                }

                                Map<Integer, Integer> campaignIdPurchaseIdMap = Settings.getPurchaseIdMap();
                                if (purchaseEnabled && campaignIdPurchaseIdMap != null && campaignIdPurchaseIdMap.containsKey(campaignId)) {
                                    purchaseId = campaignIdPurchaseIdMap.get(campaignId);
                                }
                            }
                        }
                    }
                }
            }
            timestamp = _timestamp;
            title = _title;
            category = _category;
            detail = _detail;
            flag = _flag;

            // A feed left non-sponsored with collection disabled keeps an empty usages list;
            // addFeed still stores and caches it, but buildUploadJson skips it by type.
            if (feedType != Category.SPONSORED && !Settings.isNonSponsoredCollectionEnabled()) {
                //  Do nothing. basically it is non-sponsored feed
                Logger.debug(TAG, "******Not collecting non-sponsored usages******");
            } else {
                // The record's usageId is the resolved content id, and hasPurchaseId mirrors
                // purchaseEnabled.
                usages.add(new UsageRecord(campaignId, _downlinkBytes, _uplinkBytes, usageType, contentId, purchaseEnabled, purchaseId));
            }
        }
    }
}
