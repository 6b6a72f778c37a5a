/*
 * Two values that split traffic into sponsored and not sponsored.
 */
package com.meltario.vpn;

public enum Category {
  SPONSORED, NONSPONSORED
}
