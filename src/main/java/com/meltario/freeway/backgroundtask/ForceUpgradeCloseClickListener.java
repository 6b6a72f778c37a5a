/*
 * DialogBuilder click handler that finishes the ForceUpgradeActivity it holds, closing it without
 * opening any link.
 */
package com.meltario.freeway.backgroundtask;

import android.view.View;

import com.meltario.freeway.android.DialogBuilder;

class ForceUpgradeCloseClickListener implements DialogBuilder.ClickListener
{
	final ForceUpgradeActivity activity;

	ForceUpgradeCloseClickListener(ForceUpgradeActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.finish();
	}
}
