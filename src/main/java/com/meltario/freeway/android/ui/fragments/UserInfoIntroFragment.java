/*
 * Inflates the intro layout and wires its get-started button to ask the host
 * FriendInvitationActivity for the USER_INFO page. It passes true, where the profile page passes
 * false on its way forward.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltario.freeway.android.model.NotificationModel;
import com.meltario.freeway.android.ui.FriendInvitationActivity;
import com.meltario.freeway.core.R;

/**
 * First page of the invitation flow for a user without a profile: leads to the profile page.
 */
public class UserInfoIntroFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info_intro, container, false);
        // getActivity is cast without a check, so this fragment works only inside
        // FriendInvitationActivity, and a tap after detaching meets a null activity.
        view.findViewById(R.id.get_started_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FriendInvitationActivity) getActivity()).showPage(NotificationModel.PageType.USER_INFO, true);
            }
        });
        return view;
    }
}
