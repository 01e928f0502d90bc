/*
 * A guide entry for one epgChannelId, between its start and end.
 */
package com.welbera.dataprovider.models

data class Program(
    val id: Int,
    val epgChannelId: String,
    val title: String,
    val description: String,
    val start: Long,
    val end: Long
)
