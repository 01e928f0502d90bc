package com.welbera.dataprovider.models

data class MovieInfo(
    val name: String,
    val isFavorite: Boolean,
    /** Last watched position in milliseconds. */
    val position: Long,
    /** Length in seconds. */
    val duration: Int?,
    val rating: Double
) {
    fun title() = name
}
