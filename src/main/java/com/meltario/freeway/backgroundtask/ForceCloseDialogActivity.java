/*
 * Activity that records the app as killed in preferences and then shows a dialog titled with the
 * app name, with a message built from the crash_text string. Its OK button is handled by
 * ForceCloseOkClickListener.
 */
package com.meltario.freeway.backgroundtask;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.res.R;

public class ForceCloseDialogActivity extends Activity
{
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState)
	{
		// Runs before super.onCreate, so the configuration applies before the activity is set up.
		AppUtils.configureActivity(this);

		super.onCreate(savedInstanceState);

		AppPreferences preferences = ServiceLocator.get(AppPreferences.class);
		preferences.putBoolean(AppPreferences.PreferenceKey.IS_APP_IS_KILLED, true, true);

		showCrashDialog();
	}

	private void showCrashDialog()
	{
		ContextThemeWrapper themedContext;
		// Holo light dialog theme on Honeycomb and newer, and the plain light no-title theme
		// before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		else
			themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);

		final Dialog dialog = new Dialog(themedContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialogwithok);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Back presses and outside touches do not close the dialog.
		dialog.setCancelable (false);
		dialog.setCanceledOnTouchOutside (false);

		Button ok;

		ok = (Button) dialog.findViewById(R.id.btn_ok);
		TextView textViewTitle = (TextView) dialog.findViewById(R.id.title);
		TextView textViewMessage = (TextView) dialog.findViewById(R.id.message);

		textViewTitle.setText(getString(R.string.app_name));

		// crash_text is used as a format string, with the app name as its argument.
		textViewMessage.setText(String.format(getString(R.string.crash_text),
				getString(R.string.app_name)));

		textViewTitle.setTypeface(Fonts.regular);
		textViewMessage.setTypeface(Fonts.regular);
		ok.setTypeface(Fonts.medium);
		ok.setOnClickListener(new ForceCloseOkClickListener(this));
		dialog.show();
	}
}
