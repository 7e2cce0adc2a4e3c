/*
 * Shows the user's top-level tunnels in a RecyclerView and wires up the controls around it: a join
 * popup menu, a hint popup on the empty-list icon, a scroll-to-top button, and navigation to
 * settings, creation and editing. UserTunnelAdapter owns the rows and reports taps through
 * callbacks, which pass the work to MainActivity and VPNApplication.tunnelManager. While the
 * fragment is resumed, one shared Timer refreshes the selected row every second, and a broadcast
 * receiver redraws the list when tunnel state changes. onPause undoes both, and onDestroy stops
 * the timer. Flags.openVpnSheet carries the id of a tunnel to expand, with -1 meaning none.
 */
package com.garlevan.android.freevpn.tunnels

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.VPNApplication.Companion.Flags
import com.garlevan.android.freevpn.databinding.FragmentUserTunnelsBinding
import com.garlevan.android.freevpn.dialogs.ConfirmDialog
import com.garlevan.android.freevpn.tunnels.adapters.UserTunnelAdapter
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.tunnels.model.TunnelManager
import com.garlevan.android.freevpn.utils.extensions.fadeIn
import com.garlevan.android.freevpn.utils.extensions.fadeOut
import com.garlevan.android.freevpn.utils.extensions.setVisible
import com.garlevan.android.freevpn.views.BthPopupMenu
import com.garlevan.android.freevpn.views.BthPopupMenuAdapter
import com.garlevan.android.freevpn.views.BthPopupMenuItem
import com.wireguard.android.backend.Tunnel
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class UserTunnelsFragment : Fragment() {

    /**
     * Values handed to adapter.setButtonState; connectTunnel sets only OFF and ANIM.
     */
    enum class ButtonState {
        NONE,
        OFF,
        ANIM,
        ON,
        PAUSED
    }

    /**
     * The activity may already be detached when a broadcast arrives, so the null check skips the
     * redraw. notifyDataSetChanged is posted to the UI thread because adapter changes must happen
     * there.
     */
    private val receiver = object : BroadcastReceiver()  {
        override fun onReceive(context: Context, intent: Intent) {
            val activity = activity
            if (activity != null)
                activity.runOnUiThread {
                    adapter.notifyDataSetChanged()
                }
        }
    }

    /**
     * Assigned in onCreateView before initAdapter runs, which reads it immediately.
     */
    internal lateinit var binding: FragmentUserTunnelsBinding
    internal lateinit var adapter: UserTunnelAdapter

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        binding = FragmentUserTunnelsBinding.inflate(inflater, container, false)

        // Must follow the inflate above, since initAdapter configures views through binding.
        initAdapter()
        binding.tunnelCreate.setOnClickListener { addTunnel() }
        // Menu ids are local Long constants that onSelected compares against item.id to choose a
        // branch.
        binding.tunnelJoin.setOnClickListener { view ->
            val idRequestUrl = 1L
            val idScanQr = 2L
            val idImport = 3L
            val items = ArrayList<BthPopupMenuItem>()
            items.add(
                BthPopupMenuItem(idRequestUrl, R.drawable.icon_link_outline, getString(R.string.invite_tunnel), R.color.white)
            )
            items.add(
                BthPopupMenuItem(idScanQr, R.drawable.icon_qr_code_outline, getString(R.string.scan_qr_join), R.color.white)
            )

            val popupWindow = BthPopupMenu(requireContext(), items)
            popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Converts 200 dp to pixels, so at density 2.0 the popup is 400 px wide.
            popupWindow.width = (200 * resources.displayMetrics.density).toInt()
            popupWindow.isOutsideTouchable = true
            popupWindow.isFocusable = true
            popupWindow.setSelectedListener(object : BthPopupMenuAdapter.SelectedListener {
                override fun onSelected(position: Int, item: BthPopupMenuItem) {
                    if (item.id == idRequestUrl) {
                        val act = activity
                        if (act is MainActivity) act.inviteTunnel()

                        activity?.runOnUiThread {
                            adapter.notifyDataSetChanged()
                            val act = activity as? MainActivity ?: return@runOnUiThread
                            val lastId = act.lastId
                            val position = adapter.getPositionById(lastId)
                            // Targets three rows past the new tunnel, so rows below it also come
                            // into view; for example, position 5 scrolls toward 8.
                            binding.recyclerView.smoothScrollToPosition(position+3)
                        }
                    }
                    else if (item.id == idScanQr) {
                        val act = activity
                        if (act != null) {
                            // Without camera permission, this requests it and returns before
                            // navigating, and the return also skips popupWindow.dismiss() at the
                            // end of onSelected.
                            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                act.requestPermissions(arrayOf(Manifest.permission.CAMERA), MainActivity.PERMISSIONS_REQUEST_CAMERA)
                                return
                            }
                            val controller = findNavController()
                            act.runOnUiThread {
                                // Forwards this fragment's own arguments bundle to the scanner
                                // destination.
                                controller.navigate(R.id.action_TunnelsFragment_to_QrScannerFragment, arguments)
                            }
                        }
                    } else if (item.id == idImport) {
                        val cd = ConfirmDialog.create(
                            requireContext(),
                            getString(R.string.import_tunnel),
                            null,
                            Pair("Config", "")
                        )
                        cd.setMultiline(10)
                        cd.setRightButton(
                            getString(R.string.cancel),
                            {
                                true
                            },
                            ConfirmDialog.ButtonStyle.GREEN_OUTLINE
                        )
                        cd.setLeftButton(
                            getString(R.string.import_confirm),
                            { cd ->
                                val act = activity as? MainActivity
                                if (act != null) {
                                    val text = cd.text
                                    // A non-blank parser error takes priority and is shown in the
                                    // dialog; a null config without an error gets a generic
                                    // message instead.
                                    val (config, error) = TunnelConfig.Parser.parseConfig(text)
                                    if (error.isNotBlank()) {
                                        cd.setError(error)
                                    } else if (config == null) {
                                        cd.setError("Import failed")
                                    } else {
                                        // addTunnel runs off the main thread. Its returned id goes
                                        // into Flags.openVpnSheet so expandVpnSheet opens that
                                        // tunnel, and the view updates are posted back to the UI
                                        // thread.
                                        Thread {
                                            val tunnelId = act.addTunnel(config, false)
                                            Flags.openVpnSheet = tunnelId
                                            cd.dismiss()
                                            act.runOnUiThread {
                                                binding.bthIcon.setVisible(adapter.itemCount == 0)
                                                expandVpnSheet()
                                            }
                                        }.start()
                                    }
                                }
                                true
                            },
                            ConfirmDialog.ButtonStyle.GREEN
                        )

                        cd.setVertical()
                        cd.show()
                    }
                    popupWindow.dismiss()
                }
            })

            popupWindow.show(requireContext(), view, BthPopupMenu.Position.TOP)
        }
        binding.settings.setOnClickListener { openSettings() }

        return binding.root
    }

    /**
     * A single Timer thread runs both popupFadeTask and statsTask; after onDestroy cancels it, it
     * cannot schedule anything again.
     */
    private val timer = Timer()
    private var popupFadeTask: TimerTask? = null
    private var statsTask: TimerTask? = null

    private fun initAdapter() {
        // Both this constructor call and the callbacks below cast the host to MainActivity, so the
        // fragment requires that activity.
        adapter = UserTunnelAdapter(activity as MainActivity)
        adapter.onSelect = { tc ->

        }
        adapter.onConnect = { tc ->
            val act = activity as MainActivity
            connectTunnel(act, tc)
            activity?.runOnUiThread {
                // A scroll by Int.MIN_VALUE moves upward as far as the list allows, which brings
                // the top rows into view.
                binding.recyclerView.smoothScrollBy(0, Int.MIN_VALUE)
            }
        }
        adapter.onSelectFailed = { tc, state ->

        }
        adapter.onEditClick = { tc ->
            val bundle = Bundle()
            bundle.putLong("tunnel_id", tc.uid)

            findNavController().navigate(R.id.action_TunnelsFragment_to_TunnelEditFragment, bundle)
        }

        binding.recyclerView.itemAnimator?.changeDuration = 0

        binding.scrollButton.setVisible(false)

        // The button should show only while a tunnel is UP and the first visible row is past
        // position 0. A fade starts only when that differs from the current visibility, so each
        // scroll event does not restart the animation.
        binding.recyclerView.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            val visible = VPNApplication.state == Tunnel.State.UP && (binding.recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0
            if (visible != (binding.scrollButton.visibility == View.VISIBLE)) {
                if (visible) {
                    binding.scrollButton.fadeIn(100L)
                } else {
                    binding.scrollButton.fadeOut(100L)
                }
            }
        }
        binding.scrollButton.setOnClickListener {
            binding.recyclerView.smoothScrollToPosition(0)
            binding.scrollButton.fadeOut(100)
        }
        // The row is removed through MainActivity, then the adapter is told about that single
        // position and the empty-list icon is re-evaluated.
        adapter.onRemoveClick = { tc, position ->
            val act = activity as MainActivity
            act.removeTunnel(tc)
            activity?.runOnUiThread {
                adapter.notifyItemRemoved(position)
                binding.bthIcon.setVisible(adapter.itemCount == 0)
            }
        }
        // Keeps only tunnels with no parent_id, so child tunnels are not listed; the empty check
        // on the next line runs after this filter.
        adapter.filter = { it.parent_id == null }
        binding.bthIcon.setVisible(adapter.itemCount == 0)
        binding.bthIcon.setOnClickListener {
            // A TimerTask cannot be scheduled twice, so each tap cancels the pending one and
            // builds a new task; this restarts the 5-second countdown before the hint fades.
            popupFadeTask?.cancel()
            popupFadeTask = object : TimerTask() {
                override fun run() {
                    // The task runs on the Timer thread, so the one-second fade and the final hide
                    // are posted to the UI thread.
                    activity?.runOnUiThread {
                        binding.popupLayout?.animate()?.alpha(0f)?.setDuration(1000)?.setInterpolator(AccelerateInterpolator())?.withEndAction {
                            binding.popupLayout.setVisible(false)
                        }?.start()
                    }
                }
            }

            binding.popupLayout.setVisible(true)
            binding.popupLayout.alpha = 1f
            timer.schedule(popupFadeTask, 5000L)
        }

        binding.popupLayout.setVisible(false)
        // Tapping the hint fades it at once and cancels the timed fade so it does not run a second
        // time.
        binding.popupLayout.setOnClickListener {
            popupFadeTask?.cancel()
            activity?.runOnUiThread {
                binding.popupLayout?.animate()?.alpha(0f)?.setDuration(1000)?.setInterpolator(AccelerateInterpolator())?.withEndAction {
                    binding.popupLayout.setVisible(false)
                }?.start()
            }
        }

        // Set the adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.itemAnimator = null


    }

    private fun openSettings() {
        findNavController().navigate(R.id.action_TunnelsFragment_to_SettingsFragment)
    }

    private fun connectTunnel(act: MainActivity, tc: TunnelConfig) {
        // The quickConnect callback maps connection states onto the row button. INTENT_PREPARE
        // asks the activity to prepare the VPN, and any other state is ignored.
        VPNApplication.tunnelManager.quickConnect(tc.uid) { state ->
            when (state) {
                TunnelManager.ConnectState.DISCONNECTED -> {
                    adapter.setButtonState(ButtonState.OFF)
                }
                TunnelManager.ConnectState.INTENT_PREPARE -> {
                    act.prepareVpn()
                }
                TunnelManager.ConnectState.CONNECTING -> {
                    adapter.setButtonState(ButtonState.ANIM)
                }
                else -> {}
            }
        }
        // Forces an immediate refresh of the selected row rather than waiting for the next
        // once-per-second tick.
        adapter.updateSelected(force = true)
    }

    override fun onResume() {
        // Restores the selection from VPNApplication.lastTunnelId each time the fragment returns
        // to the foreground.
        adapter.selectTunnel(VPNApplication.lastTunnelId)
        statsTask?.cancel()
        statsTask = object : TimerTask() {
            override fun run() {
                adapter.updateSelected()
            }
        }
        // First refresh after 25 ms, then every 1000 ms, with updateSelected running on the Timer
        // thread.
        timer.scheduleAtFixedRate(statsTask, 25L, 1000L)
        // Handles an expansion request left in Flags while the fragment was not resumed.
        if (Flags.openVpnSheet != -1L) {
            expandVpnSheet()
        }
        val filter = IntentFilter(VPNApplication.BROADCAST_TUNNEL_STATE_CHANGED);
        // On Android 13 and later, registerReceiver takes an explicit export flag; this
        // registration passes RECEIVER_EXPORTED.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            requireActivity().registerReceiver(receiver, filter);
        }
        super.onResume()
    }

    /**
     * Expands the row whose id is in Flags.openVpnSheet and redraws it. After 500 ms it scrolls to
     * expandedPosition plus the number of fully visible rows minus one. For example, with fully
     * visible rows 2 to 6 the count is 4, so expanded row 3 scrolls toward position 7. Resetting
     * the flag to -1 stops the next onResume from expanding it again.
     */
    fun expandVpnSheet() {
        val tunnelId = Flags.openVpnSheet
        adapter.expandTunnel(tunnelId)
        val expandedPosition = adapter.getExpandedPosition()
        activity?.runOnUiThread {
            adapter.notifyItemChanged(expandedPosition)
            binding.recyclerView.postDelayed({
                val pos = (binding.recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                val count = (binding.recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition() - pos
                binding.recyclerView.smoothScrollToPosition(expandedPosition+count)
            }, 500L)
        }
        Flags.openVpnSheet = -1L
    }

    private fun addTunnel() {
        // Navigates by action id to the destination used for creating a tunnel.
        findNavController().navigate(R.id.action_FirstFragment_to_SecondFragment)
    }

    override fun onPause() {
        // onResume schedules the refresh and registers the receiver again.
        statsTask?.cancel()
        // Pairs with the registration in onResume; each pause must match exactly one earlier
        // registration.
        requireActivity().unregisterReceiver(receiver)
        super.onPause()
    }

    override fun onDestroy() {
        // Cancelling the timer drops any scheduled popup or stats task and ends its thread.
        timer.cancel()
        super.onDestroy()
    }
}
