/*
 * Callback that carries the tapped row's campaign id out of an offer list.
 */
package com.meltario.freeway.android.data;

/**
 * Told when the user taps an offer in a list.
 */
public interface OfferItemListener {

    void onOfferClicked(int campaignId);
}
