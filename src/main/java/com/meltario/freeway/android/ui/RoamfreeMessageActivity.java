/*
 * One screen serves every errorType. messageFor picks the text, and the button's label and action
 * split on whether errorType equals ACTIVATE_ROAMING_PACK. Only that type reports a result back to
 * its caller; the others relaunch the launcher and close.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltario.freeway.core.R;

/**
 * RoamFree: why the app cannot load yet (extra errorType). For "activate.roaming.pack", opened for
 * a result, Continue answers RESULT_OK and Back cancels; for the other types the launcher has closed,
 * and Retry opens it again.
 */
public class RoamfreeMessageActivity extends Activity {

    static final String ACTIVATE_ROAMING_PACK = "activate.roaming.pack";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roamfree_message);
        // String.valueOf turns a missing extra into the text "null". The switch in messageFor
        // therefore never gets a null, which would throw, and a missing type falls to the default
        // no-network message.
        final String errorType = String.valueOf(getIntent().getStringExtra("errorType"));
        ((TextView) findViewById(R.id.message_text)).setText(messageFor(errorType));
        Button action = findViewById(R.id.action_button);
        action.setText(ACTIVATE_ROAMING_PACK.equals(errorType) ? R.string.roamfree_continue : R.string.retry);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ACTIVATE_ROAMING_PACK.equals(errorType)) {
                    // Only this branch sets a result; leaving by Back keeps the default
                    // RESULT_CANCELED.
                    setResult(RESULT_OK);
                } else {
                    // Starts the launcher by its action before finishing, so a retry runs the
                    // launcher's checks again.
                    startActivity(new Intent("com.meltario.sponsered.open.launcher.activity_freeway_2.0.zronet"));
                }
                finish();
            }
        });
    }

    /**
     * Any type not listed gets the generic no-network text.
     */
    private static int messageFor(String errorType) {
        switch (errorType) {
            case "open.no.internet.roaming":
                return R.string.roamfree_enable_roaming;
            case "open.no.internet.airplane.mode.on":
                return R.string.roamfree_airplane_mode;
            case "open.unsupported.mpcc.activation":
                return R.string.roamfree_no_roaming_pack;
            case "open.activate.mpcc.activation":
                return R.string.roamfree_activate_roaming_pack;
            case ACTIVATE_ROAMING_PACK:
                return R.string.roamfree_activation_failed;
            default:
                return R.string.roamfree_no_network;
        }
    }
}
