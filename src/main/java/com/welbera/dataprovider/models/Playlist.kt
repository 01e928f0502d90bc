/*
 * A named playlist; the name is its only field.
 */
package com.welbera.dataprovider.models

data class Playlist(val name: String)
