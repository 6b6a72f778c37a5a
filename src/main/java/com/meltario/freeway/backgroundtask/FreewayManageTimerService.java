/*
 * Each start runs TimerScheduler.update on the main thread. stopSelf(startId) then stops the
 * service only when no later start is pending. START_NOT_STICKY means no restart after a kill.
 */
package com.meltario.freeway.backgroundtask;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meltario.freeway.scheduler.TimerScheduler;

/**
 * Brings the app's timers in line with the login state (TimerScheduler.update), then stops.
 */
public class FreewayManageTimerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TimerScheduler.update();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
