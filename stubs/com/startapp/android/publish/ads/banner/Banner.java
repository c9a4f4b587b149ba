// Stand-in for the StartApp ad SDK's banner, which no registry serves: a plain grey box that holds the
// ad's place in the layout and shows no ads.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE0E0E0);
    }

    public void hideBanner() {
        setVisibility(GONE);
    }
}
