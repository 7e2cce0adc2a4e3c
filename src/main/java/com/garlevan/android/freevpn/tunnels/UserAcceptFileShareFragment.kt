/*
 * Shows a list of tunnels for the user to pick from, then uploads the shared URIs to the chosen
 * one. onCreateView wires the buttons. The Connect handler reads the "uri" parcelable list from
 * the arguments and hands it to uploadFiles. uploadFiles runs on an IO coroutine and posts every
 * view change back to the UI thread. selectedTunnel is written by the adapter's onSelect callback
 * and read by Connect, and uploadAdapter is written by uploadFiles and read by the replacement
 * Cancel handler.
 */
package com.garlevan.android.freevpn.tunnels

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.databinding.FragmentUserAcceptFileShareBinding
import com.garlevan.android.freevpn.tunnels.adapters.OldUserTunnelAdapter
import com.garlevan.android.freevpn.tunnels.adapters.UploadAdapter
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Lets the user pick a tunnel whose hasFiles() is true and uploads the URIs passed in the "uri"
 * argument to it.
 */
class UserAcceptFileShareFragment: Fragment() {

    private lateinit var tunnelAdapter: OldUserTunnelAdapter
    lateinit var binding: FragmentUserAcceptFileShareBinding

    private var uploadAdapter: UploadAdapter? = null

    private var selectedTunnel:TunnelConfig? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentUserAcceptFileShareBinding.inflate(inflater, container, false)

        // Setup runs only when hosted by MainActivity; under any other activity the inflated
        // layout is returned with no listeners attached.
        if (activity is MainActivity) {
            val navController = (activity as MainActivity).findNavController(R.id.nav_host_fragment_content_main)

            binding.buttonConnect.isEnabled = false
            binding.buttonConnect.isVisible = false

            binding.loadingLayout.isVisible = false

            // Only offer the connect button right away when the active tunnel is a known one
            for ((k, t) in VPNApplication.tunnelManager.tunnels) {
                // This can show Connect while selectedTunnel is still null, so a click does
                // nothing until onSelect has stored a tunnel.
                if (t.uid == VPNApplication.tunnel.uid) {
                    binding.buttonConnect.isEnabled = true
                    binding.buttonConnect.isVisible = true

                    break
                }
            }

            val act = activity as MainActivity
            tunnelAdapter = OldUserTunnelAdapter(act)
            tunnelAdapter.setReadOnly(true)
            tunnelAdapter.filter = {t -> t.hasFiles() }

            // Stores the tunnel that the Connect handler later passes to uploadFiles, and
            // refreshes the rows so the selection is redrawn.
            tunnelAdapter.onSelect = {t ->
                selectedTunnel = t
                binding.buttonConnect.isEnabled = true
                binding.buttonConnect.isVisible = true

                act.runOnUiThread {
                    tunnelAdapter.notifyDataSetChanged()
                }
            }

            // A current tunnel is preselected only once lastHandshake is above zero.
            if (VPNApplication.lastHandshake > 0) {
                tunnelAdapter.select(VPNApplication.tunnel.uid)
            }

            binding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            binding.recyclerView.itemAnimator = null
            binding.recyclerView.adapter = tunnelAdapter

            binding.buttonCancel.setOnClickListener{
                navController.popBackStack()
            }

            binding.buttonConnect.setOnClickListener{
                if (selectedTunnel == null) return@setOnClickListener

                binding.loadingLayout.isVisible = true
                binding.recyclerView.visibility = View.INVISIBLE
                binding.buttonConnect.isVisible = false
                binding.titleText.text = "Uploading files"

                // API 33 and above use the typed getter. If the argument is absent, the let block
                // is skipped and no upload starts, although the loading view is already shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arguments?.getParcelableArrayList("uri", Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    arguments?.getParcelableArrayList<Uri>("uri")
                }?.let {uriList ->
                    uploadFiles(uriList, selectedTunnel!!)
                }

                // Swaps the Cancel behaviour so that leaving mid-upload also cancels the adapter.
                // The safe call does nothing if uploadFiles has not yet assigned uploadAdapter.
                binding.buttonCancel.setOnClickListener{
                    uploadAdapter?.cancel()

                    navController.popBackStack()
                }

            }
        }

        return binding.root
    }

    private fun uploadFiles(uriList: List<Uri>, tc: TunnelConfig) {
        // The scope owns a fresh Job, so popping this fragment does not cancel the coroutine;
        // stopping the upload goes through uploadAdapter.cancel().
        CoroutineScope(Job() + Dispatchers.IO).launch {
            uploadAdapter = UploadAdapter(uriList, tc, activity)
            // RecyclerView and other views must be touched on the UI thread, hence each change is
            // posted through runOnUiThread.
            activity?.runOnUiThread {
                binding.recyclerView.adapter = uploadAdapter
                uploadAdapter?.notifyDataSetChanged()
            }

            // The completion callback relabels Cancel as Close. The loading overlay below is
            // hidden once start returns.
            uploadAdapter?.start {
                activity?.runOnUiThread {
                    binding.buttonCancel.setText(R.string.close)
                }
            }

            activity?.runOnUiThread {
                binding.loadingLayout.isVisible = false
                binding.recyclerView.visibility = View.VISIBLE
            }
        }
    }

}
