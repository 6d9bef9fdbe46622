/*
 * Hands the view a sequence as long as the typed text in which every character, substring and
 * string form reads as '*'.
 */
package com.lanlevan.auctionapp.view

import android.text.method.PasswordTransformationMethod
import android.view.View

/**
 * Masks a password with '*' instead of the system's dots.
 */
class AsteriskPasswordTransformationMethod : PasswordTransformationMethod() {

    override fun getTransformation(source: CharSequence, view: View): CharSequence = AsteriskSequence(source)

    private class AsteriskSequence(private val source: CharSequence) : CharSequence {
        override val length: Int
            get() = source.length

        override fun get(index: Int): Char = '*'

        // A substring wraps the matching slice of the source, so its length stays right.
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            AsteriskSequence(source.subSequence(startIndex, endIndex))

        override fun toString(): String = "*".repeat(length)
    }
}
