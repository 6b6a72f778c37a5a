// Stand-in for the device's VPN tunnel (the TUN interface VpnService.Builder.establish() opens and its packet loop).
package com.meltario.stub.vpn;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * While open, traffic carried through it is counted per uid; closed, nothing passes.
 */
public class TunnelDevice {
    private static boolean open;
    private static Set<Integer> allowedUids;
    private static final Map<Integer, long[]> counters = new HashMap<>();

    /** Opens the tunnel for the given uids only (per-app mode), or for every uid when null. */
    public static synchronized void open(Collection<Integer> uids) {
        allowedUids = uids != null ? new HashSet<>(uids) : null;
        open = true;
    }

    public static synchronized void close() {
        open = false;
    }

    /**
     * Carries one exchange of the app with the given uid: received and sent bytes. Returns false
     * when the tunnel is closed or does not take this uid, so nothing was carried.
     */
    public static synchronized boolean carry(int uid, long receivedBytes, long sentBytes) {
        if (!open || (allowedUids != null && !allowedUids.contains(uid)))
            return false;
        long[] count = counters.get(uid);
        if (count == null)
            counters.put(uid, count = new long[2]);
        count[0] += receivedBytes;
        count[1] += sentBytes;
        return true;
    }

    /** The counts per uid (received, sent) since the last call. */
    static synchronized Map<Integer, long[]> takeCounters() {
        Map<Integer, long[]> taken = new HashMap<>(counters);
        counters.clear();
        return taken;
    }
}
