/*
 * The codes are ordinals, so inserting or reordering constants shifts every later code.
 */
package com.meltario.vpn;

/**
 * Message codes of the stats thread; the ordinal is the Message.what value.
 */
enum StatsMessage {
  ADD_DOWNLOAD, ADD_UPLOAD, START_STATS_COLLECTION, STOP_STATS_COLLECTION, FLUSH_STATS
}
