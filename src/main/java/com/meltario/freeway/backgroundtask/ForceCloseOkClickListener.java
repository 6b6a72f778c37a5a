/*
 * Click handler given the ForceCloseDialogActivity it belongs to; any click finishes that
 * activity.
 */
package com.meltario.freeway.backgroundtask;

import android.view.View;

class ForceCloseOkClickListener implements View.OnClickListener
{
	final ForceCloseDialogActivity activity;

	ForceCloseOkClickListener(ForceCloseDialogActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.finish();
	}
}
