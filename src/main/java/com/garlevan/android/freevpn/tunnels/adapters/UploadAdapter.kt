package com.garlevan.android.freevpn.tunnels.adapters

import android.app.Activity
import android.net.Uri
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.databinding.AdapterUserFileUploadBinding
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.tunnels.model.UploadingFile
import com.garlevan.android.freevpn.tunnels.model.UserFileManager
import com.garlevan.android.freevpn.utils.extensions.setVisible

import java.util.Timer
import java.util.TimerTask

/**
 * One row per uri, uploaded by start into the root folder of tunnelConfig's files host. Rows are
 * refreshed every 500 ms while uploads run; activity is only used to post to the UI thread.
 */
class UploadAdapter(
    private val uriList: List<Uri>,
    tunnelConfig: TunnelConfig,
    private val activity: Activity?
) : RecyclerView.Adapter<UploadAdapter.ViewHolder>() {

    private val manager = UserFileManager(tunnelConfig)
    // Same positions as uriList; an entry stays null until start has begun that upload
    private val uploads = arrayOfNulls<UploadingFile>(uriList.size)
    // Error text of a uri that could not be read, so its upload never began
    private val failures = arrayOfNulls<String>(uriList.size)
    private val updateTimer = Timer()

    @Volatile
    private var cancelled = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(AdapterUserFileUploadBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val binding = holder.binding
        val context = binding.root.context
        val upload = uploads[position]
        val error = failures[position] ?: upload?.error?.takeIf { it.isNotBlank() }
        val done = error == null && upload != null && upload.progress > 100

        binding.titleText.text = upload?.doc?.name ?: uriList[position].lastPathSegment
        binding.subtitleText.text = when {
            error != null -> error
            upload == null -> ""
            done -> context.getString(R.string.uploaded)
            else -> Formatter.formatShortFileSize(context, upload.uploaded) + " / " +
                    Formatter.formatShortFileSize(context, upload.size)
        }
        binding.uploadBar.progress = (upload?.progress ?: 0f).coerceAtMost(100f).toInt()
        binding.uploadBar.setVisible(error == null && !done)
        binding.checkbox.setImageResource(
            when {
                error != null -> R.drawable.mt_error_32
                done -> R.drawable.mt_check_circle_checked_20
                else -> R.drawable.mt_check_circle_20
            }
        )
    }

    override fun getItemCount(): Int {
        return uriList.size
    }

    /**
     * Begins every upload and returns once all have begun; the uploads themselves go on in the
     * background. onDone runs on the timer thread once every upload has finished or failed, and
     * not at all after cancel.
     */
    fun start(onDone: () -> Unit) {
        for (position in uriList.indices) {
            if (cancelled) return
            try {
                // The rows are refreshed by the timer below, not on every progress step.
                uploads[position] = manager.uploadFile("", uriList[position]) { }
            } catch (e: Exception) {
                failures[position] = e.localizedMessage ?: e.toString()
            }
            // cancel may have run while this upload was being set up
            if (cancelled) uploads[position]?.call?.cancel()
            activity?.runOnUiThread { notifyItemChanged(position) }
        }

        updateTimer.schedule(object : TimerTask() {
            override fun run() {
                if (cancelled) {
                    updateTimer.cancel()
                    return
                }
                activity?.runOnUiThread { notifyDataSetChanged() }
                if (uriList.indices.all { isFinished(it) }) {
                    updateTimer.cancel()
                    onDone()
                }
            }
        }, 500, 500)
    }

    /**
     * Stops the uploads that are still running and any that start has not begun yet.
     */
    fun cancel() {
        cancelled = true
        uploads.forEach { it?.call?.cancel() }
    }

    private fun isFinished(position: Int): Boolean {
        val upload = uploads[position] ?: return failures[position] != null
        return upload.progress > 100 || upload.error.isNotBlank()
    }

    class ViewHolder(val binding: AdapterUserFileUploadBinding) : RecyclerView.ViewHolder(binding.root)
}
