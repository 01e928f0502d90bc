/*
 * A history entry: item id, type, name, icon and time.
 */
package com.welbera.dataprovider.models

data class History(val id: Int, val type: String, val name: String, val icon: String, val time: Long)
