/*
 * Receives one report as a map of properties together with a payloadType string.
 */
package com.meltario.vpn;

import java.util.Map;

public interface StatsSink {
  void report(Map<String, Object> properties, String payloadType);
}
