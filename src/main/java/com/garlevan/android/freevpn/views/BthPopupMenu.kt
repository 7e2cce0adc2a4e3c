/*
 * Shows a list of menu items in a PopupWindow and places it above or below an anchor view. The
 * constructor inflates the layout, sets up the RecyclerView and creates the adapter. Because of
 * that, setSelectedListener only works after construction, as it forwards to that adapter. show
 * estimates the menu height from the item count and screen density, then picks a vertical offset.
 */
package com.garlevan.android.freevpn.views

import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.R
import kotlin.math.roundToInt

class BthPopupMenu(
    private val context: Context,
    private val menuItems: List<BthPopupMenuItem>
) : PopupWindow(context) {

    private var recyclerView: RecyclerView? = null
    private var dropdownAdapter: BthPopupMenuAdapter? = null

    init {
        // Setup view
        setupView(menuItems)
    }

    fun setSelectedListener(selectedListener: BthPopupMenuAdapter.SelectedListener?) {
        // The adapter is created in init, so this is never a no-op once the popup exists.
        dropdownAdapter?.setSelectedListener(selectedListener)
    }

    private fun setupView(menuItems: List<BthPopupMenuItem>) {
        setBackgroundDrawable(null)

        val view = LayoutInflater.from(context).inflate(R.layout.popup_menu_layout, null)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView?.addItemDecoration(SimpleDividerItemDecoration(context))

        dropdownAdapter = BthPopupMenuAdapter(menuItems)
        recyclerView?.adapter = dropdownAdapter

        // The content view is assigned only after the list is fully configured.
        contentView = view
    }

    fun show(ctx: Context, anchor: View, dir: Position = Position.ANY) {
        val rs: Resources = ctx.resources
        val dp: Float =
            rs.displayMetrics.density

        val anchorHeight = anchor.height
        val loc = IntArray(2)
        anchor.getLocationOnScreen(loc)
        // Estimated menu height is 48 dp per row plus 1 px, e.g. 3 items at density 2.0 give 289
        // px.
        val itemH = (48 * dp * menuItems.size + 1)
        // Screen height below the anchor's top edge.
        val h = rs.displayMetrics.heightPixels - loc[1] // remaining screen height
        // TOP always opens above. ANY opens above only when the space below is smaller than the
        // estimated menu height. BOTTOM always opens below.
        if (dir == Position.TOP || (dir == Position.ANY && h < itemH)) {
            // Shifting up by the menu height plus the anchor height moves the popup from under the
            // anchor to above it, e.g. 289 + 100 gives -389.
            showAsDropDown(anchor, 0, -(itemH + anchorHeight).roundToInt(), Gravity.CENTER)
        } else {
            // Overlaps the anchor by a fifth of its height, e.g. a 100 px anchor gives -20.
            showAsDropDown(anchor, 0, (anchorHeight * -0.2).roundToInt(), Gravity.CENTER)
        }
    }

    /*
        popup location
     */
    enum class Position {
        ANY,
        TOP,
        BOTTOM

    }
}
