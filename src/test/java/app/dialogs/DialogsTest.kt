/*
 * Checks AlertDialogFragment and ContextMenuDialogFragment under Robolectric. The alert is built
 * through its Builder with a FragmentManager, and the test reads back its texts, its button
 * callbacks with their indexes and its full-width window. It also checks back-press behavior for
 * each cancelable setting, the hiding of an empty third button and the error when the alert is
 * shown without a FragmentManager. The context menu test opens a nested menu from an item with
 * children and checks that leaf selections from either level reach the top menu's onMenuSelected.
 */
package app.dialogs

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.phqdeluxe.qd.R
import com.welbera.dataprovider.models.Menu
import items.ContextMenuItem
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.TestApp.waitUntil

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private fun text(v: View, id: Int) = v.requireViewById<TextView>(id).text.toString()

    @Test
    fun alertDialogShowsTextsAndButtonsAsTheBuilderMapsThem() {
        val got = mutableListOf<String>()
        // Shows an alert whose three button callbacks append their label and index to got, waits
        // until the fragment is added, and returns the newest fragment.
        fun build(b3: String, cancelable: Boolean): AlertDialogFragment {
            AlertDialogFragment.Builder(act.supportFragmentManager).setTitle("Exit").setMessage("Leave the app?")
                .setButton1("Yes") { d, i -> got += "Yes $i ${d is android.app.Dialog}" }
                .setButton2("No") { _, i -> got += "No $i" }
                .setButton3(b3) { _, i -> got += "Later $i" }
                .setCancelable(cancelable).show()
            waitUntil { act.supportFragmentManager.fragments.isNotEmpty() }
            return act.supportFragmentManager.fragments.last() as AlertDialogFragment
        }
        val dlg = build("Later", false)
        val v = dlg.requireView()
        assertEquals(listOf("Exit", "Leave the app?", "Yes", "No", "Later"),
            listOf(R.id.title, R.id.message, R.id.button1, R.id.button2, R.id.button3).map { text(v, it) })
        listOf(R.id.button1, R.id.button2, R.id.button3).forEach { v.requireViewById<View>(it).performClick() }
        // Buttons 1 to 3 pass indexes 0, 1 and 2, and the first callback receives the Dialog
        // itself.
        assertEquals(listOf("Yes 0 true", "No 1", "Later 2"), got)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dlg.requireDialog().window!!.attributes.width)
        // Built with cancelable false, so back leaves the dialog showing.
        dlg.requireDialog().onBackPressed()
        assertTrue(dlg.requireDialog().isShowing)
        dlg.dismiss()

        val dlg2 = build("", true)
        // An empty third label hides that button as GONE.
        assertEquals(View.GONE, dlg2.requireView().requireViewById<View>(R.id.button3).visibility)
        dlg2.requireDialog().onBackPressed()
        // Built with cancelable true, so back dismisses the dialog and its fragment leaves the
        // manager.
        waitUntil { act.supportFragmentManager.fragments.isEmpty() }

        // A fragment made without the Builder has no FragmentManager, so show throws with this
        // message.
        val e = assertThrows(IllegalStateException::class.java) { AlertDialogFragment().show() }
        assertEquals("No FragmentManager Provided", e.message)
    }

    /**
     * Waits until the second row is bound, since both menus here have two rows, then returns the
     * menu's list.
     */
    private fun rows(menu: ContextMenuDialogFragment): RecyclerView {
        waitUntil { menu.view?.findViewById<RecyclerView>(R.id.recycler_view)?.findViewHolderForAdapterPosition(1) != null }
        return menu.requireView().requireViewById(R.id.recycler_view)
    }

    @Test
    fun contextMenuOpensChildrenAndPassesLeavesToTheFirstDialog() {
        val got = mutableListOf<Menu>()
        val more = ContextMenuItem(Menu(1, "More"), listOf(Menu(2, "Info"), Menu(3, "Delete")))
        val top = ContextMenuDialogFragment().apply {
            title = "Options"
            setMenuItems(listOf(more, ContextMenuItem(Menu(4, "Play"))))
            onMenuSelected = { got += it }
        }
        top.show(act.supportFragmentManager, null)
        val list = rows(top)
        assertEquals("Options", text(top.requireView(), R.id.title))
        // An item with children shows its arrow tinted with primary_text; a leaf keeps the arrow
        // INVISIBLE, so it still takes up its space.
        val arrows = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView.requireViewById<View>(R.id.img_arrow) }
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), arrows.map { it.visibility })
        assertEquals(ContextCompat.getColor(act, R.color.primary_text), ImageViewCompat.getImageTintList(arrows[0] as android.widget.ImageView)!!.defaultColor)

        // Clicking More opens a child ContextMenuDialogFragment in top's childFragmentManager,
        // titled with the parent's title and listing its children.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { top.childFragmentManager.fragments.isNotEmpty() }
        val nested = top.childFragmentManager.fragments.single() as ContextMenuDialogFragment
        val sub = rows(nested)
        assertEquals("More", text(nested.requireView(), R.id.title))
        assertEquals(listOf("Info", "Delete"), (0..1).map { text(sub.findViewHolderForAdapterPosition(it)!!.itemView, R.id.title) })
        // Opening a submenu selects nothing.
        assertTrue(got.isEmpty())
        // Delete in the nested menu and Play in the top menu both reach top's onMenuSelected, in
        // click order.
        sub.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(listOf(3 to "Delete", 4 to "Play"), got.map { it.id to it.title })
    }
}
