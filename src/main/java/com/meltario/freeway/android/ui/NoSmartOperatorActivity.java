/*
 * Shows a screen with a single button to go on without data; back is disabled, and the button
 * closes the screen with RESULT_OK for the caller.
 */
package com.meltario.freeway.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.core.lib.util.Logger;
import com.meltario.freeway.core.R;

public class NoSmartOperatorActivity extends UiState {

    /**
     * Tag for this screen's debug log line.
     */
    private final String screenTag = "NoSmartOperatorActivity";
    private int emojiCodePoint = 0x1F61E;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_smart_operator);

        Logger.debug(screenTag, "onCreate : ");

        ImageView desc = findViewById(R.id.emo_desc);


        Button withoutData = findViewById(R.id.without_data_btn);
        // The only control wired here; its listener sets the result and ends the screen.
        withoutData.setOnClickListener(withoutDataClickListener);


    }

    @Override
    public void onBackPressed() {
        // back is disabled on this screen

    }

    private View.OnClickListener withoutDataClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // RESULT_OK tells the launcher the user goes on without data.
            setResult(RESULT_OK);
            finish();

        }
    };
}
