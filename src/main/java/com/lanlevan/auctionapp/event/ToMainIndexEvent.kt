package com.lanlevan.auctionapp.event

/**
 * Asks MainActivity to show a tab: 1 home, 2 auctions, 3 fast auctions, 4 community, 5 me.
 */
class ToMainIndexEvent(val index: Int)
