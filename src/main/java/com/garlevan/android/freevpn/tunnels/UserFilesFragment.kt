/*
 * Shows a remote file browser for one tunnel and uploads documents the user picks into the current
 * folder. onCreateView checks the host activity and tunnel, builds a UserFileManager and a
 * UserFileAdapter, and wires the buttons. The adapter reports the loaded path through a callback
 * that updates the header and stops the refresh spinner. Picked URIs go through handleFileUriList
 * into the shared uploads list, which progress callbacks and a half-second timer summarize in
 * updateUploadingLayout until every upload finishes or is cancelled. Back press moves up through
 * the adapter and leaves the screen once the adapter reports it is at the root.
 */
package com.garlevan.android.freevpn.tunnels

import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.databinding.FragmentUserFilesBinding
import com.garlevan.android.freevpn.dialogs.ConfirmDialog
import com.garlevan.android.freevpn.tunnels.adapters.UserFileAdapter
import com.garlevan.android.freevpn.tunnels.model.UploadingFile
import com.garlevan.android.freevpn.tunnels.model.UserFileManager
import com.garlevan.android.freevpn.utils.extensions.setVisible
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

class UserFilesFragment : Fragment() {

    private var _binding: FragmentUserFilesBinding? = null
    /**
     * Throws if read while _binding is null; onCreateView assigns it before anything reads it.
     */
    val binding get() = _binding!!

    /**
     * Assigned only after the tunnel check passes; on the early-return path it stays unset, and
     * none of the listeners that use it are wired.
     */
    lateinit var manager: UserFileManager
    /**
     * The upload callbacks and the timer thread read this list while the UI thread adds to it and
     * clears it; copy-on-write iteration works on a snapshot, so those loops never hit a
     * concurrent modification error.
     */
    private val uploads = CopyOnWriteArrayList<UploadingFile>()
    /**
     * One timer thread runs every scheduled update in turn.
     */
    private val updateTimer = Timer()
    var adapter: UserFileAdapter? = null

    private lateinit var openFileLauncher: ActivityResultLauncher<Array<String>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentUserFilesBinding.inflate(inflater, container, false)

        // A missing argument gives -1, which is passed to getTunnel like any other id.
        val tunnelId = arguments?.getLong("tunnel_id", -1) ?: -1
        val tunnel = VPNApplication.getTunnel(tunnelId)
        // Only an explicitly empty files token is rejected
        if (activity !is MainActivity || tunnel == null || tunnel.filesToken?.isEmpty() == true) {
            Toast.makeText(requireContext(), R.string.error_tunnel_no_file_token, Toast.LENGTH_SHORT).show()
            // onCreateView must still return a view, so the inflated root is returned after
            // popping.
            findNavController().popBackStack()
            return binding.root
        }
        manager = UserFileManager(tunnel)

        val mainActivity = activity as MainActivity
        adapter = UserFileAdapter(
            mainActivity, manager,
            { path, error ->
                mainActivity.runOnUiThread {
                    // Adds a leading slash when it is missing, so "docs" becomes "/docs" and the
                    // root compares equal to "/".
                    var currentPath = path
                    if (!path.startsWith("/")) {
                        currentPath = "/$currentPath"
                    }
                    // The back icon is dimmed to 0.1 at the root and fully opaque anywhere deeper.
                    val backIconAlpha = if (currentPath == "/") {
                        0.1f
                    } else {
                        1.0f
                    }
                    binding.backPathIcon.alpha = backIconAlpha
                    binding.swipeContainer.isRefreshing = false
                    binding.pathText.text = currentPath
                    binding.backPathText.text = currentPath
                    adapter?.notifyDataSetChanged()
                }
            },
            {
                // This callback only turns the spinner on; the path callback above turns it off.
                activity?.runOnUiThread {
                    binding.swipeContainer.isRefreshing = true
                }
            }
        )

        binding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = adapter

        binding.pathLayout.setVisibility(View.GONE)
        binding.backLayout.setOnClickListener { adapter?.back() }
        binding.swipeContainer.setOnRefreshListener { adapter?.getFiles() }

        binding.buttonNewDir.setOnClickListener {
            val dialog = ConfirmDialog.create(
                requireContext(), getString(R.string.new_directory), null, Pair("Directory name", ""))
            // Returning true lets the dialog close, unlike the create button below.
            dialog.setLeftButton(getString(R.string.cancel), { dialog -> true }, ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
            dialog.setRightButton(
                getString(R.string.create), { d ->
                    adapter?.getCurrentDir()?.let { dir ->
                        Thread {
                            val error = manager.createDir(dir, d.text)
                            activity?.runOnUiThread {
                                if (error.isBlank()) {
                                    binding.swipeContainer.isRefreshing = true
                                    adapter?.getFiles()
                                    d.dismiss()
                                } else {
                                    d.setError(error)
                                }
                            }
                        }.start()
                    }
                    // The dialog stays open until the directory has been created
                    false
                },
                ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
            dialog.show()
        }

        // With uploads pending this asks for confirmation; otherwise it only hides the finished
        // upload panel.
        binding.cancelUploadButton.setOnClickListener {
            if (uploads.size > 0) {
                cancelUpload(false)
            } else {
                binding.uploadsLayout.setVisible(false)
            }
        }

        // Same as cancelUploadButton, but passes close = true, so the screen is left after
        // confirmation.
        binding.buttonDisconnect.setOnClickListener {
            if (uploads.size > 0) {
                cancelUpload(true)
            } else {
                findNavController().popBackStack()
            }
        }

        openFileLauncher = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            if (uris != null) {
                handleFileUriList(uris)
            }
        }

        binding.buttonAdd.setOnClickListener {
            openFileLauncher.launch(arrayOf("*/*"))
        }

        // Loads the empty path, which the path callback shows as "/".
        adapter?.getFiles("")
        return binding.root
    }

    private fun handleFileUriList(uriList: List<Uri>) {
        // Scheduled before the uploads are added, but the first tick runs 500 ms later, when the
        // loop below has normally finished.
        scheduleUpdate()
        uriList.forEach {
            // Uploads go to the adapter's current directory, or to "" when there is no adapter. A
            // progress above 100 marks an upload as finished and triggers a listing refresh; every
            // progress report also refreshes the summary panel.
            uri -> uploads.add(manager.uploadFile(adapter?.getCurrentDir() ?: "", uri) { progress ->
                if (progress > 100) {
                    activity?.runOnUiThread {
                        binding.swipeContainer.isRefreshing = true
                        adapter?.getFiles()
                    }
                }
                updateUploadingLayout()
            })
        }
    }

    private fun scheduleUpdate() {
        // A one-shot task that schedules the next one only while uploads remain and at least one
        // is unfinished. This gives a poll every half second that stops once all uploads finish or
        // the list is cleared.
        updateTimer.schedule(object : TimerTask() {
            override fun run() {
                if (uploads.isNotEmpty() && updateUploadingLayout()) {
                    scheduleUpdate()
                }
            }
        }, 500)
    }

    /**
     * Sums over all uploads, finished ones included; for example 150 of 300 bytes plus 700 of 700
     * gives 850 / 1000 = 85%. Returns true while any upload is unfinished. Upload and timer threads
     * call it; one at a time, so the screen shows the last count, not an older one posted later.
     */
    @Synchronized
    private fun updateUploadingLayout(): Boolean {
        var size = 0L
        var uploaded = 0L
        var progressSize = 0
        uploads.forEach {
            if (it.progress <= 100) {
                progressSize++
            }
            size += it.size
            uploaded += it.uploaded
        }
        // Counts are taken on the calling thread; only the view changes are posted to the UI
        // thread.
        activity?.runOnUiThread {
            binding.uploadsLayout.setVisible(true)
            if (progressSize > 0) {
                binding.uploadText.text = resources.getQuantityString(R.plurals.uploading_files, progressSize, progressSize)
                binding.totalProgressBar.progress = (uploaded.toDouble() / size.toDouble() * 100).toInt()
                binding.totalProgressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(binding.totalProgressBar.context, R.color.accent)))
            } else if (uploads.size > 0 && uploads.none { it.progress <= 100 }) {
                // Counted again here: an upload added after the count above may still be running.
                binding.uploadText.text = resources.getQuantityString(R.plurals.uploaded_files, uploads.size, uploads.size)
                // Clearing the list leaves the finished text on screen, and the next timer tick
                // finds the list empty and stops.
                uploads.clear()
                binding.totalProgressBar.progress = 100
                binding.totalProgressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(binding.totalProgressBar.context, R.color.text_dark)))
            }
        }
        return progressSize > 0
    }

    /**
     * Does nothing when no upload is pending. Confirming cancels each upload's call where one
     * exists, hides the panel and empties the list, so the timer chain stops; with close set, it
     * then leaves the screen.
     */
    fun cancelUpload(close: Boolean) {
        if (uploads.isEmpty()) {
            return
        }
        val dialog = ConfirmDialog.create(
            requireContext(), getString(R.string.cancel_upload_title), getString(R.string.cancel_upload_message))
        // "No" returns true, so the dialog just closes and the uploads continue.
        dialog.setLeftButton(getString(R.string.no), { true }, ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
        dialog.setRightButton(
            getString(R.string.yes), { d ->
                uploads.forEach { p ->
                    p.call?.cancel()
                }
                binding.uploadsLayout.setVisible(false)
                uploads.clear()
                if (close) {
                    findNavController().popBackStack()
                }
                true
            },
            ConfirmDialog.ButtonStyle.RED_OUTLINE)
        dialog.show()
    }

    private fun back() {
        // Leaves the screen only when the adapter reports the root; otherwise it moves up one
        // folder.
        if (adapter?.isAtRoot() == true) {
            findNavController().popBackStack()
        } else {
            adapter?.back()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Created enabled and registered with this fragment as lifecycle owner, so it only handles
        // back presses while the fragment is at least started.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                back()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }
}
