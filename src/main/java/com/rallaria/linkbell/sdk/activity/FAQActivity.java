/*
 * Lists five help topics and opens each one as a local HTML page in FAQWebViewActivity.
 * loadFaqItems builds the row titles and onCreate binds them to the ListView. The click listener
 * turns the tapped position into a "FAQ_TITLE" extra, which is the row's own title, and a
 * "FAQ_URL" file name. The file name depends on the device language: a language code ending in
 * "zh" selects the _cn page, and any other language selects the _en page. Row positions and page
 * names are linked only by their order, so the two lists must change together.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rallaria.linkbell.sdk.BrandConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.AlertInfo;

import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends BaseActivity {

    private Toolbar toolbar;

    private ListView listView;

    private SettingListAdapter adapter;

    /**
     * Row data for the adapter, where each index in this list equals the list position the click
     * listener receives.
     */
    private List<AlertInfo> faqItems = new ArrayList<>();

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reusing the row's resolved title means the web screen's heading matches the
            // localized text in the list, including the formatted brand name.
            String title = faqItems.get(position).title;
            Intent intent = new Intent(FAQActivity.this, FAQWebViewActivity.class);
            intent.putExtra("FAQ_TITLE", title);

            // Locale.getLanguage returns a lowercase code such as "zh" or "en". A device set to
            // zh-CN or zh-TW therefore gets the _cn files, while French, for example, falls back
            // to _en.
            if(getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
                // For example, tapping the fourth row (position 3) on an English device sends
                // faq_cannot_get_video_call_en.html.
                if(position == 0) {
                    intent.putExtra("FAQ_URL", "faq_learn_linkbell_cn.html");
                } else if(position == 1) {
                    intent.putExtra("FAQ_URL", "faq_add_device_fail_cn.html");
                } else if(position == 2) {
                    intent.putExtra("FAQ_URL", "faq_connect_to_device_fail_cn.html");
                } else if(position == 3) {
                    intent.putExtra("FAQ_URL", "faq_cannot_get_video_call_cn.html");
                } else if(position == 4) {
                    intent.putExtra("FAQ_URL", "faq_forgot_password_cn.html");
                }
            }else {
                if(position == 0) {
                    intent.putExtra("FAQ_URL", "faq_learn_linkbell_en.html");
                } else if(position == 1) {
                    intent.putExtra("FAQ_URL", "faq_add_device_fail_en.html");
                } else if(position == 2) {
                    intent.putExtra("FAQ_URL", "faq_connect_to_device_fail_en.html");
                } else if(position == 3) {
                    intent.putExtra("FAQ_URL", "faq_cannot_get_video_call_en.html");
                } else if(position == 4) {
                    intent.putExtra("FAQ_URL", "faq_forgot_password_en.html");
                }
            }
            startActivity(intent);
        }
    };

    /**
     * The order here defines positions 0 to 4 used by the click listener, and every row uses level
     * 0.
     */
    private void loadFaqItems() {
        AlertInfo item;
        item = new AlertInfo();
        // The first title is a format string whose placeholder is filled with
        // BrandConfig.displayName.
        item.title = String.format(getString(R.string.faq_lear_linkbell_title), BrandConfig.displayName);
        item.level = 0;
        faqItems.add(item);

        item = new AlertInfo();
        item.title = getString(R.string.faq_add_device_fail_title);
        item.level = 0;
        faqItems.add(item);

        item = new AlertInfo();
        item.title = getString(R.string.faq_connect_to_device_fail_title);
        item.level = 0;
        faqItems.add(item);

        item = new AlertInfo();
        item.title = getString(R.string.faq_cannot_receive_video_call_title);
        item.level = 0;
        faqItems.add(item);

        item = new AlertInfo();
        item.title = getString(R.string.faq_forgot_password_title);
        item.level = 0;
        faqItems.add(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listView = (ListView) findViewById(R.id.lv_faqs);

        toolbar.setTitle(R.string.drawer_menu_name_faq);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadFaqItems();
        adapter = new SettingListAdapter(this, faqItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
