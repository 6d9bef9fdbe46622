/*
 * Declares a class holding four mutable login fields, each defaulted.
 */
package com.lanlevan.auctionapp.event

class LoginEvent(

    var loginMethod: Int = 1, // 登录方式

    var token: String = "",

    var opToken: String = "",

    var operator: String = ""
)
