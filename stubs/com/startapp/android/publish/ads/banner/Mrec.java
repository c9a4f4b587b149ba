// Stand-in for the StartApp ad SDK's medium-rectangle ad, which no registry serves: a banner
// placeholder like Banner.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.util.AttributeSet;

public class Mrec extends Banner {
    public Mrec(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
