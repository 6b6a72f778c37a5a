/*
 * Single shared holder whose two fields are volatile, so values set on one thread are seen by
 * readers on other threads; setUser writes the two fields one after the other, without a lock.
 */
package com.meltario.freeway.android;

/**
 * The registered user this run of the app serves: the phone number and the user id.
 */
public class UserSession {

    private static final UserSession instance = new UserSession();
    private volatile String phoneNumber;
    private volatile String userId;

    public static UserSession getInstance() {
        return instance;
    }

    public void setUser(String phoneNumber, String userId) {
        this.phoneNumber = phoneNumber;
        this.userId = userId;
    }
}
