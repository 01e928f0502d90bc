/*
 * Whether a series is a favourite, and its rating.
 */
package com.welbera.dataprovider.models

data class SeriesInfo(val isFavorite: Boolean, val rating: Double)
