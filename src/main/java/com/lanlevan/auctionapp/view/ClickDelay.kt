package com.lanlevan.auctionapp.view

import android.view.View

/**
 * The same click guard as View.clickDelay, for callers that pass the view as an argument.
 */
fun clickDelay(view: View, clickAction: () -> Unit) {
    // Delegates so both forms keep one rule for repeated clicks.
    view.clickDelay(clickAction)
}
