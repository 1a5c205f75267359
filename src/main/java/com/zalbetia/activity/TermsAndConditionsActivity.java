/*
 * Shows the terms and conditions page in a WebView under a custom action bar whose home view goes
 * back.
 */
package com.zalbetia.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;

import org.holoeverywhere.app.Activity;

public class TermsAndConditionsActivity extends Activity {
    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);

        initActionbar();

        WebView wv = (WebView) findViewById(R.id.wv_usage);
        // The page is fetched from a fixed web address each time the activity is created.
        wv.loadUrl("http://terms.example/dieukhoan/");
    }

    /**
     * The title and the built-in home and up views are hidden so only the custom layout shows;
     * tv_title and btn_home are looked up after setCustomView installs it.
     */
    private void initActionbar() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(R.layout.actionbar_left);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.activity_terms_and_conditions);

        View viewHome = findViewById(R.id.btn_home);
        viewHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up finishes directly and reports the item as handled.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
