package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Context;

import com.common.core.di.ServiceLocator;

/**
 * The app's Application: the base registers the main services, this adds the background task
 * services and starts the AppUtils initialisation threads.
 */
public class BaseFreewayApplication extends BaseFreewayApplication2 {

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceLocator.register(new ServiceRegistrar(this));
        new AppContextInitThread(this).start();
        new BackgroundInitThread(this).start();
    }

    /** Every logout, sign-in and upgrade path clears the signed-in user's session first. */
    @Override
    protected void onLogout(Context context) {
        clearUserSession(context);
    }

    @Override
    public DialogBuilder createAlertDialog(Activity activity) {
        return activity == null ? null : new DialogBuilder(activity);
    }

    public static Context getAppContext() {
        return getContext();
    }
}
