/*
 * Browses directories on the device behind MainActivity's current connection and hands a choice
 * back through a fragment result keyed "getFileAccessDir". The "files" argument decides whether
 * that choice is a file or the current directory. WinboxFileManager does the remote work, and
 * WinboxFileAdapter holds the listing and current path. The fragment reacts to the adapter's start
 * and finish callbacks by toggling the swipe spinner and showing the path. The system back button
 * walks up the directory tree before it leaves the screen.
 */
package com.garlevan.android.freevpn.tunnels

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.databinding.FragmentWinboxFilesBinding
import com.garlevan.android.freevpn.dialogs.ConfirmDialog
import com.garlevan.android.freevpn.tunnels.adapters.WinboxFileAdapter
import com.garlevan.android.freevpn.tunnels.model.WinboxFileManager
import androidx.fragment.app.Fragment

class WinboxFilesFragment : Fragment() {
    private var _binding: FragmentWinboxFilesBinding? = null
    private val binding get() = _binding!!
    /**
     * Assigned only after onCreateView has found a connection.
     */
    lateinit var manager: WinboxFileManager
    var adapter: WinboxFileAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentWinboxFilesBinding.inflate(inflater, container, false)

        // Missing arguments fall back to an empty start path and to directory-picking mode.
        val dirPath = arguments?.getString("dirPath", "") ?: ""
        val pickFile = arguments?.getBoolean("files", false) ?: false

        val connection = (activity as MainActivity?)?.connection
        // With no connection the screen shows an error, pops itself and returns an unwired view,
        // so none of the setup below runs.
        if (connection == null) {
            Toast.makeText(requireContext(), R.string.error_not_conencted, Toast.LENGTH_SHORT)
                .show()
            findNavController().popBackStack()
            return binding.root
        }

        manager = WinboxFileManager(connection)

        // The first callback runs when a listing finishes and the second when one starts. Each
        // posts its view changes to the UI thread, so the adapter may call them from any thread.
        adapter = WinboxFileAdapter(manager, { path, err ->
            activity?.runOnUiThread {
                binding.swipeContainer.isRefreshing = false
                binding.pathText.text = path
                binding.backPathText.text = path
                adapter?.notifyDataSetChanged()
            }
        }, {
            activity?.runOnUiThread {
                binding.swipeContainer.isRefreshing = true
            }
        }).apply {
            // In file mode, choosing an entry returns its path under "filePath" and closes the
            // screen. In directory mode onSelect is left as the adapter has it.
            if (pickFile) {
                onSelect = { path ->
                    setFragmentResult("getFileAccessDir", bundleOf("filePath" to path))
                    findNavController().popBackStack()
                }
            }
        }

        binding.recyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = adapter
        binding.pathLayout.visibility = View.GONE
        binding.backLayout.setOnClickListener {
            adapter?.back()
        }
        binding.swipeContainer.setOnRefreshListener {
            adapter?.getFiles()
        }

        binding.buttonNewDir.setOnClickListener {
            val dialog = ConfirmDialog.create(
                requireContext(),
                getString(R.string.new_directory),
                null,
                "Directory name" to ""
            )
            dialog.setLeftButton(getString(R.string.cancel), {
                true
            }, ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
            // The new directory is created on a new thread, inside the current directory, using
            // the dialog's text. A blank error string counts as success: the listing reloads and
            // the dialog is dismissed. Any other message is shown on the dialog as an error. The
            // handler always returns false, and only the success branch dismisses the dialog. If
            // the adapter has no current directory, nothing is started.
            dialog.setRightButton(getString(R.string.create), { cd ->
                adapter?.getCurrentDir()?.let { dir ->
                    Thread {
                        manager.createDir(dir, cd.text) { err ->
                            activity?.runOnUiThread {
                                if (err.isBlank()) {
                                    binding.swipeContainer.isRefreshing = true
                                    adapter?.getFiles()
                                    cd.dismiss()
                                } else {
                                    cd.setError(err)
                                }
                            }
                        }
                    }.start()
                }
                false
            }, ConfirmDialog.ButtonStyle.GREEN)
            dialog.show()
        }

        binding.buttonDisconnect.visibility = View.GONE
        binding.buttonDisconnect.setOnClickListener {
            findNavController().popBackStack()
        }

        // Returns the current directory under "dirPath"; the value is null when there is no
        // adapter.
        binding.buttonSelect.setOnClickListener {
            setFragmentResult(
                "getFileAccessDir",
                bundleOf("dirPath" to adapter?.getCurrentDir())
            )
            findNavController().popBackStack()
        }

        // Starts the first listing; an empty dirPath is passed on unchanged.
        adapter?.getFiles(dirPath)

        return binding.root
    }

    /**
     * Goes up one directory level when not at the root. At the root, or with no adapter, it pops
     * this screen instead.
     */
    private fun back() {
        adapter?.let {
            if (!it.isAtRoot()) {
                it.back()
                return
            }
        }
        findNavController().popBackStack()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Passing the fragment as lifecycle owner ties the callback to it, so the callback is
        // removed once the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    back()
                }
            }
        )

    }


}
