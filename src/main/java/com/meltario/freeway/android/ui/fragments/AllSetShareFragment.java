/*
 * onCreateView builds the heading and share button and looks up BranchManager. onResume registers
 * the fragment as its URL listener and asks for a link; onPause removes the listener. The link
 * comes back through onUrlStored into shareLink, and the share button sends whatever text
 * shareLink holds at the moment it is tapped.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.model.NotificationModel;
import com.meltario.freeway.core.R;

/**
 * The share page: fetches the user's referral link and shares it. With the argument
 * key_keep_sharing it asks the user to keep sharing instead of telling them they are all set.
 */
public class AllSetShareFragment extends Fragment implements BranchManager.UrlListener {

    private TextView shareLink;
    private BranchManager branchManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_set_share, container, false);
        // No arguments, or a false flag, shows the all-set heading.
        boolean keepSharing = getArguments() != null && getArguments().getBoolean("key_keep_sharing");
        ((TextView) view.findViewById(R.id.share_heading))
                .setText(keepSharing ? R.string.invite_keep_sharing : R.string.invite_all_set);
        shareLink = (TextView) view.findViewById(R.id.share_link);
        view.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_share_message, shareLink.getText()));
                startActivity(Intent.createChooser(share, getString(R.string.invite_share)));
            }
        });
        branchManager = ServiceLocator.get(BranchManager.class);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the lookup gave no manager, the page never fetches a link.
        if (branchManager != null) {
            AppPreferences preferences = ServiceLocator.get(AppPreferences.class);
            branchManager.setUrlListener(this);
            // Asked again on every resume, with the page type's name, the stored phone number, the
            // SHARE channel and the customer id.
            branchManager.resolveBranchUrl(NotificationModel.PageType.ALL_SET_SHARE_PAGE.name(),
                    preferences.getString(AppPreferences.PreferenceKey.PHONE_NUMBER, true),
                    NotificationModel.InvitationChannel.SHARE,
                    preferences.getString(AppPreferences.PreferenceKey.APP_CUSTOMER_ID, true));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (branchManager != null) {
            // Cleared so that a link arriving after the fragment has left the screen is not
            // delivered to it.
            branchManager.clearUrlListener();
        }
    }

    @Override
    public void onUrlStored(String messageId, String mobileNumber, final String branchUrl) {
        // Posted to the view, so the text is set on the UI thread whichever thread delivers the
        // link.
        shareLink.post(new Runnable() {
            @Override
            public void run() {
                shareLink.setText(branchUrl);
            }
        });
    }
}
