package com.welbera.androidiptv.main.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.content.PlaybackHelper
import app.data.Catalogue
import app.home.RowsAdapter
import app.main.MainViewModel
import app.models.CardItem
import app.models.RowItem
import com.phqdeluxe.qd.R

/**
 * Rows of cards from the synced catalogue: a row of channels for each live category, then the
 * movies and the series. A channel plays in the preview with its category as the playlist; a
 * movie opens the movie player; a series its seasons.
 */
class HomeFragment(private val catalogue: Catalogue) : Fragment() {

    private val adapter = RowsAdapter()
    private val actions = mutableMapOf<CardItem, () -> Unit>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mainViewModel = ViewModelProvider(requireParentFragment())[MainViewModel::class.java]
        adapter.setClickListener { _, card -> actions[card]?.invoke() }
        ViewCompat.requireViewById<RecyclerView>(view, R.id.rows).adapter = adapter
        catalogue.updated.observe(viewLifecycleOwner) { showRows(mainViewModel) }
    }

    /** Rows are made when the view is, and again whenever a sync saves a section of the catalogue. */
    private fun showRows(mainViewModel: MainViewModel) {
        actions.clear()

        val rows = mutableListOf<Pair<RowItem, List<CardItem>>>()
        val channels = catalogue.channels()
        catalogue.categories().filter { it.type == "live" }.forEach { category ->
            rows += RowItem(category.name, rows.size) to channels.filter { it.categoryId == category.id }.map { channel ->
                card(R.drawable.ic_channel, channel.name.orEmpty(), "Channel ${channel.number}") {
                    mainViewModel.playAtIndex(channel.id, category.id)
                }
            }
        }
        rows += RowItem("Movies", rows.size) to catalogue.movies().map { movie ->
            card(R.drawable.vertical_poster, movie.name().orEmpty(), "Movie") { PlaybackHelper.playMovie(this, movie) }
        }
        rows += RowItem("TV Shows", rows.size) to catalogue.series().map { series ->
            card(R.drawable.vertical_poster, series.name, "Series") { PlaybackHelper.playSeries(this, series) }
        }
        rows.forEach { (row, cards) -> adapter.setRowItems(row.type, cards) }
        adapter.submitList(rows.map { it.first })
    }

    private fun card(icon: Int, title: String, subtitle: String, action: () -> Unit) =
        CardItem(icon, title, subtitle).also { actions[it] = action }
}
