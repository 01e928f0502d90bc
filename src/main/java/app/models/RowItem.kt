package app.models

/** A row of cards; type picks the row's own child adapter. */
data class RowItem(val title: String, val type: Int)
