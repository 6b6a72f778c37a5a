/*
 * Immutable value object: the four final fields are set once in the constructor and only read
 * afterwards, so one instance can be shared between threads.
 */
package com.meltario.vpn;

/**
 * The network a usage sample was carried on.
 */
public class UsageInfo {
  private final boolean wwan;
  private final String carrier;
  private final String region;
  private final boolean metered;

  public UsageInfo(boolean wwan, String carrier, String region, boolean metered) {
    this.wwan = wwan;
    this.carrier = carrier;
    this.region = region;
    this.metered = metered;
  }

  public boolean isWwan() {
    return wwan;
  }

  public String getCarrier() {
    return carrier;
  }

  public String getRegion() {
    return region;
  }

  public boolean isMetered() {
    return metered;
  }
}
