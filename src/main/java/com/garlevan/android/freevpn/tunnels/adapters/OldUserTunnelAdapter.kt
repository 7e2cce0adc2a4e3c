/*
 * Shows the tunnel configs held by VPNApplication.tunnelManager as a RecyclerView list, keeping
 * those that pass an optional filter, in reverse map order. Each row's clicks are checked against
 * the enabled flag, the row's share state, the read-only mode and the VPN state, and then reported
 * through the callback properties for the host to act on. The filtered list is rebuilt from the
 * manager on every count and bind, so positions match only while the tunnel map stays unchanged
 * between those calls. A row whose uid equals balloonId blinks its background once and reports its
 * screen bounds.
 */
package com.garlevan.android.freevpn.tunnels.adapters

import android.annotation.SuppressLint
import android.graphics.drawable.TransitionDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.wireguard.android.backend.Tunnel

import java.util.Timer
import java.util.TimerTask

class OldUserTunnelAdapter(private val activityContext: MainActivity) : RecyclerView.Adapter<OldUserTunnelAdapter.ViewHolder>() {

    /**
     * Predicate applied to each config when building the list; null keeps every tunnel.
     */
    var filter: ((config: TunnelConfig) -> Boolean)? = null;
    private var readOnly = false
    private var enabled = true
    /**
     * Position of the selected row in the filtered list, or -1 when none is selected.
     */
    private var selected = -1
    var onSelect: ((TunnelConfig) -> Unit) = {}
    var onSelectFailed: ((TunnelConfig, String) -> Unit) = { _, _ -> }
    var onEditClick: ((TunnelConfig) -> Unit) = {}
    var onRemoveClick: ((TunnelConfig, Int) -> Unit) = { _, _ -> }
    private var balloonId: Long = -1L
    /**
     * Receives the hinted row's screen x, screen y, width and height, in that order.
     */
    var onBalloonResult: ((Int, Int, Int, Int) -> Unit) = { _, _, _, _ -> }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_user_tunnel, parent, false)
        return ViewHolder(v)
    }

    @SuppressLint("ClickableViewAccessibility", "DefaultLocale")
    override fun onBindViewHolder(@NonNull holder: ViewHolder, position: Int) {
        // Indexes a freshly built filtered list, so this position is only valid if the tunnel map
        // has not changed since getItemCount.
        val data: TunnelConfig = getFilteredTunnelConfigs()[position]
        // The click listener below captures this value from bind time, so a row keeps this value
        // until it is bound again.
        val selectedItem: Boolean = position == selected
        holder.setData(data, readOnly, selectedItem)
        if (data.uid == balloonId) {
            balloonId = -1 // try only once
            holder.background.setBackgroundResource(R.drawable.tunnel_background_hint_transition)
            val transition: TransitionDrawable = holder.background.background as TransitionDrawable
            val t: Timer = Timer()
            // With loops starting at 4, ticks at 0, 1, 2 and 3 seconds see 4, 3, 2 and 1, giving
            // start, reverse, start, reverse; the tick at 4 seconds sees 0 and cancels the timer.
            t.scheduleAtFixedRate(object : TimerTask() {
                private var loops: Int = 4
                override fun run() {
                    if (loops > 0) {
                        // The drawable is changed on the UI thread, not the Timer thread.
                        val start = loops % 2 == 0
                        activityContext.runOnUiThread {
                            if (start) {
                                transition.startTransition(1000);
                            } else {
                                transition.reverseTransition(1000);
                            }
                        }
                    } else {
                        cancel()
                    }
                    loops--
                }
            }, 0, 1000);
            // Posted so the location and size are read after layout, when width and height are no
            // longer zero.
            holder.background.post {
                val xy: IntArray = intArrayOf(0, 0)
                holder.background.getLocationOnScreen(xy)
                onBalloonResult.invoke(xy[0], xy[1], holder.background.width, holder.background.height)
            }
        }
        holder.background.setOnClickListener {
            if (!enabled) return@setOnClickListener
            if (selectedItem) return@setOnClickListener
            // Pending or denied invitations cannot be selected, whatever the mode.
            if (data.shared == TunnelConfig.SHARED_PENDING || data.shared == TunnelConfig.SHARED_DENIED) { // invited
                val s = activityContext.getString(R.string.error_tunnel_cant_change_pending)
                onSelectFailed.invoke(data, s)
                return@setOnClickListener
            }
            if (readOnly) {
                // In read-only mode the adapter records the selection itself before notifying.
                selected = holder.getAdapterPosition()
                onSelect.invoke(data)
            } else {
                // Outside read-only mode a switch is refused while the tunnel is up; the callback
                // and a toast both report it, and the selected field is left as it was.
                if (VPNApplication.state == Tunnel.State.UP) {
                    val s = activityContext.getString(R.string.error_tunnel_cant_change_while_connected)
                    onSelectFailed.invoke(data, s)
                    activityContext?.runOnUiThread {
                        Toast.makeText(activityContext, R.string.error_tunnel_cant_change_while_connected, Toast.LENGTH_SHORT).show()
                    }
                } else
                    onSelect.invoke(data)
            }
        }
        // Read-only rows hide the edit button and show padding after the share count instead;
        // editable rows open the editor by long press or by the right button.
        if (readOnly) {
            holder.rightButton.visibility = View.GONE
            holder.shareCountRightPadding.visibility = View.VISIBLE
        } else {
            holder.background.setOnLongClickListener {
                onEditClick.invoke(data)
                true
            }
            holder.rightButton.setOnClickListener {
                onEditClick.invoke(data)
            }
        }
    }

    override fun getItemCount(): Int {
        return getFilteredTunnelConfigs().size
    }

    fun setReadOnly(ro: Boolean) {
        readOnly = ro
    }

    fun setEnabled(en: Boolean) {
        enabled = en
    }

    fun select(uid: Long) {
        // indexOfFirst gives -1 for an unknown uid, which clears the selection and skips onSelect.
        selected = getFilteredTunnelConfigs().indexOfFirst { config -> config.uid == uid }
        if (selected != -1) {
            onSelect.invoke(getFilteredTunnelConfigs()[selected])
        }
    }

    /**
     * Walks the manager's map in its iteration order and keeps matching entries, then reverses
     * them, so with entries A, B, C the list shows C, B, A. It throws if tunnelManager is null.
     */
    private fun getFilteredTunnelConfigs() : List<TunnelConfig> {
        var curr : LinkedHashMap<Long, TunnelConfig> = LinkedHashMap()
        VPNApplication.tunnelManager!!.tunnels.forEach { key, config ->
            val f = filter
            var need = true
            if (f != null) {
                need = f.invoke(config)
            }
            if (need)
                curr[key] = config
        }
        val result = curr.values.toMutableList()
        result.reverse()
        return result
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val background: LinearLayout = view.findViewById(R.id.background)
        val checkBox: ImageView = view.findViewById(R.id.checkbox)
        val titleText: TextView = view.findViewById(R.id.titleText)
        val subtitleText: TextView = view.findViewById(R.id.subtitleText)
        val rightButton: ImageView = view.findViewById(R.id.rightButton)
        val shareCountLayout: LinearLayout = view.findViewById(R.id.shareCountLayout)
        val shareCountText: TextView = view.findViewById(R.id.shareCountText)
        val shareCountRightPadding: View = view.findViewById(R.id.shareCountRightPadding)

        @SuppressLint("SetTextI18n")
        fun setData(data: TunnelConfig, readOnly: Boolean, selectedItem: Boolean) {

            // Fills one row from a config; the subtitle appears only for shared tunnels and states
            // whether the invite is pending, when access expires, or that it has expired.
            titleText.text = data.name
            if (data.isShared) {
                when(data.shared) {
                    TunnelConfig.SHARED_PENDING -> {
                        subtitleText.setText(R.string.invite_pending)
                    }
                    TunnelConfig.SHARED_ACCEPTED -> {
                        // The text passed to getExpireStr is the label it can use when there is no
                        // expiry date.
                        subtitleText.text = subtitleText.context.getString(R.string.will_expire_on, data.getExpireStr(subtitleText.context.getString(R.string.never)));
                    }
                    TunnelConfig.SHARED_EXPIRED -> {
                        subtitleText.setText(R.string.expired)
                    }
                }
                subtitleText.visibility = View.VISIBLE
            } else {
                subtitleText.visibility = View.GONE
            }
            // Only children that are not expired are counted, so three children with one expired
            // shows "2".
            val children = data.children
                    .filter { c -> !c.isExpired }
            // The count is shown only when the tunnel is shareable and at least one child is still
            // valid.
            if (data.isShareable && children.isNotEmpty()) {
                shareCountLayout.visibility = View.VISIBLE
                shareCountText.text = children.size.toString()
            } else {
                shareCountLayout.visibility = View.GONE
            }
            if (selectedItem) {
                // A selected tunnel that is a share gets the yellow check and background; other
                // selected tunnels get the default selected style.
                if (data.isShare) {
                    checkBox.setImageResource(R.drawable.mt_check_circle_checked_yellow_20);
                    background.setBackgroundResource(R.drawable.tunnel_background_round_ripple_selected_yellow)
                    titleText.setTextColor(ContextCompat.getColor(titleText.context, R.color.white));
                } else {
                    checkBox.setImageResource(R.drawable.mt_check_circle_checked_20);
                    background.setBackgroundResource(R.drawable.tunnel_background_round_ripple_selected)
                    titleText.setTextColor(ContextCompat.getColor(titleText.context, R.color.white));
                }
            } else {
                checkBox.setImageResource(R.drawable.mt_check_circle_20);
                background.setBackgroundResource(R.drawable.tunnel_background_round_ripple)
                titleText.setTextColor(ContextCompat.getColor(titleText.context, R.color.text_dark));
            }
        }
    }
}
