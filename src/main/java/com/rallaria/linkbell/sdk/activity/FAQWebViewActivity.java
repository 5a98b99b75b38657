/*
 * Sets up a toolbar with an up arrow, then loads the named page from the bundled assets into a
 * WebView; the up arrow closes the screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.rallaria.linkbell.sdk.R;

/**
 * Shows one FAQ page: extra FAQ_TITLE as the title, extra FAQ_URL the name of an HTML file in
 * the app's assets.
 */
public class FAQWebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_web_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("FAQ_TITLE"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String page = getIntent().getStringExtra("FAQ_URL");
        if (page != null) {
            WebView webView = findViewById(R.id.wv_faq);
            webView.loadUrl("file:///android_asset/" + page);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this activity, returning to whatever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
