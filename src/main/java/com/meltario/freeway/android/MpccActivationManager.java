/*
 * startActivation builds one network callback and posts the device id with
 * RequestExecutor.activePacks. Every outcome (a parsed reply, a failure, an error, or a request
 * that could not be sent) ends in publish, which logs it and hands the same response to each
 * listener. The singleton holds only the listener list and the active flag, and only a parsed
 * reply changes that flag. A listener must be added before startActivation to hear its result.
 */
package com.meltario.freeway.android;

import com.common.core.app.CoreApplication;
import com.core.lib.net.NetworkCallback;
import com.core.lib.net.model.Response;
import com.core.lib.util.DeviceIds;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.api.RequestExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * RoamFree: activation of the roaming data pack (MPCC). startActivation asks the operator for the
 * line's roaming packs; the line is active once one of them is on. Listeners get each response on
 * the main thread.
 */
public class MpccActivationManager {

    private static final String TAG = LogTag.create(LogTag.Module.COMMON_UI, "MpccActivationManager");
    /**
     * Created when the class loads; getInstance always returns this one object.
     */
    private static final MpccActivationManager instance = new MpccActivationManager();

    public interface MpccListener {
        void onMpccActivationResponse(MpccActivationResponse response);
    }

    public enum MpccRequestType {
        GET_ACTIVE_PACK_LIST
    }

    /** success: a pack is on; noAvailablePack: the line has none; userActionNeeded: one must be turned on. */
    public enum MpccError {
        success, noAvailablePack, userActionNeeded, requestFailed
    }

    public static class MpccRequest {
        private final MpccRequestType type;
        private final String url;

        MpccRequest(MpccRequestType type, String url) {
            this.type = type;
            this.url = url;
        }

        public MpccRequestType getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class MpccActivationResponse {
        private final MpccRequest request;
        private final MpccError error;
        private final int status;
        private final int httpStatus;
        private final Throwable exception;

        MpccActivationResponse(MpccRequest request, MpccError error, int status, int httpStatus, Throwable exception) {
            this.request = request;
            this.error = error;
            this.status = status;
            this.httpStatus = httpStatus;
            this.exception = exception;
        }

        public MpccRequest getRequest() {
            return request;
        }

        public MpccError getError() {
            return error;
        }

        public int getStatus() {
            return status;
        }

        public int getHttpStatus() {
            return httpStatus;
        }

        public Throwable getException() {
            return exception;
        }

        @Override
        public String toString() {
            return request.type + " " + error + " (http " + httpStatus + ")";
        }
    }

    private final List<MpccListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * False until a reply lists an active pack; failures and errors leave it as it was.
     */
    private volatile boolean active;

    public static MpccActivationManager getInstance() {
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    public void addListener(MpccListener listener) {
        // Adding the same listener twice keeps one entry, so it is told once per response.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MpccListener listener) {
        listeners.remove(listener);
    }

    public void startActivation() {
        NetworkCallback<JSONObject> callback = new NetworkCallback<JSONObject>(null) {
            @Override
            protected void onSuccess(int statusCode, Response<JSONObject> response) {
                // A missing reply body is read as an empty object, which yields noAvailablePack.
                JSONObject reply = response != null && response.data != null ? response.data : new JSONObject();
                JSONArray packs = reply.optJSONArray("packs");
                // Examples: no "packs" key or [] gives noAvailablePack; [{"active":false}] gives
                // userActionNeeded; [{"active":false},{"active":true}] gives success, since any
                // one active entry wins.
                MpccError error = packs == null || packs.length() == 0 ? MpccError.noAvailablePack : MpccError.userActionNeeded;
                for (int i = 0; packs != null && i < packs.length(); i++) {
                    if (packs.optJSONObject(i) != null && packs.optJSONObject(i).optBoolean("active")) {
                        error = MpccError.success;
                    }
                }
                // Each parsed reply overwrites the flag, so a later reply with no active pack
                // turns it off again.
                active = error == MpccError.success;
                // status is the reply's own field, 0 when absent; httpStatus is the transport
                // status code.
                publish(new MpccActivationResponse(request(url), error, reply.optInt("status"), statusCode, null));
            }

            @Override
            protected boolean onFailure(int statusCode, FailureType failureType, Response<JSONObject> response) {
                // Reported as requestFailed with status 0; the failure type becomes the message of
                // an IOException so listeners get a Throwable either way.
                publish(new MpccActivationResponse(request(url), MpccError.requestFailed, 0, statusCode,
                        new IOException(String.valueOf(failureType))));
                return true;
            }

            @Override
            protected boolean onError(int statusCode, Exception e) {
                publish(new MpccActivationResponse(request(url), MpccError.requestFailed, 0, statusCode, e));
                return true;
            }
        };
        try {
            // The body carries only the device id from DeviceIds.
            JSONObject body = new JSONObject().put("deviceId", DeviceIds.getDeviceId(CoreApplication.getContext()));
            RequestExecutor.activePacks(callback, body);
        } catch (IOException | JSONException | InterruptedException e) {
            Logger.error(TAG, "activation not sent: " + e);
            // A request that never left is handed to the callback built above, with status 0, no
            // response and the caught exception.
            callback.deliver(0, null, null, e);
        }
    }

    private static MpccRequest request(String url) {
        return new MpccRequest(MpccRequestType.GET_ACTIVE_PACK_LIST, url);
    }

    private void publish(MpccActivationResponse response) {
        Logger.debug(TAG, "activation: " + response);
        // The list iterates over a snapshot, so a listener added or removed during delivery takes
        // effect from the next response.
        for (MpccListener listener : listeners) {
            listener.onMpccActivationResponse(response);
        }
    }
}
