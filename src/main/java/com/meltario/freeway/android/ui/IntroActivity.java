/*
 * Shows a swipeable introduction whose slide count, footer and indicator dots depend on brand,
 * operator type and stored flags. It leaves by marking the intro as seen and opening a category
 * screen through an implicit intent. onCreate must call determineIntroType before configureButtons
 * and setupPager. The first sets introType and indicatorCount, the second picks which footer is
 * visible and which container holds the dots, and the third fills that container and builds the
 * adapter with the same count. Next moves one slide forward until the last one and then leaves;
 * skip leaves at once, and both send an analytics event only for the subscription intro.
 */
package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.adapter.SlidePagerAdapter;
import com.meltario.freeway.android.analytics.AnalyticsEvent;
import com.meltario.freeway.android.common.TextFormatter;
import com.meltario.freeway.core.R;
import com.meltario.freewaysdk.android.OperatorType;

import java.util.HashMap;
import java.util.Map;

/**
 * Offers introduction and edu.
 */
public class IntroActivity extends UiState {

    public enum IntroResult {
        DONE, SKIPPED, GET_STARTED
    }

    ViewPager viewPager;

    Button nextButton;
    TextView nextTextView;
    TextView skipTextView;
    private View footerView;
    private View roamfreeFooterView;
    private View subscriptionFooterView;
    private Button gotItButton;
    /**
     * Number of slides and dots, set by determineIntroType: 3 by default, 1 for the subscription
     * intro on Vietnam brands, 5 for offers only and 7 for all.
     */
    int indicatorCount;

    /**
     * Null for the Philippines brand; otherwise one of SUBSCRIPTION, ONLY_REWARDS, ONLY_OFFERS or
     * ALL.
     */
    private SlidePagerAdapter.IntroType introType;

    /**
     * Container whose children are the indicator dots; it is assigned in showRoamfreeFooter or
     * showSubscriptionFooter, so it is null until configureButtons has run.
     */
    private LinearLayout buttonsLayout;

    /**
     * Set only in showSubscriptionFooter, so it stays false for the ROAMFREE brand whatever its
     * intro type; it selects dot sizes, drawables and whether events are sent.
     */
    private boolean isSubscriptionIntro;

    private SlidePagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_freeway_launcher_new, null);
        setContentView(view);
        applyOperatorBackground(view);
        viewPager = findViewById(R.id.viewPager);

        nextButton = findViewById(R.id.next);
        gotItButton = findViewById(R.id.got_it_button);

        nextTextView = findViewById(R.id.tv_next);
        skipTextView = findViewById(R.id.tv_skip);
        footerView = findViewById(R.id.footer);
        subscriptionFooterView = findViewById(R.id.subscription_footer);
        roamfreeFooterView = findViewById(R.id.roamfree_footer);

        // The next label is shown in initial caps; on Vietnam brands it is overwritten with the
        // done text further down.
        nextTextView.setText(TextFormatter.format(AppUtils.getString(R.string.next), TextFormatter.TextCase.INITAL_CAPS_CASE));

        nextButton.setOnClickListener(clickListener);
        nextTextView.setOnClickListener(clickListener);
        skipTextView.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        gotItButton.setOnClickListener(clickListener);


        // Order matters: configureButtons reads introType and setupPager reads indicatorCount,
        // both written here.
        introType = determineIntroType();

        configureButtons(introType);

        setupPager();

       // Keeps the dots in step with swipes; taps on next also call updateIndicators directly, so
       // a dot may be refreshed twice.
       viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicators(position);
            }
        });


        // On Vietnam brands skip is hidden (INVISIBLE keeps its space) and next reads done,
        // because onNextClicked leaves on the first tap for these brands.
        if (BrandConfig.isVietnamMainBrand() || BrandConfig.isVietnamDataBrand()) {
            skipTextView.setVisibility(View.INVISIBLE);
            nextTextView.setText(AppUtils.getString(R.string.done));
        }

    }

    private void applyOperatorBackground(View view) {
        BrandConfig.Brand brand = BrandConfig.getBrand();
        // Only MOBIFONEGO gets a different background colour; every other brand keeps the layout's
        // own.
        switch (brand) {
            case MOBIFONEGO: {
                RelativeLayout introLayout = view.findViewById(R.id.intro_activity);
                introLayout.setBackgroundColor(getResources().getColor(R.color.pigeon_post));
            }
        }
    }


    /**
     * ROAMFREE uses its own footer whatever the intro type; other brands branch on introType in
     * showSubscriptionFooter.
     */
    private void configureButtons(SlidePagerAdapter.IntroType viewType) {
        if (BrandConfig.getBrand() == BrandConfig.Brand.ROAMFREE) {
            showRoamfreeFooter();
        } else {
            showSubscriptionFooter();

        }


    }

    private void showRoamfreeFooter() {
        buttonsLayout = findViewById(R.id.layout_buttons_roamfree);
        subscriptionFooterView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        roamfreeFooterView.setVisibility(View.VISIBLE);

    }

    private void showSubscriptionFooter() {
        // Computed here, before buildIndicators runs, so the dot drawables and sizes match the
        // intro type.
        isSubscriptionIntro = introType == SlidePagerAdapter.IntroType.SUBSCRIPTION;
        switch (introType) {
            case SUBSCRIPTION: {
                buttonsLayout = findViewById(R.id.layout_buttons);
                // Vietnam subscription intros have a single slide, so the dots are made invisible
                // but still hold their space.
                if (BrandConfig.isVietnamMainBrand() || BrandConfig.isVietnamDataBrand()) {
                    buttonsLayout.setVisibility(View.INVISIBLE);
                } else {
                    buttonsLayout.setVisibility(View.VISIBLE);
                }

                roamfreeFooterView.setVisibility(View.GONE);
                subscriptionFooterView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.GONE);
                break;

            }
            default: {
                // Non-subscription intros put the dots into the indicator container of the plain
                // footer.
                buttonsLayout = findViewById(R.id.indicator_container);
                roamfreeFooterView.setVisibility(View.GONE);
                footerView.setVisibility(View.VISIBLE);
                subscriptionFooterView.setVisibility(View.GONE);
                break;
            }

        }
    }


    private View.OnClickListener clickListener = v -> {

        switch (v.getId()) {
            case R.id.got_it_button:
            // The got-it button and both next controls lead to the same handler.
            case R.id.next:
                onNextClicked();
                break;
            case R.id.tv_next:
                onNextClicked();
                break;

            case R.id.tv_skip:
                // skip intro
                onSkipClicked();
                break;

        }
    };

    private void onSkipClicked() {

        if (isSubscriptionIntro) {
            // getCurrentItem is zero-based, so skipping on the first slide reports screen 1 and on
            // the third reports 3.
            sendIntroEvent("skip", viewPager.getCurrentItem() + 1);
        }
        openCategoryAndFinish();
    }

    private void onNextClicked() {

        // Worked case: with indicatorCount 5, tapping on item 3 moves to item 4, and tapping on
        // item 4 finishes; on Vietnam brands every tap finishes.
        if (!BrandConfig.isVietnamMainBrand() && !BrandConfig.isVietnamDataBrand() && viewPager.getCurrentItem() < indicatorCount - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            updateIndicators(viewPager.getCurrentItem());

        } else {
            if (isSubscriptionIntro) {
                // Passing 0 makes sendIntroEvent leave skippedAtScreen out, which marks a
                // completed intro.
                sendIntroEvent("done", 0);
            }
            openCategoryAndFinish();

        }
    }


    public void openCategoryAndFinish() {
        // Cleared before starting the next screen so the intro counts as seen even if this
        // activity is killed right after.
        preferences.putBoolean(AppPreferences.PreferenceKey.SHOW_INTRO, false, true);

        Intent intent = new Intent();
        // Implicit action resolved by whichever activity declares it; FLAG_ACTIVITY_CLEAR_TOP
        // removes activities above an existing instance of that target in the task.
        intent.setAction("com.meltario.sponsered.open.freeway.category_freeway_2.0.zronet");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    private SlidePagerAdapter.IntroType determineIntroType() {
        SlidePagerAdapter.IntroType viewType = null;

        // tracks no. of screens in the slider
        indicatorCount = 3;


        // Philippines: introType stays null with the default 3 slides.
        if (BrandConfig.isPhilippinesBrand()) {
            viewType = null;
        } else if (AppUtils.isSubscriptionFlow(preferences)) {
            if (BrandConfig.isVietnamMainBrand() || BrandConfig.isVietnamDataBrand()) {
                indicatorCount = 1;
            }
            viewType = SlidePagerAdapter.IntroType.SUBSCRIPTION;
        } else if (AppUtils.getOperatorType().equalsIgnoreCase(OperatorType.NON_SPONSORED.name()) && !preferences.getBoolean(AppPreferences.PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)) {
            viewType = SlidePagerAdapter.IntroType.ONLY_REWARDS;
        } else if (!AppUtils.getOperatorType().equalsIgnoreCase(OperatorType.NON_SPONSORED.name()) && preferences.getBoolean(AppPreferences.PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)) {
            indicatorCount = 5;
            viewType = SlidePagerAdapter.IntroType.ONLY_OFFERS;
        } else {
            indicatorCount = 7;
            viewType = SlidePagerAdapter.IntroType.ALL;
        }

        return viewType;

    }


    public void sendIntroEvent(String action, int skippedAtScreen) {
        AnalyticsEvent mAnalyticsEvent = ServiceLocator.get(AnalyticsEvent.class);
        Map<String, Object> params = new HashMap<>();

        params.put(AnalyticsEvent.ParamKey.action.toString(), action);
        // A non-positive screen number leaves the parameter out, so the done event carries only
        // the action.
        if (skippedAtScreen > 0) {
            params.put(AnalyticsEvent.ParamKey.skippedAtScreen.toString(), String.valueOf(skippedAtScreen));
        }

        // Skip and done share one event type and are told apart by the action value.
        mAnalyticsEvent.send(AnalyticsEvent.EventType.SUBSCRIPTION_INTRODUCTION_DONE, params);


    }


    @Override
    public void onBackPressed() {
        // The extra defaults to false, so an intent without it also blocks back, leaving only skip
        // or next.
        boolean showIntroFromHelp = getIntent().getBooleanExtra("isFromHelp", false);
        // back is only allowed when the intro was opened from help
        if (showIntroFromHelp) {
            super.onBackPressed();
        }
    }


    private void setupPager() {

        // Dots are built before the adapter is set, so the updateIndicators call inside
        // buildIndicators sees item 0 and marks the first dot active.
        buildIndicators(indicatorCount);
        pagerAdapter = new SlidePagerAdapter(getApplicationContext(), getSupportFragmentManager(), indicatorCount, introType);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

    }

    private void buildIndicators(int noOfIndicators) {

        // Cleared first so a second build does not append dots to the old ones.
        buttonsLayout.removeAllViews();
        for (int i = 0; i < noOfIndicators; i++) {

            View indicatorView = new View(this);
            indicatorView.setBackgroundResource(R.drawable.ic_about);
            // Width and height use the same dimension; subscription dots use their own size and a
            // 15dp left margin, others the offers dimensions.
            int indicatorResDimen = isSubscriptionIntro ? R.dimen.subscription_indicator_width : R.dimen.offers_indicator_width;
            LinearLayout.LayoutParams pms = new LinearLayout.LayoutParams((int) getResources().getDimension(indicatorResDimen), (int) getResources().getDimension(indicatorResDimen));

            pms.setMargins((int) getResources().getDimension(isSubscriptionIntro ? R.dimen.dp_size_15 : R.dimen.offers_indicator_margin), 0, 0, 0);
            indicatorView.setLayoutParams(pms);


            buttonsLayout.addView(indicatorView);
        }

        updateIndicators(viewPager.getCurrentItem());
    }


    final void updateIndicators(int position) {

        // Guards positions past the last dot; such a page leaves all dots unchanged.
        if (buttonsLayout.getChildCount() > position) {

            for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
                // Every dot is reset to inactive first, then only the one at position is marked,
                // so one dot is active after each call.
                buttonsLayout.getChildAt(i).setBackgroundResource(getInactiveIndicatorDrawable());

                shrinkIndicator(i);

            }
            buttonsLayout.getChildAt(position).setBackgroundResource(getActiveIndicatorDrawable());
            enlargeIndicator(position);
        }

    }

    private void shrinkIndicator(int i) {
        if (BrandConfig.getBrand() == BrandConfig.Brand.ROAMFREE) {
            // ROAMFREE dots are sized in raw pixels, 20 inactive and 30 active; the requestLayout
            // in enlargeIndicator makes the new sizes take effect.
            buttonsLayout.getChildAt(i).getLayoutParams().width = 20;
            buttonsLayout.getChildAt(i).getLayoutParams().height = 20;
        }
    }

    private void enlargeIndicator(int position) {
        if (BrandConfig.getBrand() == BrandConfig.Brand.ROAMFREE) {
            buttonsLayout.getChildAt(position).getLayoutParams().width = 30;
            buttonsLayout.getChildAt(position).getLayoutParams().height = 30;
            buttonsLayout.getChildAt(position).requestLayout();

        }
    }

    private int getInactiveIndicatorDrawable() {

        // ROAMFREE: light gray inactive, white active; subscription: orange inactive, white
        // active; others: white inactive, orange active.
        return BrandConfig.getBrand() == BrandConfig.Brand.ROAMFREE ?
                R.drawable.shape_roamfree_tutorial_indicator_light_gray
                : isSubscriptionIntro ?
                R.drawable.shape_subscription_tutorial_indicator_orange
                : R.drawable.shape_offers_indicator_white;

    }

    private int getActiveIndicatorDrawable() {

        return BrandConfig.getBrand() == BrandConfig.Brand.ROAMFREE ?
                R.drawable.shape_offers_indicator_white :
                isSubscriptionIntro ?
                        R.drawable.shape_offers_indicator_white
                        : R.drawable.shape_offers_indicator_orange;

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 1021, success posts message 1008 to uiHandler; any other result code still
        // reports RESULT_OK to the caller and closes the intro.
        switch (requestCode) {

            case 1021:
                switch (resultCode) {
                    case RESULT_OK:
                        uiHandler.obtainMessage(1008).sendToTarget();
                        break;
                    default:
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
                break;
            default:
                break;
        }
    }

}
