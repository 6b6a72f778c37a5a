// Stand-in for the CleverTap analytics SDK's entry class (obfuscated com.clevertap.android.sdk.e), as the app calls it.
package com.clevertap.android.sdk;

public class e {
    private static String accountId;
    private static String accountToken;

    /** Sets the account the analytics are sent to. */
    public static synchronized void a(String id, String token) {
        accountId = id;
        accountToken = token;
    }
}
