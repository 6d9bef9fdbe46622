/*
 * Gives BaseFragment the fragment_text layout and loads no data of its own.
 */
package com.lanlevan.auctionapp.fragment

import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseFragment

class TextFragment : BaseFragment() {

    override fun initData() {
    }

    override fun initView(): Int {
        return R.layout.fragment_text
    }
}
