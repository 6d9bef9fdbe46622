/*
 * Holds a log tag and a request code as compile-time constants.
 */
package com.lanlevan.auctionapp.util

object ContextConstant {

    const val TAG = "ResultCallbackFragment"

    const val START_ACTIVITY_FOR_RESULT_REQUEST_CODE = 0x3c5
}
