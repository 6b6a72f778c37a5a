package com.meltario.freeway.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.core.di.ServiceLocator;
import com.common.base.util.ConnectivityOverride;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.LocaleConfig;
import com.meltario.freeway.android.MpccActivationManager;
import com.meltario.freeway.android.NetworkStateListener;
import com.meltario.freeway.android.UserSession;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.analytics.AnalyticsTarget;
import com.meltario.freeway.android.analytics.ErrorReporter;
import com.meltario.freeway.android.model.NotificationModel;
import com.meltario.freeway.android.ui.fragments.LauncherFragment;
import com.meltario.freeway.android.ui.fragments.RoamFreeLauncherFragment;
import com.meltario.freeway.backgroundtask.FreewayManageTimerService;
import com.meltario.freeway.common.R;
import com.meltario.freeway.net.NetworkUtils;
import com.meltario.vpn.sdk.VpnClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself as an MPCC listener only while an activation started by initialize is pending,
 * and unregisters on the response or in onDestroy.
 */
public class FreewayLauncherActivity extends LauncherActivity
										implements
											MpccActivationManager.MpccListener
{
	/**
	 * Outcome of resolveRoamfreeScreenType; WELCOME means nothing blocks loading, and
	 * showRoamfreeScreen does nothing for it.
	 */
	public enum RoamfreeScreenType
	{
		WELCOME, NOT_SUPPORTED_OPERATOR, ENABLE_ROAMNIG_DATA, NO_INTERNET_SCREEN, AEROPLANE_MODE;
	}

	static final String									TAG	= LogTag.create(LogTag.Module.COMMON_UI,
																						"FreewayLauncherActivity");

	private AlertDialog									alertDialog	= null;
	/**
	 * Set to true by each launch check that puts a dialog or login on screen.
	 */
	private boolean										dialogShown;
	private LinearLayout								backgroundLayout;
	private FrameLayout									launcherFragmentContainer;
	private BranchManager									branchManager;

	/**
	 * Pending 3-second splash task and the executor running it; cancelSplashTimer resets both to
	 * null.
	 */
	private ScheduledFuture							splashTimerFuture;
	private ScheduledExecutorService					scheduler;

	/**
	 * Set once in initialize and never cleared, so the unsupported-operator splash timer starts at
	 * most once per activity instance.
	 */
	boolean												isSplashTimerStarted;
	/**
	 * Written on the scheduler thread and read on the UI thread, which is why it is atomic; true
	 * once the splash delay has elapsed.
	 */
	AtomicBoolean										mIsSplashTimerInvoked	= new AtomicBoolean(
																															false);
	/**
	 * True after MPCC reports success or the activation failure screen returns RESULT_OK; it lets
	 * startAppLoading proceed while the device is not activated or not connected.
	 */
	AtomicBoolean										activationDone		= new AtomicBoolean(
																															false);
	/**
	 * Set when NoSmartOperatorActivity returns RESULT_OK; from then on the unsupported-operator
	 * screen is skipped and loading continues.
	 */
	private boolean									isNoSmartOperatorOkButtonClicked;
	/**
	 * Keeps a second activation from starting while one is pending. It is cleared by the success,
	 * noAvailablePack and userActionNeeded responses; other errors leave it set.
	 */
	private boolean									isMpccActivationStarted;

	// request code to open no smart operator screen
	private final int									REQUEST_CODE_OPEN_NO_SMART_OPERTATOR_SCREEN	= 20;

	// request code to open roamfree message screen after activation failure
	private final int									REQUEST_CODE_OPEN_ACTIVATION_FAILURE_SCREEN	= 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A parallel-space install is logged as fraud and closed before any other setup runs.
		if (AppUtils.isRunningInParallelSpace())
		{
			logParallelSpaceDetected();
			finish();
		}
		else
		{
			final String action = getIntent().getAction();
			final String uri_scheme = getIntent().getDataString();
			if (LocaleConfig.isSupported())
			{
				// The saved locale is applied before the layout below is inflated.
				AppUtils.applyLocale(
						preferences.getString(AppPreferences.PreferenceKey.CURRENT_ACTIVE_LOCALE, true),
						AppUtils.getDefaultLanguage(preferences), this);
			}

			if (AppUtils.isAppsFlyerEnabled())
			{
				com.appsflyer.AppsFlyerLib.getInstance().start(this);
			}

			String authToken = preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN,
					true);

			String phone_number = preferences.getString(AppPreferences.PreferenceKey.PHONE_NUMBER,
					true);
			// Phone number sync runs only for a registered user (token and phone both stored) and
			// never in development builds.
			if (TextUtils.isEmpty(authToken) == false
					&& TextUtils.isEmpty(phone_number) == false)
			{
				if (getResources().getBoolean(
						R.bool.is_development) == false)
				{
					AppUtils.syncPhoneNumber(preferences, phone_number);
				}
			}

			AppUtils.prepareLauncher(this);
			View launcherView = getLayoutInflater().inflate(
					R.layout.fragment_launcher, null);

			launcherFragmentContainer = (FrameLayout) launcherView
					.findViewById(R.id.launcher_fragment);
			Fragment launchFragment = new LauncherFragment();

			// The Philippines brand swaps in its own launcher fragment in place of the default
			// one.
			if (BrandConfig.isPhilippinesBrand())
			{
				launchFragment = new RoamFreeLauncherFragment();
			}

			// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws if
			// the state was already saved.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.launcher_fragment, launchFragment)
					.commitAllowingStateLoss();

			backgroundLayout = (LinearLayout) launcherView.findViewById(R.id.back_ground);
			setContentView(launcherView);

			if (TextUtils.isEmpty(authToken) == false
					&& TextUtils.isEmpty(phone_number) == false)
			{
				// already registered: pass the stored user id along with the phone number
				final String user_id = preferences.getString(
						AppPreferences.PreferenceKey.APP_USER_ID, true);

				UserSession.getInstance().setUser(
						AppUtils.formatPhoneNumber(phone_number), user_id);
			}

			boolean shouldCarryOn = Intent.ACTION_VIEW.equals(action)
					&& TextUtils.isEmpty(uri_scheme) == false
					&& uri_scheme.contains("freeway://offer");

			// When not the task root, the activity proceeds only if it was opened from a
			// notification or deep-linked. Otherwise it finishes without loading. branchManager is
			// assigned only on this path.
			if (isTaskRoot()
					|| AppUtils.OfferTabType.NOTIFICATION.toString()
							.equalsIgnoreCase(getIntent().getStringExtra("from"))
					|| shouldCarryOn)
			{
				this.branchManager = ServiceLocator
						.get(BranchManager.class);
				runLaunchChecks();
			}
			else
			{
				finish();
			}
		}
	}

	/**
	 * Sends FRAUD_ACTIVITY_DETECTED with the install path, package name and the parallel-space
	 * reason, just before onCreate finishes the activity.
	 */
	private void logParallelSpaceDetected() {
		Map<String, Object> params = new HashMap<String, Object>();
        String packageName = getPackageName();
        params.put(AnalyticsEvent.Param.installationPath.toString(), AppUtils.getInstallationPath(getApplicationContext(), packageName));
        params.put(AnalyticsEvent.Param.packageName.toString(), packageName);
        params.put(AnalyticsEvent.Param.reason.toString(), NotificationModel.FraudReason.parallel_space.getValue());
		AnalyticsEvent analyticsEvent = ServiceLocator.get(AnalyticsEvent.class);
		analyticsEvent.logEvent(AnalyticsEvent.EventName.FRAUD_ACTIVITY_DETECTED, params);
	}

	/**
	 * Can be called repeatedly. cancel(true) interrupts the task if it is running, and shutdownNow
	 * stops the executor thread. Both fields are nulled so a later startSplashTimer starts from a
	 * clean state.
	 */
	private void cancelSplashTimer()
	{
		if (splashTimerFuture != null)
		{
			splashTimerFuture.cancel(true);
			splashTimerFuture = null;
		}

		// The test fails only when the executor is both shut down and terminated; in every other
		// case it is shut down here.
		if (scheduler != null
				&& (scheduler.isTerminated() == false || scheduler.isShutdown() == false))
		{
			scheduler.shutdownNow();
			scheduler = null;
		}
	}

	/**
	 * Cancels any earlier timer first, so at most one splash task is ever pending, then schedules
	 * a one-shot task on a fresh single-thread executor.
	 */
	private void startSplashTimer()
	{
		cancelSplashTimer();
		scheduler = Executors.newSingleThreadScheduledExecutor();
		splashTimerFuture = scheduler.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				// The flag is set before posting, so the startAppLoading it triggers sees that the
				// delay has elapsed and shows the unsupported-operator screen.
				mIsSplashTimerInvoked.set(true);
				// startAppLoading starts activities, so it is moved from the executor thread back
				// to the UI thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						startAppLoading();
					}
				});
			}

		}, 3, TimeUnit.SECONDS);
	}

	/**
	 * is_popup carries the caller's isSplashBased. When it is true, the screen opens 3000 ms later
	 * on the handler; when false, it opens at once.
	 */
	private void openErrorActivityDelayed(final String message,boolean is_popup)
	{
		if (is_popup)
		{
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					openErrorActivity(message);
				}
			}, 3000);
		}
		else
		{
			openErrorActivity(message);
		}
	}

	/**
	 * Finishing right after starting RoamfreeMessageActivity means Back does not return to the
	 * launcher.
	 */
	private void openErrorActivity(String message)
	{
		Intent errorIntent = new Intent(this, RoamfreeMessageActivity.class);
		errorIntent.putExtra("errorType", message);
		startActivity(errorIntent);
		finish();
	}

	/**
	 * Order matters. showForceUpgradeDialog compares OLD_APP_VERSION with the running version
	 * before trackAppVersionChange overwrites it. If they were swapped, the stored version would
	 * always match after an upgrade, so the force-upgrade flag would never be cleared and the
	 * dialog would keep showing.
	 */
	private void runLaunchChecks()
	{
		Logger.debug(TAG, "appLaunch");
		final String version = AppUtils.getAppVersion(BaseFreewayApplication.getInstance());
		handleFreshLaunch();
		showSilentLogoutError();
		showLoginIfNeeded();
		showForceUpgradeDialog(version);
		trackAppVersionChange(version);
	}

	/**
	 * Returns true when a blocking screen has just been opened. It returns false when loading may
	 * continue: a non-Philippines brand, WELCOME, or an unsupported operator already acknowledged
	 * with OK. isSplashBased is passed through to choose the delayed or immediate opening.
	 */
	private boolean handleRoamFreeErrors(boolean isSplashBased)
	{
		boolean isRoamFreeErrorHandled = true;
		if (BrandConfig.isPhilippinesBrand())
		{
			RoamfreeScreenType type = resolveRoamfreeScreenType();
			Logger.debug(TAG, "handleRoamFreeErrors=> roamfreescreentype: " + type);
			if (type.equals(RoamfreeScreenType.AEROPLANE_MODE))
			{
				showRoamfreeScreen(RoamfreeScreenType.AEROPLANE_MODE,isSplashBased);
			}
			else if (type.equals(RoamfreeScreenType.NOT_SUPPORTED_OPERATOR))
			{
				if (!isNoSmartOperatorOkButtonClicked)
				{
					showRoamfreeScreen(RoamfreeScreenType.NOT_SUPPORTED_OPERATOR,isSplashBased);
				}
				else
				{
					isRoamFreeErrorHandled = false;
				}
			}
			else if (type.equals(RoamfreeScreenType.NO_INTERNET_SCREEN))
			{
				showRoamfreeScreen(RoamfreeScreenType.NO_INTERNET_SCREEN,isSplashBased);
			}
			else if (type.equals(RoamfreeScreenType.ENABLE_ROAMNIG_DATA))
			{
				showRoamfreeScreen(RoamfreeScreenType.ENABLE_ROAMNIG_DATA,isSplashBased);
			}
			else if (type.equals(RoamfreeScreenType.WELCOME))
			{
				isRoamFreeErrorHandled = false;
			}
			else
			{
				showRoamfreeScreen(RoamfreeScreenType.NO_INTERNET_SCREEN,isSplashBased);
			}
		}
		else
		{
			isRoamFreeErrorHandled = false;
		}
		Logger.debug(TAG, "handleRoamFreeErrors=> is Roam Free Errors Handled" + isRoamFreeErrorHandled);
		return isRoamFreeErrorHandled;
	}

	/**
	 * Entry point called from onResume, the splash timer, the no-internet retry button and MPCC
	 * success. It can run several times, so it relies on the flags to avoid repeating work.
	 */
	final void startAppLoading()
	{
		if (BrandConfig.isPhilippinesBrand())
		{
			boolean isRoamFreeErrorHandled = handleRoamFreeErrors(true);
			Logger.debug(TAG, "startAppLoading=> handleRoamFreeErrors : " + isRoamFreeErrorHandled);
			if (!isRoamFreeErrorHandled)
			{
				// True means a timer or activation was just started; this call then ends and the
				// timer or MPCC callback calls startAppLoading again.
				boolean asyncStarted = initialize();
				Logger.debug(TAG, "startAppLoading=> initialize : " + asyncStarted);
				if (!asyncStarted)
				{
					RoamfreeScreenType roamfreeScreenType = resolveRoamfreeScreenType();
					Logger.debug(TAG, "startAppLoading=> ROAMFREE SCREEN TYPE : " + roamfreeScreenType);

					boolean shouldInitAppload = false;
					// Unsupported operator, traced: the first pass has the timer not yet fired and
					// OK not clicked, so nothing happens. After 3 s the timer pass opens
					// NoSmartOperatorActivity. Once it returns OK, onResume passes again and
					// loading proceeds.
					if (roamfreeScreenType.equals(RoamfreeScreenType.NOT_SUPPORTED_OPERATOR))
					{
						Logger.debug(TAG, "startAppLoading=> isSplashTimerInvoked : " + mIsSplashTimerInvoked.get()+ " , isNoSmartOperatorOkButtonClicked : "+ isNoSmartOperatorOkButtonClicked);
						if (mIsSplashTimerInvoked.get() && !isNoSmartOperatorOkButtonClicked)
						{
							showRoamfreeScreen(RoamfreeScreenType.NOT_SUPPORTED_OPERATOR,false);
						}
						else
						{
							shouldInitAppload = isNoSmartOperatorOkButtonClicked;
						}
					}
					else
					{
						// Any other screen type proceeds if the device is already activated and
						// connected, and otherwise only after activation has completed.
						if (AppUtils.isActivated() && networkState.getState() == NetworkStateListener.State.CONNECTED)
						{
							shouldInitAppload = true;
						}
						else
						{
							shouldInitAppload = activationDone.get();
						}
					}
					Logger.debug(TAG, "startAppLoading=> should Init App : "+ shouldInitAppload);

					if (shouldInitAppload)
					{
						Logger.debug(TAG, "APP_AUTH_TOKEN is Empty : "+ TextUtils.isEmpty(preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true)));
						// With no auth token, the authentication screen opens by an implicit
						// action. FLAG_ACTIVITY_FORWARD_RESULT hands that screen's result to
						// whoever started this launcher, which then finishes.
						if (TextUtils.isEmpty(preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true)))
						{
							Intent intent = new Intent();
							intent.setAction("com.meltario.sponsered.open.authenticate.zronet");
							intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
							startActivity(intent);
							finish();
						}
						else
						{
							// Eligibility is reported to the VPN client as false before routing on
							// the launching intent; the non-Philippines branch below does the
							// same.
							reportEligibility(false);
							routeFromIntent();
						}
					}
				}
			}
		}
		else
		{
			reportEligibility(false);
			routeFromIntent();
		}
	}

	/**
	 * Returns true only when it has just started async work. An unsupported operator starts the
	 * splash timer once, unless OK was already clicked. Any other type, while not activated or not
	 * connected, registers the listener and starts MPCC activation once. Repeat calls return
	 * false, which lets startAppLoading fall through to its own checks.
	 */
	final boolean initialize()
	{
		boolean asyncStarted = false;

		if (BrandConfig.isPhilippinesBrand())
		{
			RoamfreeScreenType type = resolveRoamfreeScreenType();
			Logger.debug(TAG, "initialize=> ROAMFREE SCREEN TYPE: "+type);
			if (type.equals(RoamfreeScreenType.NOT_SUPPORTED_OPERATOR))
			{
				Logger.debug(TAG, "initialize=> isSplashTimerStarted: "+isSplashTimerStarted+" , isNoSmartOperatorOkButtonClicked: "+isNoSmartOperatorOkButtonClicked);
				if (!isSplashTimerStarted && !isNoSmartOperatorOkButtonClicked)
				{
					isSplashTimerStarted = true;
					Logger.debug(TAG, "initialize=> set Splash Timer");
					startSplashTimer();
					asyncStarted = true;
				}
			}
			else
			{
				// Already activated and connected: no activation is needed, so the method returns
				// false with nothing started.
				if (AppUtils.isActivated() && networkState.getState() == NetworkStateListener.State.CONNECTED)
				{
					return asyncStarted;
				}
				Logger.debug(TAG, "initialize=> Is Mpcc Activation Started : "+isMpccActivationStarted);
				if (!isMpccActivationStarted)
				{
					isMpccActivationStarted = true;
					MpccActivationManager.getInstance().addListener(this);
					MpccActivationManager.getInstance().startActivation();
					asyncStarted = true;
				}
			}
		}
		else
		{
			asyncStarted = false;
		}
		return asyncStarted;
	}

	private void showLoginIfNeeded()
	{
		// Login is shown only when the feature is on, the intent is not a resume relaunch and no
		// auth token is stored.
		if (AppUtils.isLoginOnLaunchEnabled()
				&& getIntent().getBooleanExtra("isResume", false) == false)
		{
			if (TextUtils.isEmpty(preferences.getString(
					AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true)))
			{
				dialogShown = true;
				onVerified();
			}
		}
	}

	/**
	 * Shows a non-cancelable upgrade dialog only when the flag is set and OLD_APP_VERSION (the version
	 * last launched, stored after this check) equals the running one. Example: stored "2.1", running
	 * "2.1" shows the dialog. Running "2.2" instead clears the flag and resets the top-up denomination
	 * refresh time to 0.
	 */
	private void showForceUpgradeDialog(String version)
	{
		String oldVersion = preferences.getString(AppPreferences.PreferenceKey.OLD_APP_VERSION, true);
		boolean isForceUpgradeAvailable = preferences.getBoolean(AppPreferences.PreferenceKey.IS_FORCE_UPGRADE_AVAILABLE,
				true);
		boolean success = false;

		if (isForceUpgradeAvailable)
		{
			if (!TextUtils.isEmpty(oldVersion) && oldVersion.equalsIgnoreCase(version))
			{
				success = true;
			}
			else
			{
				preferences.putLong(AppPreferences.PreferenceKey.LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION,
						0L, true);
				preferences.putBoolean(AppPreferences.PreferenceKey.IS_FORCE_UPGRADE_AVAILABLE, false,
						true);
			}
		}

		if (success)
		{
			dialogShown = true;
			Dialog dialog = new Dialog(FreewayLauncherActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.force_upgrade_dialog);

			Window window = dialog.getWindow();
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			// The dialog cannot be dismissed by Back or an outside touch; only its two buttons act
			// on it.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			TextView title = (TextView) dialog.findViewById(R.id.force_upgrade_title);
			TextView message = (TextView) dialog.findViewById(R.id.force_upgrade_message);
			Button applyButton = (Button) dialog.findViewById(R.id.upgrade_button);
			Button exitButton = (Button) dialog.findViewById(R.id.exit_button);

			title.setText(AppUtils.getString(R.string.dialog_force_update_header));
			message.setText(AppUtils.getString(R.string.dialog_force_update_message));

			title.setTypeface(Fonts.regular);
			message.setTypeface(Fonts.regular);
			applyButton.setTypeface(Fonts.medium);
			exitButton.setTypeface(Fonts.medium);

			applyButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Opening the store leaves the dialog in place, so it is still showing if the
					// user comes back.
					AppUtils.openPlayStore(FreewayLauncherActivity.this);
				}
			});

			exitButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					FreewayLauncherActivity.this.finish();
				}
			});

			dialog.show();
		}
	}

	private void handleFreshLaunch()
	{
		// All launch tracking is skipped when the intent carries isResume=true.
		if (getIntent().getBooleanExtra("isResume", false) == false)
		{
			// without a stored advertiser id, fetch it before reporting the launch
			if (TextUtils.isEmpty(AppUtils.getAdvertiserId()))
			{
				// Without a stored advertiser id, the launch event is logged from the fetch thread
				// once an id arrives, and not at all if the fetch fails.
				fetchAdvertiserId();
			}
			else
			{
				trackFreewayLaunch();
			}
			// Only a null token counts here; an empty string does not trigger the pre-register
			// event.
			if (preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true) == null)
			{
				trackPreregisterScreen();
			}
		}
	}

	private void showSilentLogoutError()
	{
		// -1 means no pending error. Code 1 maps to the sandbox-key message and any other value to
		// the access-token message; for example, a stored 3 shows the access-token text.
		if (preferences.getInt(AppPreferences.PreferenceKey.SILENT_LOGOUT_ERROR_CODE, true) != -1)
		{
			dialogShown = true;
			int errorId;
			if (preferences.getInt(AppPreferences.PreferenceKey.SILENT_LOGOUT_ERROR_CODE,
					true) == 1)
			{
				errorId = R.string.dialog_invalid_sandbox_key_message;
			}
			else
			{
				errorId = R.string.dialog_invalid_access_token_message;
			}

			String message = AppUtils.getString(errorId);
			dialogBuilder.showDialog(getString(R.string.dialog_heading_error), message,
					getResources().getString(R.string.dialog_button_text_ok),
					new View.OnClickListener()
					{
						@Override
						public void onClick(View dialog)
						{
							dialogBuilder.dismissDialog(505);
						}
					}, null, null, 505);

			// This reads the stored code again, so it must stay before the reset below or it would
			// report -1.
			ErrorReporter
					.getInstance()
					.report(errorId,
							R.string.error_cause_silent_logout,
							new Object[]{Integer.valueOf(preferences.getInt(
									AppPreferences.PreferenceKey.SILENT_LOGOUT_ERROR_CODE,
									true))});
			// Shown once: the code is no longer pending.
			preferences.put(AppPreferences.PreferenceKey.SILENT_LOGOUT_ERROR_CODE, -1, true);
		}
	}

	/**
	 * An empty stored version counts as a change, and the comparison ignores case. Stored "2.1"
	 * with running "2.2" stores "2.2" and logs old=2.1, new=2.2. On a first run, both old and new
	 * are logged as the running version.
	 */
	private void trackAppVersionChange(String currentVersion)
	{
		String lastRunningVersion = preferences.getString(
				AppPreferences.PreferenceKey.OLD_APP_VERSION, true);
		boolean isAppVersionChanged = TextUtils.isEmpty(lastRunningVersion)
				|| !lastRunningVersion.equalsIgnoreCase(currentVersion);
		if (isAppVersionChanged)
		{
			preferences.putString(AppPreferences.PreferenceKey.OLD_APP_VERSION,
					currentVersion, true);
			final AnalyticsEvent analyticsEvent = ServiceLocator
					.get(AnalyticsEvent.class);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(AnalyticsEvent.Param.oldVersion.toString(),
					TextUtils.isEmpty(lastRunningVersion) ? currentVersion
							: lastRunningVersion);
			map.put(AnalyticsEvent.Param.newVersion.toString(),
					String.valueOf(currentVersion));
			analyticsEvent.logEventTo(AnalyticsEvent.EventName.APP_VERSION, map,
					AnalyticsTarget.Destination.All);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// branchManager is null unless onCreate passed the task-root check.
		if (this.branchManager != null)
		{
			// 6 * 60 * 60 * 1000 is 21,600,000 ms.
			this.branchManager.startSession(this);
			// Each launch counts as a full 6-hour credit-check period, so credits are checked on app open.
			this.branchManager.checkCreditTimers(6 * 60 * 60 * 1000);
		}
	}

	/**
	 * Can run on the advertiser-id thread as well as the UI thread. A null advertiser id or an
	 * empty IMEI is sent as "". The event goes only to the Freeway destination.
	 */
	final void trackFreewayLaunch()
	{
		final AnalyticsEvent analyticsEvent = ServiceLocator
				.get(AnalyticsEvent.class);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(AnalyticsEvent.Param.advertiserId.toString(), AppUtils.getAdvertiserId() != null ? AppUtils
				.getAdvertiserId() : "");
		String imei = AppUtils.getImei(this.context);
		map.put(AnalyticsEvent.Param.imei.toString(), TextUtils.isEmpty(imei) ? "" : imei);
		analyticsEvent.logEventTo(AnalyticsEvent.EventName.FREEWAY_LAUNCH, map,
				AnalyticsTarget.Destination.Freeway);
	}

	/**
	 * getAdvertisingIdInfo blocks and throws IllegalStateException on the main thread, so it runs
	 * on a plain background thread. Each caught failure is only logged.
	 */
	private void fetchAdvertiserId()
	{
		Thread tr = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(FreewayLauncherActivity.this);
					String adId = adInfo.getId();
					if (!TextUtils.isEmpty(adId))
					{
						AppUtils.setAdvertiserId(adId);
						trackFreewayLaunch();
					}
				}
				catch (IOException e)
				{
					String stackTrace = Log.getStackTraceString(e);
					Logger.debug(TAG, "fetchAdvertiserId " + stackTrace);
				}
				catch (IllegalArgumentException e)
				{
					String stackTrace = Log.getStackTraceString(e);
					Logger.debug(TAG, "fetchAdvertiserId " + stackTrace);
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					// Google Play services is not available
					String stackTrace = Log.getStackTraceString(e);
					Logger.debug(TAG, "fetchAdvertiserId " + stackTrace);
				}
				catch (IllegalStateException e)
				{
					String stackTrace = Log.getStackTraceString(e);
					Logger.debug(TAG, "fetchAdvertiserId " + stackTrace);
				}
				catch (GooglePlayServicesRepairableException e)
				{
					// Indicates that Google Play services is out of date,
					// disabled, etc.
					String stackTrace = Log.getStackTraceString(e);
					Logger.debug(TAG, "fetchAdvertiserId " + stackTrace);
				}
			}
		};
		tr.start();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// onActivityResult is delivered before onResume, so flags set from a returning screen take
		// effect in this call.
		startAppLoading();
	}

	/**
	 * Logs PREREGISTER_SCREEN with the WELCOME screen name. It adds mcc and mnc from the first two
	 * entries when the array is non-empty, and the operator name only when it is not empty.
	 */
	private void trackPreregisterScreen()
	{
		String operatorName = Fonts.getOperatorName(this);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(AnalyticsEvent.Param.screenName.toString(), AnalyticsEvent.Screen.WELCOME.toString());
		String[] mcc_mnc = Fonts.getMccMnc(this);
		if (mcc_mnc != null && mcc_mnc.length > 0)
		{
			map.put(AnalyticsEvent.Param.mcc.toString(), mcc_mnc[0]);
			map.put(AnalyticsEvent.Param.mnc.toString(), mcc_mnc[1]);
		}
		if (!TextUtils.isEmpty(operatorName))
		{
			map.put(AnalyticsEvent.Param.operatorName.toString(), operatorName);
		}
		final AnalyticsEvent analyticsEvent = ServiceLocator
				.get(AnalyticsEvent.class);
		analyticsEvent.logEvent(AnalyticsEvent.EventName.PREREGISTER_SCREEN, map);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops a pending splash task so startAppLoading is not posted to a destroyed activity,
		// and drops the MPCC listener registration.
		cancelSplashTimer();
		MpccActivationManager.getInstance().removeListener(this);

		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
	}

	public void onVerified()
	{
		AppUtils.showLogin(dialogBuilder);
	}

	/**
	 * Handles only message 1008 itself. Offline with no connectivity override, it shows a
	 * Retry/Exit dialog (Retry re-runs startAppLoading) and consumes the message by returning
	 * true. Otherwise it shows a progress dialog and passes the message on.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean passOn = true;
		boolean isNetworkConnected = NetworkUtils
				.isConnected(this);
		switch (msg.what)
		{
		case 1008:
			if (ConnectivityOverride.isEnabled() == false && isNetworkConnected == false)
			{
				dialogBuilder.showDialog(getResources().getString(
						R.string.dialog_no_internet_connection_heading),
						getResources().getString(
								R.string.dialog_no_internet_connection_message),
						getResources().getString(R.string.retry),
						new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								FreewayLauncherActivity.this.startAppLoading();
							}
						}, getResources().getString(R.string.exit_app),
						new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								FreewayLauncherActivity.this.finish();
							}
						}, 503);
				passOn = false;
			}
			else
			{
				String title = getResources().getString(
						R.string.dialog_laucher_activity_loading_header);
				String message = getResources().getString(
						R.string.dialog_laucher_activity_loading_message);
				dialogBuilder.showProgressDialog(title, message,
						502);
			}
			break;
		}

		if (passOn)
		{
			// On a passed-on message while offline, the timer service is started before the
			// message goes to super.
			if (!isNetworkConnected)
			{
				// when No Internet (Edge, 3G, Wifi) detected
				AppUtils.startService(this,
						FreewayManageTimerService.class);
			}
			return super.handleMessage(msg);
		}
		return true;
	}

	/**
	 * The flag is sent as the string "true" or "false" under the key checkEligibility.
	 */
	private void reportEligibility(boolean eligibility)
	{
		Map<String, String> result = new HashMap<String, String>();
		result.put("checkEligibility", String.valueOf(eligibility));
		VpnClient.updateParams(result);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK leaves the flag unset, so the unsupported-operator
		// screen is shown again on the next pass.
		if (requestCode == REQUEST_CODE_OPEN_NO_SMART_OPERTATOR_SCREEN && resultCode == RESULT_OK)
		{
			isNoSmartOperatorOkButtonClicked = true;
		}
		// Activation failure screen result
		else if (requestCode == REQUEST_CODE_OPEN_ACTIVATION_FAILURE_SCREEN)
		{
			// Only RESULT_OK lets loading continue; any other result closes the launcher.
			if (resultCode == RESULT_OK)
			{
				activationDone.set(true);
			}
			else
			{
				finish();
			}
		}
	}

	@Override
	public void onMpccActivationResponse(MpccActivationManager.MpccActivationResponse response)
	{
		boolean isActivationSuccess = true;
		Logger.debug(TAG, "onMpccActivationResponse=> Mpcc Response: " + response+ ", mIsSplashTimerInvoked: "+ mIsSplashTimerInvoked.get());
		Logger.debug(TAG, "onMpccActivationResponse=> Mpcc Active: "+ MpccActivationManager.getInstance().isActive());
		Logger.debug(TAG, "onMpccActivationResponse=> MpccRequestType: "+ response.getRequest().getType());
		// Responses to other request types are ignored and leave the listener registered.
		if (response.getRequest().getType() == MpccActivationManager.MpccRequestType.GET_ACTIVE_PACK_LIST)
		{
			Logger.debug(TAG, "onMpccActivationResponse=> MPCCError: "+ response.getError());
			if (response.getError() == MpccActivationManager.MpccError.success)
			{
				// activationDone is set before startAppLoading so that pass proceeds.
				// isMpccActivationStarted is still true during it, so initialize cannot start a
				// second activation.
				activationDone.set(true);
				startAppLoading();
				isMpccActivationStarted = false;
			}
			else if (response.getError() == MpccActivationManager.MpccError.noAvailablePack)
			{
				openErrorActivity("open.unsupported.mpcc.activation");
				isActivationSuccess = false;
				isMpccActivationStarted = false;
			}
			else if (response.getError() == MpccActivationManager.MpccError.userActionNeeded)
			{
				openErrorActivity("open.activate.mpcc.activation");
				isActivationSuccess = false;
				isMpccActivationStarted = false;
			}
			else
			{
				isActivationSuccess = false;
				// Device-state screens are tried without delay first. Only if none applies does
				// the activation failure screen open for a result. The started flag stays set
				// here, so activation is not restarted on resume.
				boolean isRoamFreeErrorHandled = handleRoamFreeErrors(false);
				if (!isRoamFreeErrorHandled)
				{
					Intent errorIntent = new Intent(this,RoamfreeMessageActivity.class);
					errorIntent.putExtra("errorType", "activate.roaming.pack");
					startActivityForResult(errorIntent, REQUEST_CODE_OPEN_ACTIVATION_FAILURE_SCREEN);
				}
			}
			// Every GET_ACTIVE_PACK_LIST response is tracked and ends the listener registration,
			// whatever its error.
			trackMpccResult(response, isActivationSuccess);
			MpccActivationManager.getInstance().removeListener(this);
		}
	}

	/**
	 * Checks run in priority order and the first match wins. Example: not activated, supported
	 * operator, airplane mode on and roaming off gives AEROPLANE_MODE, because it is checked
	 * before roaming. Activation always yields WELCOME.
	 */
	private RoamfreeScreenType resolveRoamfreeScreenType()
	{
		RoamfreeScreenType roamfreeScreenType = null;
		// WELCOME SCREEN WHEN ACTIVATED
		if (AppUtils.isActivated())
		{
			roamfreeScreenType = RoamfreeScreenType.WELCOME;
		}	// FOR NOT SUPPORTED OPERATOR
		else if (!AppUtils.isSupportedOperator())
		{
			roamfreeScreenType = RoamfreeScreenType.NOT_SUPPORTED_OPERATOR;
		}
		else if (AppUtils.isAirplaneModeOn(this.getApplicationContext()) && !AppUtils.isActivated())
		{
			// Aeroplane mode On
			roamfreeScreenType = RoamfreeScreenType.AEROPLANE_MODE;
		}
		else if (!AppUtils.isDataRoamingEnabled(this.getApplicationContext()))
		{
			// Enable Roaming data
			roamfreeScreenType = RoamfreeScreenType.ENABLE_ROAMNIG_DATA;
		}
		else if (!AppUtils.isInternetAvailable())
		{
			// show no internet screen
			roamfreeScreenType = RoamfreeScreenType.NO_INTERNET_SCREEN;
		}
		else
		{
			roamfreeScreenType = RoamfreeScreenType.WELCOME;
		}
		return roamfreeScreenType;
	}

	/**
	 * The unsupported-operator screen opens for a result and the launcher stays open behind it.
	 * The three error screens open through openErrorActivityDelayed, which finishes the launcher.
	 * WELCOME falls to default and does nothing.
	 */
	public void showRoamfreeScreen(RoamfreeScreenType roamfreeScreenType,boolean isSplashBased)
	{
		switch (roamfreeScreenType)
		{
		case NOT_SUPPORTED_OPERATOR:
			Intent intent = new Intent(FreewayLauncherActivity.this,NoSmartOperatorActivity.class);
			startActivityForResult(intent,REQUEST_CODE_OPEN_NO_SMART_OPERTATOR_SCREEN);
			break;

		case ENABLE_ROAMNIG_DATA:
			// show enable roaming screen
			openErrorActivityDelayed("open.no.internet.roaming",isSplashBased);
			break;

		case NO_INTERNET_SCREEN:
			// show No internet screen
			openErrorActivityDelayed("open.no.internet.no.network",isSplashBased);
			break;
		case AEROPLANE_MODE:
			// show No Airplane mode screen
			openErrorActivityDelayed("open.no.internet.airplane.mode.on",isSplashBased);
			break;
		default:
			break;
		}
	}

	/**
	 * Status is always logged for a non-null response. Exception message, HTTP status, MPCC error
	 * and request URL are added only on failure. The event goes to a single named destination.
	 */
	private void trackMpccResult(MpccActivationManager.MpccActivationResponse response, boolean isActivationSuccess)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		if (response != null)
		{
			params.put(AnalyticsEvent.Param.status.toString(), String.valueOf(response.getStatus()));

			if (!isActivationSuccess)
			{
				if (response.getException() != null)
				{
					params.put(AnalyticsEvent.Param.reason.toString(),String.valueOf(response.getException().getMessage()));
				}
				params.put(AnalyticsEvent.Param.httpStatus.toString(), String.valueOf(response.getHttpStatus()));
				params.put(AnalyticsEvent.Param.mpccError.toString(), String.valueOf(response.getError()));
				params.put(AnalyticsEvent.Param.url.toString(), response.getRequest().getUrl());
			}
		}
		AnalyticsEvent analyticsEvent = ServiceLocator.get(AnalyticsEvent.class);
		analyticsEvent.logEventTo(AnalyticsEvent.EventName.MPCC, params, AnalyticsTarget.Destination.CleverTap);
	}
}
