/*
 * Stateless listener shared by every row that needs clicks to do nothing.
 */
package com.galdenor.whatsdeleted.adapter;

import android.view.View;

// Click listener that ignores clicks
final class NoOpClickListener implements View.OnClickListener {
    /**
     * One shared instance, as the listener holds no state.
     */
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(View it) {}
}
