package com.lanlevan.auctionapp.bean

/**
 * The answer to a file upload: the stored file's address, at the top level.
 */
class UplodeFileResultM {
    var code: String? = null
    var msg: String? = null
    /**
     * The address is at the top level, not inside data.
     */
    var url: String? = null
}
