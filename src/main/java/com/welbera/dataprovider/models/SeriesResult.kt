/*
 * A series with its id, its name and an optional cover.
 */
package com.welbera.dataprovider.models

data class SeriesResult(val id: Int, val name: String, val cover: String?)
