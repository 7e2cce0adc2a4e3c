/*
 * Shows an editor for one tunnel configuration picked by the "tunnel_id" argument. It loads the
 * tunnel's fields into the form and writes the edited name, DNS and allowed addresses back on
 * save. onCreateView resolves the tunnel through parseArgs, then wires the screen: a long press
 * that shows the exported configuration after device authentication, a share-management button
 * that connects through VpnConnectionHelper before opening the login screen, and save, delete and
 * cancel buttons. A separate dialog edits the tunnel's included or excluded app list and refreshes
 * the summary field. Saving and removing run on background threads, which use the MainActivity to
 * get back to the UI thread and navigate up.
 */
package com.garlevan.android.freevpn.tunnels

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.databinding.FragmentUserEditTunnelBinding
import com.garlevan.android.freevpn.dialogs.CancelableStatusDialog
import com.garlevan.android.freevpn.dialogs.ConfirmDialog
import com.garlevan.android.freevpn.tunnels.adapters.AppInfo
import com.garlevan.android.freevpn.tunnels.adapters.AppListAdapter
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.utils.VpnConnectionHelper
import com.garlevan.android.freevpn.utils.extensions.setVisible
import com.garlevan.android.freevpn.views.BthPopupMenu
import com.garlevan.android.freevpn.views.BthPopupMenuAdapter
import com.garlevan.android.freevpn.views.BthPopupMenuItem
import com.wireguard.android.backend.Tunnel
import java.util.ArrayList
import java.util.EnumMap

class UserTunnelEditFragment : Fragment() {

    /**
     * Set in onCreateView and read only through binding, so listeners and dialogs below assume the
     * view they belong to still exists.
     */
    private var _binding: FragmentUserEditTunnelBinding? = null
    /**
     * Assigned in onCreateView before any early return; callbacks use safe calls on it, so a null
     * controller turns navigation into a no-op.
     */
    var navController: NavController? = null

    /**
     * Non-null access to _binding; reading it before onCreateView has assigned _binding throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Filled by parseArgs; stays null when the arguments hold no known tunnel, and then
     * onCreateView leaves without wiring the tunnel's buttons.
     */
    private var tunnelConfig: TunnelConfig? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflating first lets every early return below still hand back a root view, even though
        // the screen then navigates away.
        _binding = FragmentUserEditTunnelBinding.inflate(inflater, container, false)
        // These defaults hold until later checks change them: the pending-invite branch shows
        // buttonShare, and the shareable check may hide buttonShares.
        binding.buttonShares.visibility = View.VISIBLE
        binding.buttonShare.visibility = View.GONE
        this.navController = findNavController()

        // parseArgs fails on a null bundle, a host that is not MainActivity, or an id that
        // VPNApplication.getTunnel does not resolve; each case shows the same toast and leaves.
        if (!parseArgs(this.arguments)) {
            Toast.makeText(activity, R.string.error_tunnel_not_selected, Toast.LENGTH_SHORT).show()
            navController?.navigateUp()
            return binding.root
        }

        // Tunnels with a non-null parent_id take the same exit, so everything below runs only for
        // tunnels without a parent.
        if (tunnelConfig?.parent_id != null) {
            Toast.makeText(activity, R.string.error_tunnel_not_selected, Toast.LENGTH_SHORT).show()
            navController?.navigateUp()
            return binding.root
        }

        // When null, the save, delete and share callbacks skip their addTunnel, removeTunnel and
        // runOnUiThread steps.
        var act: MainActivity? = null
        if (activity is MainActivity) {
            act = activity as MainActivity
        }

        tunnelConfig?.let {
            tunnel ->
            (binding.tunnelNameText.editText)?.setText(tunnel.name)
            (binding.dnsServerText.editText)?.setText(tunnel.ifaceDns)
            (binding.allowedIpsText.editText)?.setText(tunnel.peerAllowedAddress)
            binding.vpnAddr.text =  tunnel.peerEndpointAddress + ":" + tunnel.peerEndpointPort
            binding.vpnPeerKey.text =  tunnel.ifacePubKey
            // The full configuration is shown only after authentication. When authentication is
            // unavailable the listener returns false, so the long press is not consumed and
            // nothing is shown.
            binding.profileDetails.setOnLongClickListener {
                val biometricManager = BiometricManager.from(VPNApplication.get())
                // Accepts a strong biometric or the device PIN, pattern or password; any result
                // other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, ends the
                // long press here.
                when (biometricManager.canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)) {
                    BiometricManager.BIOMETRIC_SUCCESS -> {
                    }
                    else -> {
                        return@setOnLongClickListener false
                    }
                }

                // The allowed authenticators match the canAuthenticate check above. With
                // DEVICE_CREDENTIAL allowed, the builder rejects a negative button, so none is
                // set.
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Authenticate to show full configuration")
                    .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
                    .build()

                // Callbacks run on the main executor, so they can show toasts and dialogs
                // directly; the prompt is tied to this fragment.
                val biometricPrompt = BiometricPrompt(this,
                    ContextCompat.getMainExecutor(VPNApplication.get()),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            // Errors, including the user dismissing the prompt, are reported with
                            // the library's own message text.
                            Toast.makeText(VPNApplication.get(), errString.toString(), Toast.LENGTH_SHORT).show()
                        }

                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            // The same exported text feeds the dialog's text field, the clipboard
                            // copy and the QR code below.
                            val conf = tunnel.export()
                            val dialog = ConfirmDialog.create(
                                requireContext(),
                                getString(R.string.tunnel_configuration, tunnel.name),
                                null,
                                Pair("Config", conf)
                            )
                            dialog.setMultiline(10)
                            dialog.setRightButton(getString(R.string.close), {true}, ConfirmDialog.ButtonStyle.GREEN)
                            dialog.setMiddleButton(getString(R.string.copy_config), {
                                val clipboard: ClipboardManager? =
                                    ContextCompat.getSystemService(requireContext(), ClipboardManager::class.java)
                                // The clip is labelled with the tunnel's configuration title; if
                                // no ClipboardManager is returned, nothing is copied.
                                val clip: ClipData = ClipData.newPlainText(getString(R.string.tunnel_configuration, tunnel.name), conf)
                                clipboard?.setPrimaryClip(clip)
                                true
                            }, ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
                            dialog.setLeftButton(getString(R.string.show_qr), {
                                val hintMap: MutableMap<EncodeHintType, Any?> = EnumMap(EncodeHintType::class.java)
                                hintMap[EncodeHintType.MARGIN] = 1
                                val qrgEncoder = BarcodeEncoder()
                                // Renders the whole exported configuration as a 1000 by 1000 pixel
                                // QR bitmap.
                                val bitmap = qrgEncoder.encodeBitmap(conf, BarcodeFormat.QR_CODE, 1000, 1000)
                                val dlgLayout = layoutInflater.inflate(R.layout.dialog_qr, null)
                                // Margins apply only when the inflated layout already carries
                                // LinearLayout params; 24 dp at density 2.0 gives 48 px on each
                                // side.
                                val layoutParams = dlgLayout.layoutParams as? LinearLayout.LayoutParams
                                if (layoutParams != null) {
                                    val margin = (24 * resources.displayMetrics.density).toInt()
                                    layoutParams.marginStart = margin
                                    layoutParams.marginEnd = margin
                                }

                                val qr = dlgLayout.findViewById<ImageView>(R.id.imageView)
                                qr.setImageBitmap(bitmap)
                                // Transparent window background lets the inflated layout draw its
                                // own background; the layout's close button dismisses this dialog.
                                val dialog = AlertDialog.Builder(requireContext()).setView(dlgLayout).create()
                                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                                val closeBtn = dlgLayout.findViewById<Button>(R.id.button_close)
                                closeBtn.setOnClickListener {
                                    dialog.dismiss()
                                }
                                dialog.show()
                                true
                            }, ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
                            dialog.setVertical()
                            dialog.show()
                        }

                        // Called when an attempt is rejected, for example an unrecognised
                        // fingerprint; the prompt stays open for another try.
                        override fun onAuthenticationFailed() {
                            Toast.makeText(VPNApplication.get(), "Could not recognise the user", Toast.LENGTH_SHORT).show()
                        }
                    })

                biometricPrompt.authenticate(promptInfo)
                return@setOnLongClickListener true
            }
            // SHARED_PENDING switches to the invite layout. The title changes, the share button
            // requests access, and the pending-invite text replaces the endpoint address.
            if (tunnel.shared == TunnelConfig.SHARED_PENDING) {
                binding.titleText.setText(context?.getString(R.string.edit_tunnel_invite))
                binding.buttonShare.visibility = View.VISIBLE
                binding.buttonShare.setOnClickListener {
                    val context = binding.buttonShare.context
                    // Uses the button's own context, so the request does not depend on the
                    // fragment still being attached.
                    tunnel.requestAccess(context)
                }

                binding.vpnAddr.text =  context?.getString(R.string.invite_pending)
            }

            // Share management needs a tunnel without a parent that is shareable, and the app-wide
            // USE_SHARES flag; otherwise the else branch hides the button shown by default above.
            if (tunnel.parent_id == null && tunnel.isShareable && VPNApplication.USE_SHARES) {
                binding.buttonShares.visibility = View.VISIBLE
                binding.buttonShares.setOnClickListener {
                    // Cancelling the status dialog only asks the helper to cancel its connection
                    // attempt; the button state is left as it is.
                    val dialog = CancelableStatusDialog.create(requireContext(), getString(R.string.connecting_to, tunnel.name), getString(
                        R.string.be_patinet))
                    dialog.onCancel = {
                        VpnConnectionHelper.instance?.cancel()
                    }

                    dialog.show()
                    // The button is disabled while connecting and restored only in onFailure. On
                    // success the screen navigates away instead.
                    binding.buttonShares.isEnabled = false
                    binding.buttonShares.setText(R.string.connecting)
                    // Both callbacks switch to the UI thread through act before touching views, so
                    // they work whichever thread the helper calls them on.
                    VpnConnectionHelper.instance?.connect(tunnel,
                        onFailure = {
                            if (act != null) {
                                // On failure the dialog closes and the button regains its enabled
                                // state and original label, so the user can retry.
                                act.runOnUiThread {
                                    dialog.dismiss()
                                    Toast.makeText(act, R.string.vpn_connection_failed, Toast.LENGTH_SHORT ).show()
                                    binding.buttonShares.isEnabled = true
                                    binding.buttonShares.setText(R.string.btn_manage_shares)
                                }
                            }
                        },
                        onSuccess = {
                            val args = Bundle()
                            args.putString("login_usr", tunnel.loginUser)
                            args.putString("login_pwd", tunnel.loginPassword)
                            args.putLong("tun_id", tunnel.uid)
                            args.putBoolean("show_shares", true)
                            if (act != null) {
                                // The login screen receives the tunnel's login user, password, uid
                                // and the show_shares flag; the status dialog is dismissed before
                                // navigating.
                                act.runOnUiThread {
                                    dialog.dismiss()
                                    navController?.navigate(R.id.action_TunnelEditFragment_to_LoginFragment, args)
                                }
                            }

                        })
                }
            } else {
                binding.buttonShares.visibility = View.GONE
            }

            // Captured once when the view is built. Save and delete use this value, so a connect
            // or disconnect made later while the screen is open is not reflected.
            val isActiveTunnel = VPNApplication.activeTunnel?.uid == tunnel.uid &&
                VPNApplication.state == Tunnel.State.UP

            // Saving the tunnel that is up asks first. Confirming stores the edits, then
            // disconnects and reconnects by uid so the running tunnel picks up the new settings.
            binding.buttonSave.setOnClickListener { view ->
                if (isActiveTunnel) {
                    val dialog = ConfirmDialog.create(
                        requireContext(),
                        getString(R.string.edit_active_tunnel_confirm_title),
                        getString(R.string.edit_active_tunnel_confirm_message),
                        null
                    )
                    dialog.setLeftButton(getString(R.string.no), { true }, ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
                    dialog.setRightButton(getString(R.string.yes), {
                        onSaveClick(tunnel, act)
                        VPNApplication.tunnelManager.disconnect()
                        VPNApplication.tunnelManager.connect(tunnel.uid, true)
                        true
                    }, ConfirmDialog.ButtonStyle.GREEN)
                    dialog.show()
                } else {
                    onSaveClick(tunnel, act)
                }
            }

            binding.buttonDelete.setOnClickListener { view ->
                onDeleteClick(tunnel, act, isActiveTunnel)
            }

            binding.buttonCancel.setOnClickListener { view ->
                navController?.navigateUp()
            }
        }

        // Tapping the allowed-apps field opens the selection dialog rather than accepting typed
        // text.
        binding.allowedAppsText.editText?.setOnClickListener {
            openAppListDialog()
        }
        // Summary starts from the stored list; with no tunnelConfig both defaults apply, giving
        // size 0 and the "all apps" text.
        updateSelectedAppCount(
            tunnelConfig?.appList?.size ?: 0,
            tunnelConfig?.isExcludeApplist ?: false
        )

        return binding.root
    }

    /**
     * Dialog to select application to include or exclude from VPN tunnel.
     */
    private fun openAppListDialog() {
        // Without an attached activity, no dialog is shown.
        val act = activity ?: return

        val dlgLayout = act.layoutInflater.inflate(R.layout.dialog_apps_list, null)
        // Same margin handling as the QR dialog: applied only if the inflated root already has
        // LinearLayout params.
        val layoutParams = dlgLayout.layoutParams as? LinearLayout.LayoutParams
        if (layoutParams != null) {
            val margin = (24 * act.resources.displayMetrics.density).toInt()
            layoutParams.marginStart = margin
            layoutParams.marginEnd = margin
        }

        val cancel = dlgLayout.findViewById<Button>(R.id.button_cancel)
        val save = dlgLayout.findViewById<Button>(R.id.button_save)
        val loading = dlgLayout.findViewById<LinearLayout>(R.id.loadingLayout)
        val recycler = dlgLayout.findViewById<RecyclerView>(R.id.recyclerView)
        val tabsView = dlgLayout.findViewById<TabLayout>(R.id.tabsLayout)
        val moreImg = dlgLayout.findViewById<ImageView>(R.id.rightImage)

        // Which tab is selected decides whether the chosen apps are included or excluded; the
        // starting tab follows the tunnel's isExcludeApplist.
        val tabIncluded = tabsView.newTab()
        val tabExcluded = tabsView.newTab()
        tabsView.addTab(tabIncluded)
        tabsView.addTab(tabExcluded)
        tabIncluded.setText(R.string.app_list_included_apps)
        tabExcluded.setText(R.string.app_list_excluded_apps)
        if (tunnelConfig?.isExcludeApplist == true) {
            tabExcluded.select()
        } else {
            tabIncluded.select()
        }

        recycler.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The tunnel's stored packages are handed to the adapter as the starting selection; a
        // missing config gives an empty list.
        val appList = tunnelConfig?.appList ?: listOf()

        //on select event handler
        val onSelect: (apps: List<AppInfo>) -> Unit = {
            val selected = it.count { it.sel }
            act.runOnUiThread {
                if (selected > 0) {
                    if (tabIncluded.isSelected)
                        save.text = resources.getQuantityString(R.plurals.app_list_included_apps_btn, selected, selected)
                    else
                        save.text = resources.getQuantityString(R.plurals.app_list_excluded_apps_btn, selected, selected)
                } else {
                    save.text = getString(R.string.app_list_all_apps)
                }
            }
        }

        // The callback given here hides the loading layout, shows the list and the menu icon,
        // refreshes the adapter it receives and recomputes the Save label; both arguments are
        // asserted non-null.
        val adapter = AppListAdapter(act, appList) { list, a ->
            act.runOnUiThread {
                loading.setVisible(false)
                recycler.setVisible(true)
                moreImg.setVisible(true)
                a!!.notifyDataSetChanged()
                onSelect(list!!)
            }
        }

        recycler.setAdapter(adapter)
        // Every selection change in the list goes through the same label update.
        adapter.onSelect = { _, apps -> onSelect(apps) }

        // Switching tabs keeps the current selection and only changes the Save label wording
        // between included and excluded.
        tabsView.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                onSelect(adapter.apps)
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // Builds a popup, 200 dp wide, with two actions; ids 1 and 2 are matched below to select
        // or deselect every app.
        moreImg.setOnClickListener {
            val items = ArrayList<BthPopupMenuItem>()
            items.add(BthPopupMenuItem(1, R.drawable.baseline_select_all_24, getString(R.string.select_all), R.color.white))
            items.add(BthPopupMenuItem(2, R.drawable.baseline_deselect_24, getString(R.string.deselect_all), R.color.white))
            val menu = BthPopupMenu(act, items)
            menu.height = ViewGroup.LayoutParams.WRAP_CONTENT
            menu.width = (200 * act.resources.displayMetrics.density).toInt()
            menu.isOutsideTouchable = true
            menu.isFocusable = true

            menu.setSelectedListener(object: BthPopupMenuAdapter.SelectedListener {
                override fun onSelected(pos: Int, item: BthPopupMenuItem) {
                    var selected = false
                    // Ids are compared as Long values; any other id changes nothing, and the menu
                    // is still dismissed.
                    if (item?.id == 1L) {
                        adapter.selectAll()
                        selected = true
                    } else if (item?.id == 2L) {
                        adapter.selectNone()
                        selected = true
                    }
                    if (selected) {
                        act.runOnUiThread {
                            // After a bulk change, the whole list is redrawn and the Save label is
                            // recounted.
                            adapter.notifyDataSetChanged()
                            onSelect(adapter.apps)
                        }
                    }
                    menu.dismiss()
                }
            })

            menu.show(act, it)
        }

        val dialog = AlertDialog.Builder(act).setView(dlgLayout).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        cancel.setOnClickListener { dialog.dismiss() }
        // Only selected entries with a non-empty package name are kept, and the tab selected at
        // this moment decides exclusion. For example, 2 selected on the Included tab stores two
        // packages with exclusion off and the field shows the included plural for 2. With no
        // tunnelConfig nothing is stored, but the dialog still closes.
        save.setOnClickListener {
            tunnelConfig?.let {
                val newAppList: MutableList<String> = mutableListOf()
                for (app in adapter.apps) {
                    if (app.sel && app.pckg.isNotEmpty())
                        newAppList.add(app.pckg)
                }
                // The summary is updated from the same list and flag passed to setAppList, so the
                // field and the stored values stay in step.
                updateSelectedAppCount(newAppList.size, tabExcluded.isSelected)
                it.setAppList(newAppList, tabExcluded.isSelected)
            }
            dialog.dismiss()
        }


        dialog.show()
    }

    /**
     * Update the allowed applications field text
     */
    private fun updateSelectedAppCount(selectedSize: Int, isExcluded: Boolean) {
        // Any count below 1 shows "all apps", whichever mode is set.
        if (selectedSize < 1) {
            binding.allowedAppsText.editText?.setText(R.string.app_list_all_apps)
        } else if (isExcluded) {
            binding.allowedAppsText.editText?.setText(resources.getQuantityString(R.plurals.app_list_excluded_apps, selectedSize, selectedSize))
        } else {
            binding.allowedAppsText.editText?.setText(resources.getQuantityString(R.plurals.app_list_included_apps, selectedSize, selectedSize))
        }
    }

    /**
     * Copies the three text fields into the tunnel, then stores it through MainActivity.addTunnel
     * on a background thread. Navigation back happens only after that call returns.
     */
    fun onSaveClick(tunnel: TunnelConfig, act: MainActivity?) {
        tunnel.name = (binding.tunnelNameText.editText)?.text.toString()
        tunnel.ifaceDns = (binding.dnsServerText.editText)?.text.toString()
        tunnel.peerAllowedAddress = (binding.allowedIpsText.editText)?.text.toString()

        Thread {
            act?.addTunnel(tunnel, false)
            act?.runOnUiThread {
                navController?.navigateUp()
            }

        }.start()
    }

    /**
     * An active tunnel gets an extra warning line before the standard delete message. Cancel is
     * always the right button. A shareable tunnel without a parent, with shares enabled, offers
     * both local-and-remote and local-only deletion; any other tunnel gets a single local deletion
     * button.
     */
    private fun onDeleteClick(tunnel: TunnelConfig, act: MainActivity?, isActive: Boolean) {
        val msg = if (isActive) {
            getString(R.string.delete_active_tunnel_confirm_message) + "\n"
        } else {
            ""
        }
        val dialog = ConfirmDialog.create(
            requireContext(),
            getString(R.string.delete_tunnel_confirm_title, tunnel.name),
            msg + getString(R.string.delete_tunnel_confirm_message),
            null
        )

        dialog.setRightButton(getString(R.string.cancel), {true}, ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
        if (tunnel.parent_id == null && tunnel.isShareable && VPNApplication.USE_SHARES) {
            dialog.setLeftButton(getString(R.string.delete_local_and_remote), {
                deleteRemoteTunnel(tunnel)
                true
            }, ConfirmDialog.ButtonStyle.RED, R.drawable.icon_trash_bin_outline)
            dialog.setMiddleButton(getString(R.string.delete_local), {
                deleteLocalTunnel(tunnel, false)
                true
            }, ConfirmDialog.ButtonStyle.RED, R.drawable.icon_trash_bin_outline)
        } else {
            dialog.setLeftButton(getString(R.string.delete_shared), {
                deleteLocalTunnel(tunnel, false)
                true
            }, ConfirmDialog.ButtonStyle.RED, R.drawable.icon_trash_bin_outline)
        }

        dialog.setVertical()
        dialog.show()
    }

    /**
     * Removes the tunnel and disconnects the VPN when it matches VPNApplication.tunnel, all on one
     * background thread, then navigates up. When confirm is true the thread starts only after the
     * user agrees in a dialog shown on the UI thread; otherwise it starts at once.
     */
    fun deleteLocalTunnel(tunnel: TunnelConfig, confirm: Boolean) {
        val act = activity as? MainActivity

        // Only the active tunnel is disconnected.
        val thread = Thread {
            act?.removeTunnel(tunnel)
            if (VPNApplication.tunnel.uid == tunnel.uid) {
                VPNApplication.tunnelManager.disconnect()
            }
            act?.runOnUiThread {
                navController?.navigateUp()
            }
        }

        // deleteRemoteTunnel passes true after its connection fails or is cancelled, so the user
        // decides whether to drop only the local copy.
        if (confirm) {
            if (act != null) {
                act.runOnUiThread {
                    val dialog = ConfirmDialog.create(
                        requireContext(),
                        getString(R.string.error_unable_to_connect_router_title),
                        getString(R.string.error_unable_to_connect_router_message),
                        null
                    )

                    dialog.setLeftButton(getString(R.string.no), { true }, ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
                    dialog.setRightButton(getString(R.string.yes), {
                        thread.start()
                        true
                    }, ConfirmDialog.ButtonStyle.RED)
                    dialog.show()
                }
            }
        } else {
            thread.start()
        }
    }

    /**
     * Remote deletion first connects through the helper. On success it opens the login screen with
     * the tunnel's credentials and the delete_peer flag. On failure or cancel it falls back to the
     * confirmed local deletion. A tunnel that is not shareable is removed locally at once.
     */
    private fun deleteRemoteTunnel(tunnel: TunnelConfig) {
        val act = activity as? MainActivity
        val dialog = CancelableStatusDialog.create(requireContext(), getString(R.string.connecting_to, tunnel.name), getString(
            R.string.be_patinet))
        dialog.onCancel = {
            VpnConnectionHelper.instance?.cancel()
            deleteLocalTunnel(tunnel, true)
        }
        dialog.show()

        if (tunnel.isShareable) {
            VpnConnectionHelper.instance?.connect(tunnel,
                onFailure = {
                    if (act != null) {
                        act.runOnUiThread {
                            dialog.dismiss()
                        }
                    }
                    deleteLocalTunnel(tunnel, true)
                },
                onSuccess = {
                    val args = Bundle()
                    args.putString("login_usr", tunnel.loginUser)
                    args.putString("login_pwd", tunnel.loginPassword)
                    args.putLong("tun_id", tunnel.uid)
                    args.putBoolean("delete_peer", true)
                    if (act != null) {
                        act.runOnUiThread {
                            dialog.dismiss()
                            navController?.navigate(R.id.action_TunnelEditFragment_to_LoginFragment, args)
                        }
                    }
                })
        } else {
            // Same steps as deleteLocalTunnel's thread, but it also closes the status dialog
            // before navigating up.
            Thread {
                act?.removeTunnel(tunnel)
                if (VPNApplication.tunnel.uid == tunnel.uid) {
                    VPNApplication.tunnelManager.disconnect()
                }
                act?.runOnUiThread {
                    dialog.dismiss()
                    navController?.navigateUp()
                }
            }.start()
        }
    }

    /**
     * Reads "tunnel_id", defaulting to -1, and looks it up only when the host is MainActivity;
     * otherwise tunnelConfig keeps its current value. A null bundle returns false.
     */
    private fun parseArgs(args: Bundle?): Boolean {
        args?.let { arguments ->
            val id = arguments.getLong("tunnel_id", -1)
            if (activity is MainActivity) {
                tunnelConfig = VPNApplication.getTunnel(id)
            }
            return tunnelConfig != null
        }
        return false
    }
}
