/*
 * A category with its content type and whether it is locked.
 */
package com.welbera.dataprovider.models

data class Category(val id: Int, val name: String, val type: String, val isLocked: Boolean)
