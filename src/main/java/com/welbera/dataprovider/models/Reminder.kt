/*
 * A programme reminder tied to one channel, with its start and end.
 */
package com.welbera.dataprovider.models

data class Reminder(
    val id: Int,
    val title: String,
    val description: String,
    val channelId: Int,
    val channelTitle: String,
    val start: Long,
    val end: Long
)
