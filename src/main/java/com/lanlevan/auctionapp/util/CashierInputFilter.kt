package com.lanlevan.auctionapp.util

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps a money field to an amount: digits with at most one point and two decimals, no leading
 * point and no leading zeros, at most 9999999.99.
 */
class CashierInputFilter : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // Checks the whole text the edit would leave, not just the typed part.
        val result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length)
        if (result.isEmpty()) return null
        val valid = Regex("^(0|[1-9]\\d{0,6})(\\.\\d{0,2})?$").matches(result)
        // Returning null keeps the edit; an empty string drops it.
        return if (valid) null else ""
    }
}
