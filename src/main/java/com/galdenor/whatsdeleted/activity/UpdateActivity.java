/*
 * Asks the user to update the app: one button opens its store listing, the other records the
 * current time and moves on to MainActivity. Views are looked up through a per-id cache, as in the
 * other activities.
 */
package com.galdenor.whatsdeleted.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galdenor.whatsdeleted.R;
import com.galdenor.whatsdeleted.utils.PrefsHelper;

import java.util.Calendar;
import java.util.HashMap;

public final class UpdateActivity extends AppCompatActivity {
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_update);
        this.findViewCached(R.id.update_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                try {
                    // Tries the market: scheme first; if no installed app handles it,
                    // ActivityNotFoundException switches to the store's web address for the same
                    // package id.
                    UpdateActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + UpdateActivity.this.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    UpdateActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + UpdateActivity.this.getPackageName())));
                }

            }
        });
        // Remind later saves the current time in milliseconds, as a string under "update_time",
        // then opens MainActivity and finishes so back does not return to this screen.
        this.findViewCached(R.id.remind_me_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                (new PrefsHelper(UpdateActivity.this)).putString("update_time", String.valueOf(Calendar.getInstance().getTimeInMillis()));
                UpdateActivity.this.startActivity(new Intent(UpdateActivity.this, MainActivity.class));
                UpdateActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                UpdateActivity.this.finish();
            }
        });
    }

    // Looks a view up once and caches it by id.
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // A cached null means the id was not found; the check below sends it back to findViewById.
        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
