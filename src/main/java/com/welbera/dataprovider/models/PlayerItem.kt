package com.welbera.dataprovider.models

/** A channel that one of the player slots (current, next, previous, first, second) shows. */
data class PlayerItem(val channelId: Int)
