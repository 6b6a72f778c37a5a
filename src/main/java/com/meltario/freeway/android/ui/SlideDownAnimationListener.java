/*
 * Animation listener for WebViewOfferActivity's banner. When the previous animation ends and the
 * banner is not already gone, it starts slide_down after a 3000 ms start offset and sets the
 * banner to GONE.
 */
package com.meltario.freeway.android.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.meltario.freeway.core.R;

class SlideDownAnimationListener implements Animation.AnimationListener {

    final WebViewOfferActivity activity;

    SlideDownAnimationListener(WebViewOfferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The visibility check keeps an already hidden banner from being animated again.
        if (activity.bannerView.getVisibility() != View.GONE) {
            Animation slideDown = AnimationUtils.loadAnimation(activity,
                    R.anim.slide_down);
            slideDown.setStartOffset(3000);
            activity.bannerView.startAnimation(slideDown);
            slideDown.setDuration(2000);
            activity.bannerView
                    .setVisibility(View.GONE);
        }
    }


    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
