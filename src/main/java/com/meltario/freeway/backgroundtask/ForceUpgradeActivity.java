/*
 * Activity that shows an upgrade dialog on creation, using the URL passed in its intent. The
 * update button appears only when that URL is non-empty, and the close button is offered whenever
 * the dialog is shown.
 */
package com.meltario.freeway.backgroundtask;

import android.os.Bundle;
import android.text.TextUtils;

import com.core.lib.util.LogTag;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.ui.UiState;
import com.meltario.freeway.res.R;

public class ForceUpgradeActivity extends UiState
{
	private static final String TAG = LogTag.create(LogTag.Module.COMMON_UI, "ForceUpgradeActivity");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A missing extra gives null, which counts as empty below.
		showForceUpdateDialog (getIntent ().getStringExtra ("key_is_force_upgrade_app"));
	}

	public void showForceUpdateDialog(String updateUrl)
	{
		final boolean isUpdateUrlEmpty = updateUrl == null || TextUtils.isEmpty (updateUrl);
		DialogBuilder.ClickListener positiveOnclickListener = null;
		// With no URL, both the positive button text and its listener stay null.
		if (!isUpdateUrlEmpty)
		{
			positiveOnclickListener = new ForceUpgradeUpdateClickListener(this, updateUrl);
		}
		// If dialogBuilder is null, nothing is shown.
		if (this.dialogBuilder != null)
		{
			this.dialogBuilder.showDialog(
				AppUtils.getString(R.string.dialog_force_update_header),
				AppUtils.getString(R.string.dialog_force_update_message),
				isUpdateUrlEmpty ? null: AppUtils.getString(R.string.dialog_force_update_positive_button),
				positiveOnclickListener,
				AppUtils.getString(R.string.dialog_force_update_negative_button),
				new ForceUpgradeCloseClickListener(this),
				507
			);
		}
	}
}
