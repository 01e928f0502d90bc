/*
 * A sports event that holds only an optional poster.
 */
package com.welbera.dataprovider.models

data class SportsEvent(val poster: String?)
