/*
 * Implemented by whatever must react to a credit; the single method receives the RewardType.
 */
package com.meltario.freeway.android.utils;

import com.meltario.freeway.android.model.NotificationModel;

/**
 * Told when a referral reward has been credited.
 */
public interface RewardListener {
    void onReward(NotificationModel.RewardType rewardType);
}
