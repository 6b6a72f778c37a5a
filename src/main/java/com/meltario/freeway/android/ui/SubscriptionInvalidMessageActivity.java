/*
 * Puts the message extra into a single TextView built in code, with no layout resource.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows why a subscription of the app in use is no longer valid (extra subscription_invalid_message).
 * OffersVerifyCallback starts it by its action when heads-up notifications are off.
 */
public class SubscriptionInvalidMessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        // With no extra, the TextView is left empty.
        message.setText(getIntent().getStringExtra("subscription_invalid_message"));
        setContentView(message);
    }
}
