/*
 * On the continue tap the typed name is trimmed, and an empty result keeps the user on this page
 * with focus back in the field. Otherwise the name is stored under USER_PROFILE in AppPreferences
 * as a JSON object with one "name" key. The host FriendInvitationActivity is then asked to show
 * ALL_SET_SHARE_PAGE.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.common.core.di.ServiceLocator;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.model.NotificationModel;
import com.meltario.freeway.android.ui.FriendInvitationActivity;
import com.meltario.freeway.core.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the user's name, stores it as the user profile and moves on to the share page.
 */
public class UserInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);
        // Final so the anonymous click listener can read the field.
        final EditText nameField = (EditText) view.findViewById(R.id.user_name);
        // The host activity must be a FriendInvitationActivity, or the cast in this listener
        // throws ClassCastException.
        view.findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes blank input count as empty: "   " becomes "" and is refused,
                // while "  abc " is saved as {"name":"abc"}.
                String name = nameField.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    nameField.requestFocus();
                    return;
                }
                try {
                    ServiceLocator.get(AppPreferences.class).put(AppPreferences.PreferenceKey.USER_PROFILE,
                            new JSONObject().put("name", name).toString(), true);
                } catch (JSONException e) {
                    // The error is only logged and the page still advances, so in that case no
                    // profile is stored.
                    Logger.error(e);
                }
                ((FriendInvitationActivity) getActivity()).showPage(NotificationModel.PageType.ALL_SET_SHARE_PAGE, false);
            }
        });
        return view;
    }
}
