/*
 * Shows the shareable tunnels as a read-only list and lets the user pick one and connect to it
 * through a login dialog. The connect button starts hidden and appears when the application's
 * current tunnel uid matches a tunnel manager entry, or once a row is selected. If a handshake has
 * been recorded, the current tunnel is preselected. When the dialog's callback returns a
 * connection, the chosen uid goes into the fragment's arguments as "tun_id". The connection is
 * then bound to the hosting MainActivity, and the app moves to the Winbox screen with those
 * arguments.
 */
package com.garlevan.android.freevpn.tunnels

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.databinding.FragmentUserAcceptInviteBinding
import com.garlevan.android.freevpn.dialogs.LoginDialog
import com.garlevan.android.freevpn.tunnels.adapters.OldUserTunnelAdapter
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.utils.VpnConnectionHelper

class UserAcceptInviteFragment : androidx.fragment.app.Fragment() {
    private lateinit var binding: FragmentUserAcceptInviteBinding
    private lateinit var adapter: OldUserTunnelAdapter
    /**
     * Set by the adapter's onSelect. While it is null, the connect button's click does nothing.
     */
    var selectedTunnel: TunnelConfig? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
    binding = FragmentUserAcceptInviteBinding.inflate(inflater, container, false)

            // All setup, listeners included, runs only when the host is a MainActivity. Otherwise
            // the view is returned with no adapter and no click handlers.
            val activity = this.activity as? MainActivity
            activity?.run {
                binding.buttonConnect.apply {
                    isEnabled = false
                    visibility = View.GONE
                    // Show the connect button only if the current tunnel is among the known tunnels
                    for (entry in VPNApplication.tunnelManager.tunnels) {
                        if (entry.value.uid == VPNApplication.tunnel.uid) {
                            isEnabled = true
                            visibility = View.VISIBLE
                            break
                        }
                    }
                }
                adapter = OldUserTunnelAdapter(this).apply {
                    setReadOnly(true)
                    // Only tunnels whose isShareable is true are offered.
                    filter = {
                        it.isShareable
                    }
                    onSelect = {
                        selectedTunnel = it
                        binding.buttonConnect.apply {
                            isEnabled = true
                            visibility = View.VISIBLE
                        }
                        runOnUiThread {
                            // Redraws every row so the new selection shows in the list.
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
                // The current tunnel is preselected only when a handshake time greater than zero
                // is recorded.
                if (VPNApplication.lastHandshake > 0) {
                    adapter.select(VPNApplication.tunnel.uid)
                }
                binding.recyclerView.layoutManager =
                    LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                binding.recyclerView.adapter = adapter
                binding.buttonCancel.setOnClickListener {
                    // Cancel aborts a connection that is still in progress. Otherwise it just
                    // leaves this screen.
                    if (VpnConnectionHelper.instance?.isConnecting() == true) {
                        cancelConnection()
                    } else {
                        findNavController().navigateUp()
                    }
                }
                binding.buttonConnect.setOnClickListener {
                    selectedTunnel?.run {
                        LoginDialog.create(requireContext(), this) { conn ->
                            this@UserAcceptInviteFragment.arguments = this@UserAcceptInviteFragment.arguments ?: Bundle()
                            this@UserAcceptInviteFragment.arguments?.putLong(
                                "tun_id",
                                this@UserAcceptInviteFragment
                                    .selectedTunnel?.uid ?: (-1L)
                            )
                            (this@UserAcceptInviteFragment.activity as? MainActivity)?.run {
                                bindConnection(conn)
                            }
                            // Navigation is posted to the UI thread, so it works whichever thread
                            // the dialog callback runs on.
                            this@UserAcceptInviteFragment.activity?.runOnUiThread {
                                findNavController().navigate(
                                    R.id.action_global_to_WinboxFragment,
                                    this@UserAcceptInviteFragment.arguments
                                )
                            }
                        }.show()
                    }
                }
            }

    return binding.root
}
    /**
     * Besides cancelling, re-enables the list and the connect button and restores the button's
     * connect label.
     */
    private fun cancelConnection() {
        VpnConnectionHelper.instance?.cancel()
        adapter.setEnabled(true)
        binding.buttonConnect.isEnabled = true
        binding.buttonConnect.setText(R.string.connect)
    }
}
