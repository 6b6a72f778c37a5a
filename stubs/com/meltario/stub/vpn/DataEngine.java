// Stand-in for the native data engine (JNI library) behind NativeDataSink; no native library is loaded.
package com.meltario.stub.vpn;

import com.meltario.freewaysdk.android.NativeDataSink;

import java.util.Map;

public class DataEngine {

    /** Turns what the tunnel counted since the last call into one feed per uid. */
    public static NativeDataSink.Feed[] collectData() {
        Map<Integer, long[]> counted = TunnelDevice.takeCounters();
        if (counted.isEmpty())
            return null;
        NativeDataSink.Feed[] feeds = new NativeDataSink.Feed[counted.size()];
        int i = 0;
        for (Map.Entry<Integer, long[]> entry : counted.entrySet())
            feeds[i++] = new NativeDataSink.Feed(entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
        return feeds;
    }
}
