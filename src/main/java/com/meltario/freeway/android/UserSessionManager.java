/*
 * Single shared instance holding the user id, the test-user flag and the started flag, with every
 * method synchronized on it. initialize sets the user. start marks the session running only when a
 * user id is set. tearDown stops the session and can also forget the user and clear UserDataCache,
 * while reset clears all three fields.
 */
package com.meltario.freeway.android;

/**
 * The session of the signed-in user: who it is, and whether it is running.
 */
public class UserSessionManager {

    private static final UserSessionManager instance = new UserSessionManager();

    private String userId;
    private boolean testUser;
    private boolean started;

    public static UserSessionManager getInstance() {
        return instance;
    }

    /** Forgets the session. */
    public synchronized void reset() {
        userId = null;
        testUser = false;
        started = false;
    }

    public synchronized void initialize(boolean isTestUser, String userId) {
        this.testUser = isTestUser;
        this.userId = userId;
    }

    /** Ends the running session; keepUser keeps who it was, clearCache drops the user's cached data. */
    public synchronized void tearDown(boolean keepUser, boolean clearCache) {
        started = false;
        if (!keepUser) {
            userId = null;
            testUser = false;
        }
        if (clearCache) {
            UserDataCache.getInstance().clear();
        }
    }

    /** Runs the session of the initialized user. */
    public synchronized void start() {
        // For example, calling start before initialize, or after tearDown(false, ...), leaves
        // started false because userId is null.
        started = userId != null;
    }
}
