package com.lanlevan.auctionapp.event

/**
 * A fast-auction (快拍) listing changed: the list of tab index reloads.
 */
class KuaiPaiOrderStatusChangedEvent(val index: Int)
