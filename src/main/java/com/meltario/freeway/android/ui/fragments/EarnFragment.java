/*
 * onResume registers the fragment for balance and reward events and asks for fresh credits;
 * onPause removes both. A reward triggers another credit update, whose balance arrives in
 * onBalanceChanged, so the figure stays current while the page is shown.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.model.NotificationModel;
import com.meltario.freeway.android.ui.FriendInvitationActivity;
import com.meltario.freeway.android.utils.RewardListener;
import com.meltario.freeway.core.R;

/**
 * Shows the data earned through referrals, kept current while shown, and leads to sharing again.
 */
public class EarnFragment extends Fragment implements BranchManager.BalanceListener, RewardListener {

    private TextView earnedCredits;
    private BranchManager branchManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_earn, container, false);
        earnedCredits = (TextView) view.findViewById(R.id.earned_credits);
        // Shows 0 until the first balance arrives.
        onBalanceChanged("0");
        // The host must be FriendInvitationActivity; the cast throws in any other activity.
        view.findViewById(R.id.invite_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FriendInvitationActivity) getActivity()).showPage(NotificationModel.PageType.KEEP_SHARING_SHARE_PAGE,
                        true);
            }
        });
        branchManager = ServiceLocator.get(BranchManager.class);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (branchManager != null) {
            branchManager.setBalanceListener(this);
            branchManager.setRewardListener(this);
            // Requested on every resume, so returning to the page refreshes the figure.
            branchManager.updateCredits();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (branchManager != null) {
            branchManager.setBalanceListener(null);
            // Both listeners are removed so no updates reach the fragment after it leaves the
            // screen.
            branchManager.clearRewardListener();
        }
    }

    // Credits may be updated from a background thread.
    @Override
    public void onBalanceChanged(final String balance) {
        // Posting moves the setText onto the view's UI thread.
        earnedCredits.post(new Runnable() {
            @Override
            public void run() {
                earnedCredits.setText(earnedCredits.getResources().getString(R.string.invite_earned_credits, balance));
            }
        });
    }

    @Override
    public void onReward(NotificationModel.RewardType rewardType) {
        // A reward changes the data earned, so the balance is fetched again.
        branchManager.updateCredits();
    }
}
