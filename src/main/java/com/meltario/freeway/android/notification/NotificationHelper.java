/*
 * Builds and posts one heads-up notification whose custom layout is chosen by NotificationType,
 * always under the fixed id 864212. Button taps either send broadcasts that ActionReceiver handles
 * with that same id, or open an activity for VPN confirmation. The NotificationManager is taken
 * from the first context passed in and reused after that.
 */
package com.meltario.freeway.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppConstants;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.NotificationService;
import com.meltario.freeway.android.model.NotificationModel.NotificationType;
import com.meltario.freeway.res.Messages;

public class NotificationHelper {
	private static NotificationHelper instance = null;
	private NotificationManager notificationManager = null;

	private NotificationHelper() {}


	public static NotificationHelper getInstance() {
		// Created on first call and kept afterwards.
		if (instance == null) {
			instance = new NotificationHelper();
		}
		return instance;
	}
	
	public void showNotification(Context context, String message, NotificationType messageType) {
		// An empty message is accepted only for the VPN type, because that layout takes its text
		// from a string resource instead.
		if (context == null 
				|| messageType == null 
				|| (TextUtils.isEmpty(message) && messageType != NotificationType.HEADSUP_CONFIRM_VPN_PERMISSION)) {
			return;
		}
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// When AppUtils.isNotificationActive reports id 864212, the request returns without
		// posting, rather than replacing the notification already shown.
		if(AppUtils.isNotificationActive(notificationManager, 864212)){
			return;
		}

		NotificationCompat.Builder mBuilder = null;
		RemoteViews remoteViews = null;

		// Types not listed here leave remoteViews null, so the notification is posted without a
		// custom heads-up view.
		switch (messageType) {
		case HEADSUP_INVALID_SUBSCRIPTION_NOTIFICATION :
		case HEADSUP_DATA_EXHAUST_NOTIFICATION :
			remoteViews = new RemoteViews(context.getPackageName(), 
					AppUtils.getLayoutId("data_exhaust_heads_up_notification"));
			remoteViews.setTextViewText(AppUtils.getViewId("free_sponsored_data_exhausted_text"), message);
			break;
		case HEADSUP_TURN_ON_DATA_FREE_MODE:
			// The OK button broadcasts do-not-show-again with the notification id, and
			// ActionReceiver uses it to turn off this message and cancel the notification.
			Intent dontShowAgaiIntent = new Intent("com.meltario.do.not.show.again");
			dontShowAgaiIntent.putExtra("notificationId", 864212);
			remoteViews = new RemoteViews(context.getPackageName(), 
					AppUtils.getLayoutId("turn_on_free_data_heads_up_notification"));
			remoteViews.setOnClickPendingIntent(AppUtils.getViewId("okButton"), 
					PendingIntent.getBroadcast(context, 0, dontShowAgaiIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			remoteViews.setTextViewText(AppUtils.getViewId("turn_on_active_offer_text"), message);
			break;
		case HEADSUP_CONFIRM_VPN_PERMISSION:
			Intent cancelIntent = new Intent("com.meltario.cancel.notification");
			// Continue opens an activity with needToShowDialog set to false. Cancel broadcasts an
			// intent that ActionReceiver turns into a cancel of id 864212.
			Intent vpnConFirmationIntent = new Intent();
			vpnConFirmationIntent.setAction("com.meltario.android.vpn.dummy.activity.zronet");
			vpnConFirmationIntent.putExtra("needToShowDialog", false);
			vpnConFirmationIntent.putExtra("notificationId", 864212);
			cancelIntent.putExtra("notificationId", 864212);
			remoteViews = new RemoteViews(context.getPackageName(), 
					AppUtils.getLayoutId("vpn_head_up_notification_layout"));
			remoteViews.setTextViewText(AppUtils.getViewId("message_body"), AppUtils.getString(Messages.StringKeys.connect_vpn_confirm_message));
			remoteViews.setOnClickPendingIntent(AppUtils.getViewId("continueBtn"), 
					PendingIntent.getActivity(context, 0, vpnConFirmationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			remoteViews.setOnClickPendingIntent(AppUtils.getViewId("cancelBtn"), 
					PendingIntent.getBroadcast(context, 0, cancelIntent, 0));
			break;
		}

		// Together with PRIORITY_MAX, the full-screen intent lets the notification pop up as
		// heads-up; the intent itself names no target.
		PendingIntent emptyPendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);

		mBuilder = new NotificationCompat.Builder(context, AppConstants.NOTIFICATION_CHANNEL_ID)
		.setSmallIcon(AppUtils.getNotificationIcon())
		.setCustomHeadsUpContentView(remoteViews)
		.setPriority(NotificationCompat.PRIORITY_MAX)
		.setFullScreenIntent(emptyPendingIntent, true)
		.setAutoCancel(true).setOngoing(true);
		Notification notification = null;

		if(mBuilder != null)
			notification = mBuilder.build();
		// Because the notification is ongoing, the user cannot swipe it away, so the buttons are
		// the way to dismiss it. It is posted through NotificationService under the same id
		// checked above.
		ServiceLocator.get(NotificationService.class).show(notification, 864212);
	}
}
