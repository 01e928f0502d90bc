/*
 * A movie whose fields are read through accessor methods; only categoryId is a plain property.
 */
package com.welbera.dataprovider.models

data class Movie(
    private val id: Int,
    private val name: String?,
    private val icon: String?,
    val categoryId: Int,
    /** Where the user stopped watching, in milliseconds. */
    private val lastPosition: Long?,
    private val container: String
) {
    fun id() = id

    fun name() = name

    fun icon() = icon

    fun lastPosition() = lastPosition

    /**
     * The URL ends in the id with the container as its extension, for example 42.mp4.
     */
    fun streamUrl(user: User, server: Server) =
        "${server.url}/movie/${user.username}/${user.password}/$id.$container"
}
