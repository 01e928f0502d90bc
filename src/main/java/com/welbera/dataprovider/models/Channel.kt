package com.welbera.dataprovider.models

data class Channel(
    val id: Int,
    val name: String?,
    val number: Int,
    val logo: String?,
    val epgChannelId: String?,
    val categoryId: Int
) {
    /** The panel's stream id, which is the channel id. */
    val streamId: Int
        get() = id

    fun streamUrl(user: User, server: Server) = "${server.url}/live/${user.username}/${user.password}/$id.ts"
}
