package com.galdenor.whatsdeleted.utils

import android.view.View

/**
 * What RecyclerItemTouchListener reports: a tap or a long press on the row at an adapter position.
 */
interface OnItemClickListener {
    fun onItemClick(view: View, position: Int)

    fun onItemLongClick(view: View, position: Int)
}
