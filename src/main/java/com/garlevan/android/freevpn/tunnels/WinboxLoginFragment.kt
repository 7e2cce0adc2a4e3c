/*
 * Shows a login form for a router or gateway, and after a successful login either opens one of
 * three follow-up screens or removes a tunnel's peer from the connected device. The Connect
 * handler packs the form into a Message, creates a Connection with a notifier, shows a cancelable
 * dialog, and runs connect on a separate thread. Its results come back through the notifier
 * callbacks, which post UI changes with runOnUiThread. The fragment's arguments Bundle carries the
 * request in (pubkey, tun_id, delete_peer and the other flags) and is forwarded on navigation. The
 * loginFailed and wasAutologin flags link a failed auto-login to a later successful one.
 */
package com.garlevan.android.freevpn.tunnels

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.api.connection.Connection
import com.garlevan.android.freevpn.api.connection.isNewBth
import com.garlevan.android.freevpn.api.helpers.ItemListPoller
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.api.nova.NovaInfo
import com.garlevan.android.freevpn.api.nova.NovaKeyman
import com.garlevan.android.freevpn.api.nova.NovaUserman
import com.garlevan.android.freevpn.api.nova.NovaWireguard
import com.garlevan.android.freevpn.databinding.FragmentWinboxLoginBinding
import com.garlevan.android.freevpn.dialogs.CancelableStatusDialog
import com.garlevan.android.freevpn.dialogs.ConfirmDialog
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import java.util.LinkedList

class WinboxLoginFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentWinboxLoginBinding? = null

    /**
     * Reading this outside the view's lifetime throws, so callbacks that can outlive the view test
     * _binding first, as both disconnect handlers do.
     */
    private val binding get() = _binding!!
    /**
     * Set by showError and never reset here; onConnected reads it with wasAutologin to mark stored
     * credentials as changed.
     */
    var loginFailed = false
    /**
     * Set when the arguments already held login_usr and the form submitted itself.
     */
    var wasAutologin = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentWinboxLoginBinding.inflate(inflater, container, false)
        return binding.root
    }


    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        // Uses the first gateway IP reported by VPNApplication, or the default_address string when
        // that list is empty.
        binding.addressText.setText(VPNApplication.getGatewayIp(context).firstOrNull() ?: getString(R.string.default_address))
        binding.loginText.setText(R.string.default_user)
        binding.passwordText.setText(R.string.default_password)
        binding.errorView.visibility = View.GONE

        Log.d("FILEMAN", "uri: ${arguments?.getString("upload_file")}")
        // Any one of these four argument markers means the login targets the VPN gateway, so the
        // address field is hidden and preset instead of being typed.
        if(arguments?.containsKey("pubkey") == true
            || arguments?.getBoolean("show_shares", false) == true
            || arguments?.getBoolean("show_files", false) == true
            || arguments?.getBoolean("delete_peer", false) == true) {
            binding.addressText.visibility = View.GONE
            // The system property "vpn.gateway" points the gateway elsewhere (e.g. at this machine).
            binding.addressText.setText(System.getProperty("vpn.gateway", getString(R.string.default_vpn_gw_address)))
            binding.titleText.setText(R.string.login_to_bth_gateway)
            binding.statusText.setText(R.string.login_to_bth_gateway_info)
        }


        binding.buttonCancel.setOnClickListener {
            findNavController().navigateUp()
        }
        // Each press builds a fresh Message and Connection from the current field values.
        binding.buttonConnect.setOnClickListener {
            val message = Message()
            message.addField(NovaUserman.USER_NAME, binding.loginText.text.toString())
            message.addField(NovaUserman.USER_PASSWORD, binding.passwordText.text.toString())
            message.addField(NovaInfo.HOST, binding.addressText.text.toString())
            message.addField(NovaInfo.LOAD_JGMS, false)


            // Arguments may be null when the fragment was opened without a bundle; creating one
            // lets the puts below persist and travel with navigation.
            arguments = arguments ?: Bundle()
            arguments?.putString("login_address", binding.addressText.text.toString())
            // For example, arguments holding a pubkey give is_new = false, and arguments without
            // one give true.
            arguments?.let { args ->
                // If no existing peer is present, add new
                args.putBoolean("is_new", !args.containsKey("pubkey"))
            }

            // Credentials enter the bundle only when remember is on; the navigation branch of
            // onConnected removes them again.
            if(binding.rememberSwitch.isChecked) {
                arguments?.putString("login_usr", message.get(NovaUserman.USER_NAME, ""))
                arguments?.putString("login_pwd", message.get(NovaUserman.USER_PASSWORD, ""))
            }
            // The dialog is created before the connection so every callback can dismiss it.
            val dialog = CancelableStatusDialog.create(requireContext(), getString(R.string.connecting_to, binding.addressText.text.toString()), getString(R.string.be_patinet))

            var connection = Connection.create(message, object : Connection.MtNotifier {
                // Progress text from the connection is ignored; only the dialog signals that work
                // is going on.
                override fun setStatus(status: String) {

                }

                override fun setDevStatus(status: String) {

                }




                override fun onConnected(connection: Connection) {
                    // With bit 0x80 of the permissions clear, the connection is never bound and an
                    // error is shown instead. For example, 0x7F and 0x80 gives 0, so login is
                    // refused, while 0xFF passes.
                    if(((connection.getPermissions() and 0x80) == 0x00)) {
                        activity?.runOnUiThread {
                            dialog.dismiss()
                            setError(R.string.error_not_enough_permissions)
                        }
                        return
                    }
                    // bindConnection runs on the callback's own thread; only the dialog dismissal
                    // is posted to the UI thread.
                    val activity = activity as MainActivity
                    activity.runOnUiThread {
                        dialog.dismiss()
                    }
                    activity.bindConnection(connection)



                    // Try to set up software id if the tunnel has none yet
                    arguments?.let {
                        // A tun_id of -1 (the default) or any value not above zero skips the
                        // lookup entirely.
                        val tid = it.getLong("tun_id", -1L)
                        if(tid > 0L) {
                            VPNApplication.tunnelManager.tunnels[tid]?.let { tun ->
                                if(tun.swId.isNullOrBlank()) {
                                    // The reply callback stores a non-blank SOFTWARE_ID on the
                                    // tunnel and saves it through addTunnel; a blank reply leaves
                                    // the tunnel unchanged.
                                    connection.sendMessage(Message(true, 16646157, intArrayOf(65))) { msg ->
                                        val swid = msg.get(NovaKeyman.SOFTWARE_ID, "")
                                        if(!swid.isNullOrBlank()) {
                                            tun.swId = swid
                                            activity.addTunnel(tun, false)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Check if certain operations were requested
                    if(arguments?.getBoolean("delete_peer", false) == true) {
                        // Deletion acts on VPNApplication.activeTunnel, not on the tun_id
                        // argument.
                        val tun = VPNApplication.activeTunnel
                        if(tun != null) {
                            // On this branch the peer is removed at once, without asking about
                            // child tunnels.
                            if(connection.isNewBth) {
                                removeTunnel(activity, tun)
                                return
                            }
                            // Expiry is compared in epoch seconds, and a child with null expires
                            // counts as 0, which means expired. For example, with current_ts 1000,
                            // a child expiring at 900 is dropped and one at 1200 is kept.
                            val current_ts = System.currentTimeMillis() / 1000L;
                            val offspring = tun.children.filter{ (it.expires ?: 0L) > current_ts }
                            if(offspring.isNotEmpty()) {
                                activity.runOnUiThread {
                                    // The title shows how many live children exist; No removes
                                    // only this tunnel's peer, and Yes removes the child peers
                                    // too.
                                    ConfirmDialog.create(requireContext(), getString(R.string.delete_tunnel_child_confirm_title, offspring.size), getString(R.string.delete_tunnel_child_confirm_message))
                                        .setLeftButton(getString(R.string.no), {
                                            removeTunnel(activity, tun!!, false)
                                            true
                                        }, ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
                                        .setRightButton(getString(R.string.yes), {
                                            removeTunnel(activity, tun!!, true)
                                            true
                                        }, ConfirmDialog.ButtonStyle.RED)
                                        .show()
                                }
                            } else {
                                removeTunnel(activity, tun)
                            }
                        }
                    } else {
                        val navigateNext = findNavController()
                        // This holds only when an auto-login failed earlier in this fragment and a
                        // later attempt succeeded; login_changed then travels in the forwarded
                        // arguments.
                        if(wasAutologin && loginFailed) {
                            if(binding.rememberSwitch.isChecked) {
                                arguments?.putBoolean("login_changed", true)
                            }
                        }
                        activity.runOnUiThread {
                            // Destinations are checked in order: show_shares first, then
                            // show_files, else the main screen. If both flags are set, the shares
                            // screen wins.
                            if(arguments?.getBoolean("show_shares", false) == true) {
                                navigateNext.navigate(R.id.action_LoginFragment_to_WinboxSharesFragment, arguments)
                            } else if(arguments?.getBoolean("show_files", false) == true) {
                                navigateNext.navigate(R.id.action_LoginFragment_to_WinboxFilesFragment, arguments)
                            } else {
                                navigateNext.navigate(R.id.action_LoginFragment_to_WinboxFragment, arguments)
                            }
                            // Dropping the credentials from this fragment's arguments means a
                            // recreated view will not find login_usr and auto-login again.
                            arguments?.remove("login_usr")
                            arguments?.remove("login_pwd")
                        }
                    }
                }

                override fun showError(err: String) {
                    // This is set before the UI update. onConnected reads it to decide on
                    // "login_changed".
                    loginFailed = true
                    activity?.runOnUiThread {
                        dialog.dismiss()
                        setError(err)
                    }
                }

                // Both disconnect overloads behave the same: close the dialog and re-enable the
                // form when the view still exists.
                override fun disconnect(reason: String) {
                    activity?.runOnUiThread {
                        dialog.dismiss()
                        // The form is idle again, unless its view went after a login.
                        if(_binding != null) setState(STATE_IDLE)
                    }
                }

                // setError also returns the form to STATE_IDLE.
                override fun onTimeout() {
                    activity?.runOnUiThread {
                        dialog.dismiss()
                        setError(R.string.error_timed_out)
                    }
                }

                // Same handling as the String overload above.
                override fun disconnect(reasonid: Int) {
                    activity?.runOnUiThread {
                        dialog.dismiss()
                        if(_binding != null) setState(STATE_IDLE)
                    }
                }

                override fun onNewConfig(m: Message) {
                }
            });
            // Cancelling closes the connection and re-enables the form with no error shown.
            dialog.onCancel = {
                connection.close()
                binding.errorView.visibility = View.GONE
                setState(STATE_IDLE)
            }

            // The fields are locked before the dialog appears so the form cannot be submitted
            // again while the attempt runs.
            setState(STATE_CONNECTING)
            activity?.runOnUiThread {
                binding.errorView.visibility = View.GONE
                dialog.show()
            }
            // connect runs off the main thread; its outcome arrives only through the notifier
            // callbacks above.
            Thread {
                connection.connect(activity)
            }.start()
        }

        // Auto-login: login_usr fills the form and the Connect handler fires at once. The defaults
        // "admin" and "" apply only if the stored values are null.
        if(arguments?.containsKey("login_usr") == true) {
            wasAutologin = true
            binding.loginText.setText(arguments?.getString("login_usr", "admin"))
            binding.passwordText.setText(arguments?.getString("login_pwd", ""))
            binding.buttonConnect.callOnClick()
        }
    }

    /**
     * STATE_CONNECTING disables the inputs and dims them to 0.5 alpha; any other value, not just
     * STATE_IDLE, restores them.
     */
    fun setState(state: Int) {
        if(state == STATE_CONNECTING) {
            binding.addressText.isEnabled = false
            binding.loginText.isEnabled = false
            binding.passwordText.isEnabled = false
            binding.buttonConnect.isEnabled = false
            binding.buttonConnect.text = "Connecting..."
            binding.textInputLayoutAddress.alpha = 0.5f
            binding.textInputLayoutUsername.alpha = 0.5f
            binding.textInputLayoutPassword.alpha = 0.5f
            binding.buttonConnect.alpha = 0.5f
        } else {
            binding.addressText.isEnabled = true
            binding.loginText.isEnabled = true
            binding.passwordText.isEnabled = true
            binding.buttonConnect.isEnabled = true
            binding.buttonConnect.text = "Connect"

            binding.textInputLayoutAddress.alpha = 1.0f
            binding.textInputLayoutUsername.alpha = 1.0f
            binding.textInputLayoutPassword.alpha = 1.0f
            binding.buttonConnect.alpha = 1.0f
        }

    }

    private fun setError(resid: Int) {
        setError(getString(resid))
    }

    /**
     * An empty string hides the error view. Otherwise the error view is shown with REJECT haptics
     * on API 30 (R) and above, or VIRTUAL_KEY below that. Every call ends with the form idle.
     */
    private fun setError(str: String) {
        binding.errorText.setText(str)
        if(str.isEmpty()) {
            binding.errorView.visibility = View.GONE
        } else {
            binding.errorView.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                binding.errorText.performHapticFeedback(HapticFeedbackConstants.REJECT)

            } else {
                binding.errorText.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }
        }
        setState(STATE_IDLE)
    }

    /** Remove the tunnel's peer from the connected router
     * @param removeChild Should remove children as well?
     */
    fun removeTunnel(activity: MainActivity, tun: TunnelConfig, removeChild: Boolean = false) {
        activity.connection?.let { con ->
            if(con.isNewBth) {
                // removeChild has no effect on this branch; only the tunnel's own peer is matched.
                val peerPoller = ItemListPoller(con, intArrayOf(156, 1))
                peerPoller.setOnLoadListener(object : ItemListPoller.OnLoadListener{
                    override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                        // The peer is matched on public key; when no peer matches, nothing is sent
                        // and the screen stays put.
                        var del_peer = stdObjs.firstOrNull{ it.get(NovaBth.PUBLIC_KEY, "") == tun.ifacePubKey }
                        if(del_peer != null) {
                            val msg = Message(false, 16646150, intArrayOf(156, 1))
                            msg.stdId = del_peer.stdId
                            con.sendMessage(msg, null)

                            // outBufSize is checked every 50 ms for at most 3000 ms so the removal
                            // leaves before the tunnel manager disconnects. If the buffer empties
                            // after 400 ms, teardown starts after about 400 ms.
                            Thread {
                                val timeout = System.currentTimeMillis() + 3000
                                while (System.currentTimeMillis() < timeout && con.outBufSize() > 0) {
                                    Thread.sleep(50)
                                }
                                VPNApplication.tunnelManager.disconnect()
                                activity.removeTunnel(tun)
                                activity.runOnUiThread {
                                    findNavController().navigateUp()
                                    findNavController().navigateUp()
                                }
                            }.start()
                        }
                    }
                })
                peerPoller.start()
            } else {
                val peerPoller = ItemListPoller(con, intArrayOf(20, 110))
                peerPoller.setOnLoadListener(object : ItemListPoller.OnLoadListener{
                    override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                        // Stays -1 when no listed peer carries the tunnel's key.
                        var del_peer_id = -1
                        var del_peers = ArrayList<Int>()
                        var children = ArrayList<String?>()
                        // Children are found by parent_id matching tun.uid across all stored
                        // tunnels, not from tun.children as in onConnected.
                        for(ctun in VPNApplication.tunnelManager.tunnels) {
                            if(ctun.value.parent_id != null && ctun.value.parent_id == tun.uid)
                                children.add(ctun.value.ifacePubKey)
                        }
                        // A peer with the tunnel's own key sets del_peer_id, and the last such
                        // match wins; peers with a child's key are queued in del_peers.
                        for(obj in stdObjs) {
                            val pubkey = obj.get(NovaWireguard.PEER_PUBLIC_KEY, "")
                            if(pubkey == tun.ifacePubKey) {
                                del_peer_id = obj.stdId
                            } else if(children.contains(pubkey)) {
                                del_peers.add(obj.stdId)
                            }
                        }
                        if(removeChild) {
                            // Remove child peers one by one, waiting briefly for each reply
                            for(dpid in del_peers) {
                                // Each child waits up to 250 ms for its reply, checking every 10
                                // ms, so three unanswered children add about 750 ms.
                                val timeout = System.currentTimeMillis() + 250
                                var removing = true
                                val dmsg = Message(true, 16646150, intArrayOf(20, 110))
                                dmsg.stdId = dpid
                                con.sendMessage(dmsg) { removing = false }
                                while (timeout > System.currentTimeMillis() && removing) { Thread.sleep(10) }
                            }
                        }
                        // The tunnel's own peer is removed after any children, with no reply
                        // callback; the drain wait below covers its delivery.
                        val msg = Message(false, 16646150, intArrayOf(20, 110))
                        msg.stdId = del_peer_id
                        con.sendMessage(msg, null)

                        Thread {
                            val timeout = System.currentTimeMillis() + 3000
                            while (System.currentTimeMillis() < timeout && con.outBufSize() > 0) {
                                Thread.sleep(50)
                            }
                            VPNApplication.tunnelManager.disconnect()
                            activity.removeTunnel(tun)
                            activity.runOnUiThread {
                                findNavController().navigateUp()
                                findNavController().navigateUp()
                            }
                        }.start()

                    }
                })
                peerPoller.start()
            }
        }
    }

    /**
     * Does nothing when the host activity is not a MainActivity.
     */
    private fun inviteTunnel() {
        val activity = activity as? MainActivity
        activity?.inviteTunnel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the fragment does not keep the destroyed view tree.
        _binding = null
    }

    /**
     * Values passed to setState; anything other than STATE_CONNECTING is treated as idle.
     */
    companion object {
        val STATE_IDLE = 0
        val STATE_CONNECTING = 1
    }
}
