/*
 * send reads the "usage" object from a reply and stores each entry through
 * Settings.setLastTotalForCampaign, and a reply without it changes nothing. For example,
 * {"usage":{"12":3000}} stores 3000 for campaign 12.
 */
package com.meltario.vpn;

import com.meltario.vpn.settings.Settings;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Takes the server's reply to a usage upload: its running total per campaign.
 */
class JsonSender {
  static void send(JSONObject json) {
    JSONObject totals = json.optJSONObject("usage");
    if (totals == null)
      return;
    Iterator<String> keys = totals.keys();
    while (keys.hasNext()) {
      String campaignId = keys.next();
      // A key that is not an integer throws NumberFormatException and skips the remaining keys; a
      // value that is not a number is stored as 0.
      Settings.setLastTotalForCampaign(Integer.parseInt(campaignId), totals.optLong(campaignId));
    }
  }
}
