package com.lanlevan.auctionapp.event

/**
 * A consignment (寄拍) order changed: the list of tab index reloads.
 */
class JiPaiOrderStatusChangedEvent(val index: Int)
