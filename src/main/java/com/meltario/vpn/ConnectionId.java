/*
 * One id is shared across the process, and the class lock keeps concurrent callers from building
 * two at once. The first call creates an id even without renew. The text holds whole seconds only,
 * so two renewals within the same second give the same id.
 */
package com.meltario.vpn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Id of one collection pass: the UTC time the pass started.
 */
class ConnectionId {
  private static String current;

  /**
   * With renew a new id is taken from the clock; otherwise the last one is returned.
   */
  static synchronized String get(boolean renew) {
    if (renew || current == null) {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      current = format.format(new Date());
    }
    return current;
  }
}
