/*
 * A pager adapter whose pages are a slice of a string-array resource chosen by intro type, copied
 * once in the constructor. getItem wraps each text in a new SlideFragment through a Bundle
 * argument, and the fragment shows that text in a centred TextView.
 */
package com.meltario.freeway.android.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltario.freeway.core.R;

import java.util.Arrays;

/**
 * The intro's slides for its type: the first count of the type's texts. ONLY_OFFERS takes the first
 * five offer-and-reward slides, ONLY_REWARDS the last three, ALL all seven; a null type gives the
 * RoamFree slides.
 */
public class SlidePagerAdapter extends FragmentPagerAdapter {

    public enum IntroType {
        SUBSCRIPTION, ONLY_REWARDS, ONLY_OFFERS, ALL
    }

    private final String[] slides;

    public SlidePagerAdapter(Context context, FragmentManager fm, int count, IntroType type) {
        super(fm);
        String[] all;
        // SUBSCRIPTION reads its own array; ONLY_OFFERS, ONLY_REWARDS and ALL share intro_slides
        // and differ only in the slice taken.
        if (type == null) {
            all = context.getResources().getStringArray(R.array.intro_slides_roamfree);
        } else if (type == IntroType.SUBSCRIPTION) {
            all = context.getResources().getStringArray(R.array.intro_slides_subscription);
        } else {
            all = context.getResources().getStringArray(R.array.intro_slides);
        }
        // ONLY_REWARDS takes the tail and every other type the head. For example, with 7 texts and
        // count 3, from is 4 and the slides are indexes 4 to 6. A count above the length makes
        // from negative for ONLY_REWARDS, which makes copyOfRange throw; for other types the copy
        // is padded with nulls.
        int from = type == IntroType.ONLY_REWARDS ? all.length - count : 0;
        slides = Arrays.copyOfRange(all, from, from + count);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // The text goes in as an argument, not a field, so the framework can recreate the fragment
        // with it.
        args.putString("text", slides[position]);
        Fragment slide = new SlideFragment();
        slide.setArguments(args);
        return slide;
    }

    @Override
    public int getCount() {
        return slides.length;
    }

    /** One slide: its text, centred. */
    public static class SlideFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getActivity());
            text.setGravity(Gravity.CENTER);
            text.setText(getArguments().getString("text"));
            return text;
        }
    }
}
