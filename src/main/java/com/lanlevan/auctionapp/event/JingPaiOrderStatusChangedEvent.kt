/*
 * Declares an empty class with no fields, whose type alone matters.
 */
package com.lanlevan.auctionapp.event

class JingPaiOrderStatusChangedEvent
