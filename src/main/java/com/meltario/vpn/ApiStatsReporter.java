/*
 * Turns API call outcomes into flat property maps and hands them to one registered StatsSink under
 * a payload-type label. A shared instance comes from getInstance, and a sink must be set through
 * setListener before anything is delivered; reportApiResponse and reportApiResult return early
 * while none is set. reportApiResult picks the payload type and error text, then passes to
 * reportApi. Request and response bodies go through encodeBody, so an encoding failure leaves a
 * null value in the map rather than stopping the report.
 */
package com.meltario.vpn;

import com.platform.common.net.ApiResult;
import com.platform.common.net.NetworkCall;
import com.platform.common.net.response.ApiResponse;
import com.platform.common.util.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiStatsReporter {
  private StatsSink listener;
  private static ApiStatsReporter instance;

  /**
   * Creates the instance lazily; the second null check inside the lock stops two threads that both
   * saw null from each building an instance.
   */
  public static ApiStatsReporter getInstance() {
    if (instance == null) {
      synchronized (ApiStatsReporter.class) {
        if (instance == null)
          instance = new ApiStatsReporter();
      }
    }
    return instance;
  }

  public void setListener(StatsSink l) {
    this.listener = l;
  }

  /**
   * The argument is not compared with the current sink, so any call drops whatever sink is set and
   * later reports are skipped.
   */
  public void clearListener(StatsSink l) {

    this.listener = null;

  }

  public void reportApiResponse(ApiResponse<JSONObject> response, int responseCode, String url,
      String request, long responseTimeStart, long responseTimeEnd, String cancelByUser) {

    if (listener == null)
      return;

    Map<String, Object> properties = new HashMap<String, Object>();
    // Both the host name and the "api" value are derived from the same url by HttpUtils.
    String hostname = HttpUtils.getHostName(url);
    properties.put("api", HttpUtils.getApiName(url));
    properties.put("hostName", hostname);
    properties.put("responseCode", responseCode);
    // The request is replaced by its encoded form, which is null if encoding threw.
    request = encodeBody(request);
    properties.put("responseTimeStart", responseTimeStart);
    properties.put("responseTimeEnd", responseTimeEnd);
    properties.put("request", request);
    // With a null response, the response and responseLength keys are left out; with a response but
    // a null body, responseLength is still recorded.
    if (response != null) {
      if (response.body != null) {
        properties.put("response", encodeBody(response.body.toString()));
      }

      properties.put("responseLength", response.length);
    }
    properties.put("cancelByUser", cancelByUser);
    listener.report(properties, "API");

  }

  public void reportApiResult(ApiResult<JSONObject> result, String apiUrl, String requestBody,
      long responseTimeStart, long responseTimeEnd, String apiType, int readTimeout) {
    if (listener == null)
      return;

    String payloadType = "API";
    // Matching ignores case, so "setusagestats" also yields SET_USAGE_STATS; any other value, null
    // included, stays "API".
    if ("setUsageStats".equalsIgnoreCase(apiType)) {
      payloadType = "SET_USAGE_STATS";
    }
    // result is dereferenced here, so it must not be null; only an ERROR status passes error text
    // on, and a null error gives a null apiException.
    if (result.status == NetworkCall.Status.ERROR)
      reportApi(result, apiUrl, requestBody, apiType, responseTimeStart, responseTimeEnd,
          (result.error != null) ? result.error.toString() : null, payloadType, readTimeout);
    else
      reportApi(result, apiUrl, requestBody, apiType, responseTimeStart, responseTimeEnd, null,
          payloadType, readTimeout);

  }

  public void reportApi(ApiResult<JSONObject> output, String apiUrl, String requestBody, String cmd,
      long responseTimeStart, long responseTimeEnd, String errMsg, String payloadType,
      int readTimeout) {
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("api", cmd);
    // output may be null, in which case responseCode is stored as null and the response fields are
    // omitted.
    properties.put("responseCode", output != null ? output.code : null);
    String hostname = HttpUtils.getHostName(apiUrl);
    properties.put("hostName", hostname);
    properties.put("responseTimeStart", responseTimeStart);
    properties.put("responseTimeEnd", responseTimeEnd);

    if (null != output && null != output.response) {
      if (output.response.body != null) {
        properties.put("response", encodeBody(output.response.body.toString()));
      }

      properties.put("responseLength", output.response.length);
    }

    properties.put("request", encodeBody(requestBody));
    properties.put("apiException", errMsg);

    // A readTimeout of -1 or less leaves apiReadTimeOut out, while 0 is recorded.
    if (readTimeout > -1) {
      properties.put("apiReadTimeOut", readTimeout);
    }
    listener.report(properties, payloadType);
  }

  /**
   * Returns HttpUtils.encode's result, or null after printing the stack trace when it throws
   * IOException.
   */
  private String encodeBody(String response) {
    String ret = null;
    try {
      ret = HttpUtils.encode(response);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return ret;
  }

  public void reportMissingAinfo(int expectedCampaignId, int expectedContentId, String errormsg,
      int uid, int appUid) {

    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("campaignId", expectedCampaignId);
    properties.put("contentId", expectedContentId);
    // The reason key is added only for a non-null message; the other four keys are always present.
    if (errormsg != null) {
      properties.put("reason", errormsg);
    }
    properties.put("uid", uid);
    properties.put("appUid", appUid);
    listener.report(properties, "MISSING_AINFO");
  }
}
