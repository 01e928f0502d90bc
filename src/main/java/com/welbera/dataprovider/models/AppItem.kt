/*
 * An app entry with a name and an optional image URL.
 */
package com.welbera.dataprovider.models

data class AppItem(val name: String, val imageUrl: String?)
