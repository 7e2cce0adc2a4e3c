/*
 * Lists a tunnel's file shares in a RecyclerView and lets the user edit, pause or resume, copy the
 * link of, or delete each one. A background thread starts an ItemListPoller on the activity's
 * connection. Each full load is sorted and swapped into bthFiles on the UI thread, and bthFiles is
 * the only list the adapter binds from. Row menu actions send Message requests on the same
 * connection. On a reply without errors they patch bthFiles on the UI thread and notify the list;
 * on an error they show a toast.
 */
package com.garlevan.android.freevpn.tunnels.adapters

import android.content.ClipData
import android.content.ClipboardManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlevan.android.freevpn.MainActivity
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.api.helpers.ItemListPoller
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.dialogs.FileShareDialog
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.utils.MTLog
import com.garlevan.android.freevpn.utils.MtUtils
import com.garlevan.android.freevpn.utils.extensions.setVisible
import com.garlevan.android.freevpn.views.BthPopupMenu
import com.garlevan.android.freevpn.views.BthPopupMenuAdapter
import com.garlevan.android.freevpn.views.BthPopupMenuItem
import java.util.LinkedList
import java.util.TimeZone

/**
 * Both the activity and the tunnel are held for the adapter's lifetime. The tunnel goes to each
 * bound row and to the edit dialog.
 */
class SharedFileAdapter(val activityContext: MainActivity, private val tunnel: TunnelConfig) :
    RecyclerView.Adapter<SharedFileAdapter.ViewHolder>() {

    private val TAG = "SharedFileAdapter"

    /**
     * Backs every position and stable ID. Each load replaces it wholesale rather than merging, so
     * local edits from toggle or delete are overwritten by the next load.
     */
    var bthFiles = LinkedList<Message>()
    /**
     * Stays null until the background thread creates the poller, and stays null for good if there
     * was no connection then; stop() then does nothing.
     */
    private var filesPoller: ItemListPoller? = null

    init {
        // IDs come from each message's stdId (see getItemId), so RecyclerView can keep rows
        // matched across notifyDataSetChanged.
        setHasStableIds(true)
        // The connection is read once, on this thread; if it is null at that moment, no polling
        // ever starts.
        Thread {
            activityContext.connection?.let {
                // This int array is the same one used by the toggle and delete requests.
                val poller = ItemListPoller(it, intArrayOf(156, 2), fullDelay = 2000L)
                poller.setOnLoadListener(object : ItemListPoller.OnLoadListener {
                    override fun onAllLoaded(stdObjs: LinkedList<Message>) {
                        MTLog.d(TAG, "${stdObjs.size} files loaded")
                        // Zero or one item needs no sorting.
                        if (stdObjs.size > 1) {
                            stdObjs.sortBy {
                                val type = it.get(NovaBth.FILE_SHARE_TYPE, 0)
                                // The sort key joins the type with the text after the last slash
                                // and compares them as strings. For example, type 1 and path
                                // /a/b.txt give "1-b.txt", so shares of one type sort by file
                                // name.
                                val path = it.get(NovaBth.FILE_SHARE_PATH, "")
                                "$type-${path.substringAfterLast("/")}"
                            }
                        }

                        // The swap and notify run on the UI thread, where RecyclerView reads
                        // bthFiles during layout.
                        activityContext.runOnUiThread {
                            bthFiles = stdObjs
                            notifyDataSetChanged()
                        }
                    }
                })
                filesPoller = poller
                poller.start()
            }
        }.start()
    }

    /** Stops the polling; the screen calls it when its view goes. */
    fun stop() {
        filesPoller?.stop()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.adapter_winbox_file_share, parent, false
            )
        )
    }

    /**
     * Flips the disabled flag of one share. The request carries the share's stdId and the inverse
     * of the flag as read now. After a successful reply, that same inverse is written into the
     * item at position, so the row redraws without waiting for the next poll.
     */
    fun toggleFileShare(fileMsg: Message, position: Int) {
        val disabled = fileMsg.get(Nova.STD_DISABLED, false)
        val msg = Message(true, 16646147, intArrayOf(156, 2))
        msg.stdId = fileMsg.stdId
        msg.addField(Nova.STD_DISABLED, !disabled)
        // With no connection, nothing is sent and no callback runs.
        activityContext.connection?.sendMessage(msg) { rsp ->
            if (rsp.hasErrors()) {
                activityContext.runOnUiThread {
                    Toast.makeText(activityContext, rsp.error, Toast.LENGTH_SHORT).show()
                }
            } else {
                activityContext.runOnUiThread {
                    bthFiles[position].addField(Nova.STD_DISABLED, !disabled)
                    notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * Deletes one share by stdId. On success, the message object itself is removed from bthFiles,
     * matched by Message equality, and the whole list is refreshed.
     */
    fun deleteFileShare(fileMsg: Message, position: Int) {
        val msg = Message(true, 16646150, intArrayOf(156, 2))
        msg.stdId = fileMsg.stdId
        activityContext.connection?.sendMessage(msg) { rsp ->
            if (rsp.hasErrors()) {
                activityContext.runOnUiThread {
                    Toast.makeText(activityContext, rsp.error, Toast.LENGTH_SHORT).show()
                }
            } else {
                activityContext.runOnUiThread {
                    bthFiles.remove(fileMsg)
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * data, disabled and pos are captured at bind time, so the menu acts on the values the row
     * held when it was bound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pos = holder.adapterPosition
        val data = bthFiles[pos]
        val disabled = data.get(Nova.STD_DISABLED, false)

        holder.setData(data, tunnel)

        // Opens FileShareDialog for this share with an empty completion callback.
        holder.background.setOnClickListener {
            FileShareDialog.create(activityContext, tunnel, data, activityContext.connection) {
            }.show()
        }

        holder.rightButton.setOnClickListener {
            val items = ArrayList<BthPopupMenuItem>()
            // Edit, pause/resume and delete appear only with write access. The share-link item is
            // always offered, so a read-only user sees that one entry.
            val write = activityContext.connection?.canWrite() == true
            if (write) {
                // A disabled share offers a play icon with "Enable"; an active one offers a pause
                // icon with "Disable".
                val icon = if (disabled) R.drawable.baseline_play_arrow_24 else R.drawable.baseline_pause_24
                val title = if (disabled) R.string.enable else R.string.disable
                items.add(
                    BthPopupMenuItem(
                        0, R.drawable.icon_create_outline, activityContext.getString(
                            R.string.edit
                        )
                    )
                )
                items.add(
                    BthPopupMenuItem(
                        4,
                        icon,
                        activityContext.getString(title)
                    )
                )
            }

            items.add(
                BthPopupMenuItem(
                    1,
                    R.drawable.icon_link_outline,
                    activityContext.getString(R.string.share_link)
                )
            )

            if (write) {
                items.add(
                    BthPopupMenuItem(
                        5,
                        R.drawable.icon_trash_bin_outline,
                        activityContext.getString(R.string.delete),
                        R.color.text_red
                    )
                )
            }

            val listPopup = BthPopupMenu(activityContext, items)
            listPopup.height = WindowManager.LayoutParams.WRAP_CONTENT
            // 200 dp converted to pixels; for example, density 2.75 gives 550 px.
            listPopup.width = (200 * activityContext.resources.displayMetrics.density).toInt()
            listPopup.isOutsideTouchable = true
            listPopup.isFocusable = true
            listPopup.setSelectedListener(object : BthPopupMenuAdapter.SelectedListener {
                override fun onSelected(menupos: Int, item: BthPopupMenuItem) {
                    val id = item.id
                    // These ids match those given when the items were built above. Any other id
                    // does nothing but still closes the menu.
                    when (id) {
                        0L -> {
                            // Edit reuses the row's click handler, so both paths open the same
                            // dialog.
                            holder.background.callOnClick()
                        }

                        4L -> {
                            toggleFileShare(data, pos)
                        }

                        1L -> {
                            shareFileShare(data)
                        }

                        5L -> {
                            deleteFileShare(data, pos)
                        }
                        else -> {}
                    }
                    listPopup.dismiss()
                }
            })
            listPopup.show(activityContext, it)
        }
    }

    /**
     * Copies the share URL as plain text labelled with the file name. If the clipboard service
     * lookup returns null, nothing is copied, and no toast is shown either way.
     */
    fun shareFileShare(fileMsg: Message) {
        val path = fileMsg.get(NovaBth.FILE_SHARE_PATH, "")
        val filename = path.substringAfterLast("/")
        val link = fileMsg.get(NovaBth.FILE_SHARE_URL, "")

        val clipboard = ContextCompat.getSystemService(
            activityContext,
            ClipboardManager::class.java
        )
        val clip = ClipData.newPlainText(filename, link)

        clipboard?.setPrimaryClip(clip)
    }

    override fun getItemCount(): Int {
        return bthFiles.size
    }

    override fun getItemId(position: Int): Long {
        // Duplicate stdIds in one list would give two rows the same ID.
        return bthFiles[position].stdId.toLong()
    }

    /**
     * Holds one row's views and renders one share message into them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val background: LinearLayout = view.findViewById(R.id.background)
        val pathText: TextView = view.findViewById(R.id.pathText)
        val titleText: TextView = view.findViewById(R.id.titleText)
        val subtitleText: TextView = view.findViewById(R.id.subtitleText)
        val rightButton: ImageView = view.findViewById(R.id.rightButton)
        val iconUpload: ImageView = view.findViewById(R.id.iconUpload)

        private fun tintIcon(imageView: ImageView, id: Int) {
            // setData calls setImageResource before this, so the tint lands on the icon currently
            // shown.
            imageView.drawable.setTint(imageView.context.getColor(id))
        }

        fun setData(msg: Message, tunnel: TunnelConfig) {

            val allowUploads = msg.get(NovaBth.FILE_SHARE_ALLOW_UPLOADS, false)
            val path = msg.get(NovaBth.FILE_SHARE_PATH, "")
            val link = msg.get(NovaBth.FILE_SHARE_URL, "")
            val expires = msg.get(NovaBth.FILE_SHARE_EXPIRES, 0)
            val type = msg.get(NovaBth.FILE_SHARE_TYPE, 0)

            val hasExpiry = expires != -1 // -1 means no expiry
            // Whole seconds since the epoch, the unit the expiry is compared in.
            val now = System.currentTimeMillis() / 1000
            // A UTC expiry in the message is used when present. Otherwise the local expiry is
            // converted by subtracting the default zone's raw offset, which ignores DST; for
            // example, 7200 in a UTC+1 zone gives 3600. With no expiry, the result is computed but
            // never read.
            val expiresUtc = if (hasExpiry && msg.has(NovaBth.FILE_SHARE_EXPIRES_UTC)) {
                msg.get(NovaBth.FILE_SHARE_EXPIRES_UTC, 0)
            } else {
                expires - (TimeZone.getDefault().rawOffset / 1000)
            }

            // Type 1 gets an orange folder icon, using the upload variant when uploads are
            // allowed; any other type gets a file icon.
            if (type == 1) {
                iconUpload.setImageResource(if (allowUploads) R.drawable.round_drive_folder_upload_24 else R.drawable.baseline_folder_24)
                tintIcon(iconUpload, R.color.text_orange)
            } else {
                iconUpload.setImageResource(R.drawable.outline_insert_drive_file_24)
                tintIcon(iconUpload, R.color.white_80)
            }

            // These defaults give the title "/" and a hidden path line when nothing follows the
            // last slash.
            var pathString = ""
            var filename = "/"

            // Splits at the last slash: "/disk1/docs/a.txt" becomes path "/disk1/docs/" and title
            // "a.txt".
            path.substringAfterLast("/").let {
                if (it.isNotBlank()) {
                    pathString = path.substringBeforeLast("/") + "/"
                    filename = it
                }
            }

            titleText.text = filename
            pathText.text = pathString
            pathText.setVisible(pathString.isNotBlank())

            // The disabled state takes precedence over expiry in the subtitle.
            if (msg.get(Nova.STD_DISABLED, false)) {
                subtitleText.setText(R.string.disabled)
            } else if (hasExpiry) {
                // An expiry equal to now counts as "Expired" 0 seconds ago.
                if (expiresUtc > now) {
                    val diff = expiresUtc - now
                    // Remaining seconds; for example, expiresUtc 1000 and now 910 give 90.
                    subtitleText.text = "Will expire in " + MtUtils.clockToString(diff.toInt())
                } else {
                    val diff = now - expiresUtc
                    subtitleText.text = "Expired " + MtUtils.clockToString(diff.toInt()) + " ago"
                }
            } else {
                subtitleText.text = "Expires never"
            }
        }
    }
}
