package com.dortevex.life.property;

import android.os.Bundle;
import android.widget.TextView;

import com.dortevex.life.core.NavigationBarActivity;

/**
 * The area around a point given as String extras EXTRA_LATITUDE and EXTRA_LONGITDUE (key spelled
 * as the callers send it). No map SDK is bundled, so the point is shown as text.
 */
public class NearbyActivity extends NavigationBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(24, 24, 24, 24);
        textView.setText(getIntent().getStringExtra("com.dortevex.EXTRA_LATITUDE") + ", "
                + getIntent().getStringExtra("com.dortevex.EXTRA_LONGITDUE"));
        setContentView(textView);
    }
}
