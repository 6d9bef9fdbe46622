package com.lanlevan.auctionapp.bean

/**
 * The envelope every response shares; code is read as text, so 200 and "200" are the same.
 */
class BaseM {
    var code: String? = null
    var msg: String? = null
    /**
     * Kept apart from code; this class alone does not tell how each is used.
     */
    var status: String? = null
}
