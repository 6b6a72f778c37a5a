/*
 * DialogBuilder click handler that opens updateUrl with an ACTION_VIEW intent from the
 * ForceUpgradeActivity it holds; that activity stays open behind it.
 */
package com.meltario.freeway.backgroundtask;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.meltario.freeway.android.DialogBuilder;

class ForceUpgradeUpdateClickListener implements DialogBuilder.ClickListener
{
	final ForceUpgradeActivity activity;
	final String updateUrl;

	ForceUpgradeUpdateClickListener(ForceUpgradeActivity activity, String updateUrl)
	{
		this.activity = activity;
		this.updateUrl = updateUrl;
	}

	@Override
	public void onClick(View v)
	{
		// If no installed app can view the URI, startActivity throws ActivityNotFoundException,
		// and nothing here catches it.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
	}
}
