/*
 * Shows the privacy policy, loaded from a bundled HTML asset into a WebView, under an action-bar
 * title drawn in a custom font with an up arrow. Both the up arrow and back close the screen with
 * a slide animation.
 */
package com.galdenor.whatsdeleted.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.galdenor.whatsdeleted.R;
import com.galdenor.whatsdeleted.utils.FontSpan;

import java.util.HashMap;

public final class PrivacyActivity extends AppCompatActivity {
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_privacy_policy);
        SpannableString wordtoSpan = new SpannableString("Privacy Policy");
        // The span covers the whole title, from 0 to its length.
        wordtoSpan.setSpan(new FontSpan(this, "LobsterTwo-Bold.otf"), 0, wordtoSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar actionBar = this.getSupportActionBar();

        // Relies on the theme supplying an action bar; getSupportActionBar returns null when it
        // does not.
        actionBar.setTitle(wordtoSpan);
        actionBar.setDisplayHomeAsUpEnabled(true);
        ((WebView)this.findViewCached(R.id.privacy_web_view)).loadUrl("file:///android_asset/policy.html");
    }

    // Looks a view up once and caches it by id.
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // A cached null means the id was not found, so the check below looks it up again.
        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow closes the screen, yet true is returned for every item, so none falls
        // through to default handling.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // The transition is set before super.onBackPressed finishes the activity.
        this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
        super.onBackPressed();
    }
}
