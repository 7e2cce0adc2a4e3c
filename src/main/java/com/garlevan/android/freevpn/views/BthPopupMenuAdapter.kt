/*
 * Binds a fixed list of menu items into rows, each showing an icon, a title and an optional shared
 * tint color. All row clicks go to one listener, which can be swapped or cleared at any time. The
 * popup menu forwards its listener to this adapter. Clicks report the row's bound position
 * together with the item.
 */
package com.garlevan.android.freevpn.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.R

class BthPopupMenuAdapter(private val items: List<BthPopupMenuItem>) :
    RecyclerView.Adapter<BthPopupMenuAdapter.BthPopupMenuViewHolder>() {

    /**
     * While this is null, row clicks do nothing; the field is read at click time, so replacing it
     * affects rows already bound.
     */
    private var selectedListener: SelectedListener? = null

    /**
     * Set item selected listener.
     *
     * @param listener selected listener.
     */
    fun setSelectedListener(listener: SelectedListener?) {
        selectedListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BthPopupMenuViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.popup_menu_item, parent, false)
        return BthPopupMenuViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BthPopupMenuViewHolder, position: Int) {
        // The position comes from RecyclerView and stays within getItemCount, so it indexes the
        // list directly.
        val item = items[position]
        holder.apply {
            ivIcon.setImageResource(item.iconRes)
            tvTitle.text = item.title

            // When a tint is set, the icon drawable and the title text both take that color. When
            // it is null, neither is changed here.
            item.iconTintRes?.let { iconTintRes ->
                ivIcon.drawable.setTint(
                    ContextCompat.getColor(
                        ivIcon.context,
                        iconTintRes
                    )
                )
                tvTitle.setTextColor(ContextCompat.getColor(ivIcon.context, iconTintRes))
            }


            // Position and item are captured when the row is bound, while the listener is looked
            // up only when the row is clicked.
            itemView.setOnClickListener { view: View ->
                selectedListener?.onSelected(position, item)
            }
        }
    }

    override fun getItemCount(): Int {
        // The row count is the list size, fixed for the adapter's lifetime since the list is never
        // replaced.
        return items.size
    }

    /**
     * Bth popup menu view holder
     */
    class BthPopupMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder and reused each time the row is rebound.
         */
        var tvTitle: AppCompatTextView = itemView.findViewById(R.id.tvTitle)
        var ivIcon: AppCompatImageView = itemView.findViewById(R.id.ivIcon)
    }

    /**
     * Selected listener
     *
     */
    interface SelectedListener {
        /**
         * Item selected.
         *
         * @param position selection index
         */
        fun onSelected(position: Int, item: BthPopupMenuItem)
    }
}
