/*
 * Shows what the active tunnel shares, in two tabs: tunnels and file shares. onCreateView fills
 * the adapter and click-listener fields, but only when the host is a MainActivity and
 * VPNApplication.activeTunnel is non-null. showTunnels and showFiles then swap the list adapter
 * and the add button's listener between those fields as tabs change. A "getFileAccessDir" fragment
 * result brings the flow back from the files screen and opens a share dialog. onDestroyView stops
 * whichever adapters support stopping.
 */
package com.garlevan.android.freevpn.tunnels

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.api.connection.isNewBth
import com.garlevan.android.freevpn.api.connection.supportsFileShares
import com.garlevan.android.freevpn.databinding.FragmentWinboxSharesBinding
import com.garlevan.android.freevpn.dialogs.FileShareDialog
import com.garlevan.android.freevpn.tunnels.adapters.BaseFile
import com.garlevan.android.freevpn.tunnels.adapters.BaseFileType
import com.garlevan.android.freevpn.tunnels.adapters.SharedFileAdapter
import com.garlevan.android.freevpn.tunnels.adapters.SharedTunnelAdapter
import com.garlevan.android.freevpn.tunnels.adapters.SharedTunnelLegacyAdapter
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.utils.extensions.setVisible
import com.wireguard.crypto.KeyPair

/**
 * Fragment to share existing Tunnel or new one
 */

class WinboxSharesFragment : Fragment() {

    private var _binding: FragmentWinboxSharesBinding? = null
    /**
     * Holds either the new or the legacy tunnel adapter, so both must use
     * SharedTunnelAdapter.ViewHolder.
     */
    private var adapterTunnels: RecyclerView.Adapter<SharedTunnelAdapter.ViewHolder>? = null
    /**
     * Stays null when there is no tunnel or the connection lacks file shares; showFiles then does
     * nothing.
     */
    private var adapterFiles: RecyclerView.Adapter<SharedFileAdapter.ViewHolder>? = null
    /**
     * Both listeners stay null without a MainActivity and tunnel, so the add button then has no
     * listener.
     */
    private var onAddTunnelClick: View.OnClickListener? = null
    private var onAddFileShareClick: View.OnClickListener? = null

    /**
     * Throws if read before onCreateView has inflated _binding.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = FragmentWinboxSharesBinding.inflate(inflater, container,false)

        // Try to get active tunnel
        val tunnel: TunnelConfig? = VPNApplication.activeTunnel
        // The tunnel name wins. Otherwise the login_address argument is used, defaulting when the
        // key is absent. With no arguments at all, ipText is null.
        val ipText = tunnel?.name
                     ?: arguments?.getString("login_address", "unknown address")

        binding.subtitleText.text = ipText

        val tabTunnels = binding.tabsLayout.newTab()
        val tabFiles = binding.tabsLayout.newTab()

        binding.tabsLayout.addTab(tabTunnels)
        binding.tabsLayout.addTab(tabFiles)

        tabTunnels.setText(R.string.tunnels_tab_title)
        tabFiles.setText(R.string.file_shares_tab_title)

        binding.tabsLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Tabs are compared by instance: tabFiles shows files and any other tab shows
                // tunnels.
                if(tab == tabFiles)
                    showFiles()
                else
                    showTunnels()
            }
        })

        val act = activity as? MainActivity

        if(act != null) {
            // Without a tunnel name, prefer the connection identity
            if (tunnel?.name == null) {
                // Only the missing-name case is overridden; a null identity falls back to ipText.
                binding.subtitleText.text = act.connection?.identity ?: ipText
            }

            val tun = VPNApplication.activeTunnel

            if(tun != null) {

                binding.buttonDisconnect.setOnClickListener {
                    val controller = findNavController()

                    // Unbind and navigate on the UI thread
                    act.runOnUiThread {
                        act.bindConnection(null)
                        // Navigate two levels up
                        controller.navigateUp()
                        // Two navigateUp calls leave both this screen and the one beneath it.
                        controller.navigateUp()
                    }
                }

                // Older connections use the legacy tunnel adapter and hide the tabs
                adapterTunnels = if (act.connection?.isNewBth == true) {
                    SharedTunnelAdapter(act, tun)
                }
                else {
                    // Hiding the tabs in either branch leaves the tunnel list as the only
                    // reachable view.
                    binding.tabsLayout.setVisible(false)
                    SharedTunnelLegacyAdapter(act, tun)
                }

                adapterFiles = if (act.connection?.supportsFileShares() == true) {
                    SharedFileAdapter(act, tun)
                }
                else {
                    binding.tabsLayout.setVisible(false)
                    null
                }

                // Get recyclerview(list)
                binding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                // Set Adapter
                binding.recyclerView.adapter = adapterTunnels

                // The prompt appears only when the caller flags a changed login.
                if(arguments?.getBoolean("login_changed", false) == true) {

                    // Ask whether to update the saved login of the tunnel
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.update_saved_login)
                        .setPositiveButton(R.string.yes) { _, _ ->
                            tun.loginUser = arguments?.getString("login_usr")
                            // Either field becomes null if its argument key is missing.
                            tun.loginPassword = arguments?.getString("login_pwd")

                            // addTunnel runs on a background thread, off the UI thread.
                            Thread{
                                act.addTunnel(tun)
                            }.start()
                        }
                        .setNegativeButton(R.string.no, null)
                        .show()

                    // Clearing the flag keeps the prompt from reappearing when the view is
                    // recreated with the same arguments.
                    arguments?.remove("login_changed")
                }

                // Invoked by button click
                // Creates a new WG keypair and redirects to plugin fragment with keypair as bundle
                onAddTunnelClick = View.OnClickListener {
                    //Put generated keypair
                    val bundle = Bundle()
                    // Each click makes a new key pair, and only its Base64 forms are passed on.
                    val kp = KeyPair()
                    bundle.putString("privkey", kp.privateKey.toBase64())
                    bundle.putString("pubkey", kp.publicKey.toBase64())
                    bundle.putBoolean("keep_alive", true)
                    bundle.putBoolean("no_share", true)

                    findNavController().navigate(R.id.action_WinboxSharesFragment_to_WinboxFragment, bundle)
                }

                onAddFileShareClick = View.OnClickListener {
                    val bundle = Bundle()
                    // An empty dirPath is what the result handler later turns into "/" if it comes
                    // back unchanged.
                    bundle.putString("dirPath", "")
                    bundle.putBoolean("files", true)

                    // Navigate on the UI thread
                    act.runOnUiThread {
                        act.navigate(
                            R.id.action_WinboxSharesFragment_to_WinboxFilesFragment,
                            bundle
                        )
                    }
                }

                // Selecting the files tab fires onTabSelected, and so showFiles, unless that tab
                // is already selected. The path comes from filePath, then dirPath, then "/". For
                // example, a result with dirPath "" and no filePath yields "", which becomes "/".
                setFragmentResultListener("getFileAccessDir") { _, bundle ->
                    tabFiles.select()

                    var path = bundle.getString("filePath", bundle.getString("dirPath", "/"))

                    if(path.isBlank())
                        path = "/"

                    // Init BF with empty values and invalid ID
                    val baseFile = BaseFile(-1, path, 0, BaseFileType.UNKNOWN, 0L)
                    // Mark the file as a new share
                    baseFile.extras["new"] = "yes"
                    // Show the dialog on the UI thread
                    activity?.runOnUiThread {
                        // The completion callback is empty, so nothing here reacts when the dialog
                        // finishes.
                        val dialog = FileShareDialog.create(act, tun, baseFile, -1, act.connection) {

                        }
                        dialog.show()
                    }
                }
            } // End not null tunnel
        } // End not null activity

        // The tunnel listener is set first, to match the tunnel list shown initially. It is null
        // when the tunnel branch was skipped.
        binding.buttonAdd.setOnClickListener(onAddTunnelClick)
        return binding.root

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapters poll the router until their view goes; a new view makes new adapters.
        (adapterTunnels as? SharedTunnelAdapter)?.stop()
        (adapterFiles as? SharedFileAdapter)?.stop()
    }

    internal fun showTunnels() {
        binding.tunnelIconHints.setVisible(true)
        // Restores the tunnel adapter even if it is null, which leaves the list empty.
        binding.recyclerView.adapter = adapterTunnels
        binding.buttonAdd.setOnClickListener(onAddTunnelClick)
    }

    internal fun showFiles() {
        // Without a file adapter the current tab's list and button stay as they were.
        if(adapterFiles != null) {
            binding.tunnelIconHints.setVisible(false)
            binding.recyclerView.adapter = adapterFiles
            binding.buttonAdd.setOnClickListener(onAddFileShareClick)
        }
    }
}
