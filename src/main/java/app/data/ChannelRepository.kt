package app.data

import com.welbera.dataprovider.models.Channel

class ChannelRepository(private val catalogue: Catalogue) {

    /** Ids of a category's channels, in channel number order. */
    suspend fun getChannelIds(categoryId: Int) = catalogue.channels().filter { it.categoryId == categoryId }.map { it.id }

    suspend fun getChannel(id: Int): Channel? = catalogue.channels().firstOrNull { it.id == id }
}
