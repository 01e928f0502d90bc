package com.welbera.dataprovider.models

/**
 * A favourite of the user joined with the name and poster of what it points at. Type is "live",
 * "movie" or "series".
 */
data class FavoriteWithData(val type: String, val streamId: Int, val name: String, val poster: String?)
