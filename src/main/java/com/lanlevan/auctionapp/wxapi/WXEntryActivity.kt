/*
 * Receives Weixin callbacks through the Umeng base activity and adds no behavior.
 */
package com.lanlevan.auctionapp.wxapi

import com.umeng.socialize.weixin.view.WXCallbackActivity

class WXEntryActivity : WXCallbackActivity()
