/*
 * Shows a dialog that creates, edits or removes a file share for one file by sending Message
 * requests over a Connection. A create factory builds the view binding and an AlertDialog.Builder.
 * show() builds the dialog and calls doMakeShare, which starts loading the BTH users and the file
 * shares. Once both are in, onUsersOrFilesPolled either sends a new share or picks the matching
 * existing one, and on success updateFileMessage and doEditShare fill in the URL, expiry and
 * upload switch. The expiry spinner and date pickers set expireIn and expireAt, which Save turns
 * into the update request; view changes from network callbacks are posted through ui.
 */
package com.garlevan.android.freevpn.dialogs

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.api.connection.Connection
import com.garlevan.android.freevpn.api.helpers.ItemListPoller
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.Nova
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.databinding.DialogFileShareBinding
import com.garlevan.android.freevpn.tunnels.adapters.BaseFile
import com.garlevan.android.freevpn.tunnels.adapters.BaseFileType
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.utils.StringUtil
import com.garlevan.android.freevpn.utils.extensions.setVisible
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedList

/**
 * Private, so callers go through one of the two create factories, which inflate the binding and
 * prepare the builder before the init block runs.
 */
class FileShareDialog private constructor(
    private val context: Context,
    private val binding: DialogFileShareBinding,
    private val tunnelConfig: TunnelConfig,
    private val file: BaseFile,
    private val stdId: Int,
    internal var connection: Connection?,
    private val builder: AlertDialog.Builder,
    internal val onSuccess: (Connection) -> Unit,
    internal var fileMsg: Message = Message(),
    ) {
    companion object {
        /**
         * mutableMapOf keeps insertion order, so key positions match the spinner rows built from
         * expireOptionsList; -1 and -2 are markers handled in updateExpireDateStr, and other
         * values are seconds, e.g. the blank-key entry is 3600 * 24 * 7 = 604800.
         */
        private val expireOptions = mutableMapOf(
            "Never" to -1,
            "Select date..." to -2,
            "1 Hour" to 3600,
            "1 Day" to 86400,
            "" to (3600 * 24 * 7),
            "4 Weeks" to (3600 * 24 * 28)
        )

        /**
         * Builds a fresh list of keys in map order on every read, so a spinner position indexes
         * the same key here and in the adapter.
         */
        private val expireOptionsList: List<String>
            get() = expireOptions.entries.map { it.key }

        /**
         * Used when starting from a file; fileMsg keeps its default Message, so the share is
         * looked up or created once the lists are loaded.
         */
        fun create(
            context: Context,
            tunnelConfig: TunnelConfig,
            file: BaseFile,
            stdId: Int,
            connection: Connection?,
            onSuccess: (Connection) -> Unit): FileShareDialog
        {
            val binding = DialogFileShareBinding.inflate(LayoutInflater.from(context))

            val builder = AlertDialog.Builder(context)
            builder .setCancelable(false)
                .setView(binding.root)
                .setCancelable(false)

            return FileShareDialog(context, binding, tunnelConfig, file, stdId, connection, builder, onSuccess)
        }

        /**
         * Used when starting from an existing share message, whose stdId becomes both the file's
         * stdId and the dialog's stdId.
         */
        fun create(
            context: Context,
            tunnelConfig: TunnelConfig,
            fileMsg: Message,
            connection: Connection?,
            onSuccess: (Connection) -> Unit): FileShareDialog {
            val binding = DialogFileShareBinding.inflate(LayoutInflater.from(context))

            val builder = AlertDialog.Builder(context)
            builder .setCancelable(false)
                .setView(binding.root)
                .setCancelable(false)

            // The file is rebuilt only from the share's FILE_SHARE_PATH, falling back to an empty
            // path when the field is missing.
            val file = BaseFile(fileMsg.stdId, fileMsg.get(NovaBth.FILE_SHARE_PATH, ""), 0, BaseFileType.UNKNOWN, 0)
            return FileShareDialog(context, binding, tunnelConfig, file, fileMsg.stdId, connection, builder, onSuccess, fileMsg)
        }
    }

    /**
     * Created lazily by show() and cleared by dismiss(), so it is null before the first show and
     * after each dismiss.
     */
    private var dialog: Dialog ?= null
    /**
     * The two flags gate onUsersOrFilesPolled: it does work only after both the users and the
     * files have been loaded.
     */
    private var bthUsersPolled = false
    private var bthFilesPolled = false
    val bthFiles: MutableList<Message> = mutableListOf()
    val bthUsers: MutableList<Message> = mutableListOf()
    /**
     * The BTH user whose PUBLIC_KEY matches the tunnel's interface key; it stays empty when no
     * user matches.
     */
    var userMsg: Message = Message()
    private val ui = Handler(Looper.getMainLooper())
    private var state = DialogState.INIT
    /**
     * Set to false when an existing share is found, which makes doEditShare show the edit title
     * and the current expiry.
     */
    private var isNew = true
    /**
     * Relative expiry in seconds from the spinner; -1 means it is not in use.
     */
    private var expireIn = -1
    /**
     * Absolute expiry in epoch milliseconds from the date and time pickers; -1 means none was
     * picked.
     */
    private var expireAt = -1L
    private lateinit var expireAdapter: ArrayAdapter<String>

    enum class DialogState {
        INIT,
        CREATING,
        DONE,
    }

    /**
     * Starts with every action button and the input fields hidden; they appear only after
     * doEditShare or setError runs.
     */
    init {
        setError("")
        setFilename(file.name)

        binding.inputFields.setVisible(false)
        binding.buttonDelete.setVisible(false)
        binding.buttonClose.setVisible(false)
        binding.buttonSave.setVisible(false)
        binding.expireLayout.setVisible(true)

        // Works on dialog's window, so it changes nothing while dialog is still null.
        setDialogMargins(context, 24)

        (binding.root.layoutParams as? LinearLayout.LayoutParams)?.apply {
            // Converts 24 dp to pixels, e.g. 48 px at density 2.0.
            val sidePx = (24 * context.resources.displayMetrics.density).toInt()
            marginStart = sidePx
            marginEnd = sidePx
        }

        // The end icon copies the shown share URL to the clipboard, using the file name as the
        // clip label.
        binding.textInputLayoutUrl.setEndIconOnClickListener {
            val clipboard = ContextCompat.getSystemService(context, ClipboardManager::class.java)
            val clip = ClipData.newPlainText(file.name, binding.urlText.text.toString())
            clipboard?.setPrimaryClip(clip)
        }

        binding.buttonDelete.setOnClickListener {
            // Only a share with a known stdId is removed on the server; otherwise the dialog just
            // closes.
            if (fileMsg.stdId != -1) {
                // Remove the file share
                val msg = Message(true, 16646150, intArrayOf(156, 2))
                msg.stdId = fileMsg.stdId

                setWaiting(true)
                // On success the caller gets onSuccess with the current connection before the
                // dialog closes; on error it stays open showing only Close.
                connection?.sendMessage(msg) { rsp ->
                    ui.post {
                        setWaiting(false)
                        if (rsp.hasErrors()) {
                            setError(rsp.error)
                        } else {
                            connection?.let { onSuccess(it) }
                            dismiss()
                        }
                    }
                }
            } else {
                dismiss()
            }
        }

        binding.buttonClose.setOnClickListener {
            dismiss()
        }


        binding.buttonSave.setOnClickListener {
            // Update the file share
            val msg = Message(true, 16646147, intArrayOf(156, 2))
            msg.stdId = fileMsg.stdId

            // Uploads can be enabled only for shares whose FILE_SHARE_TYPE is 1, even when the
            // switch is on; fileMsg gets the same value so it matches the request.
            var isFile = fileMsg.get(NovaBth.FILE_SHARE_TYPE, 0) == 1
            var allowUploads = binding.canUploadSwitch.isChecked and isFile

            msg.addField(NovaBth.FILE_SHARE_ALLOW_UPLOADS, allowUploads)

            fileMsg.addField(NovaBth.FILE_SHARE_ALLOW_UPLOADS, allowUploads)


            // Precedence: a spinner duration wins, then a picked date, and with neither the share
            // is sent as never expiring.
            if (expireIn != -1) {
                msg.addField(NovaBth.FILE_SHARE_EXPIRES_IN, expireIn)
            } else if (expireAt != -1L) {
                // Both values are divided by 1000; e.g. tzOffset 3,600,000 and expireAt 5,000,000
                // give EXPIRES 3600 + 5000 = 8600 and EXPIRES_UTC 5000.
                val tzOffset = VPNApplication.tzOffset/1000
                val utcSeconds = (expireAt/1000).toInt()

                msg.addField(NovaBth.FILE_SHARE_EXPIRES, tzOffset+utcSeconds)
                msg.addField(NovaBth.FILE_SHARE_EXPIRES_UTC, utcSeconds)
            } else {
                msg.addField(NovaBth.FILE_SHARE_EXPIRES, -1)
            }

            setWaiting(true)
            // On success the share is fetched again so doEditShare can show the server's copy and
            // the saved text.
            connection?.sendMessage(msg) { rsp ->
                if (rsp.hasErrors()) {
                    ui.post { setError(rsp.error) }
                } else {
                    updateFileMessage(fileMsg.stdId, true)
                }
            }

        }

        // Rows use the custom spinner layout with titleText as the text view.
        expireAdapter = ArrayAdapter(
            context,
            R.layout.simple_spinner_item,
            R.id.titleText,
            expireOptionsList
        )

        binding.expireSpinner.setAdapter(expireAdapter)
        // A tap on a row re-derives expireIn or expireAt from that row's position.
        binding.expireSpinner.setOnItemClickListener { _, _, position, _ ->
            updateExpireDateStr(position)
        }

        // isPressed keeps the programmatic isChecked set in doEditShare from marking the dialog as
        // changed; only user taps count.
        binding.canUploadSwitch.setOnCheckedChangeListener { view, isChecked ->
            if (view.isPressed) {
                changed()
            }
        }

        // Preselects the blank-key entry (index 4, seven days), which also sets expireIn to
        // 604800.
        updateExpireDateStr(expireOptions.keys.indexOf(""))

        // Clears the not-saved text that changed() just set during the preselection above.
        setChangedText("", R.color.text_dark)
    }

    /**
     * Passing false only hides the progress bar; the fields and buttons come back only through
     * doEditShare or setError.
     */
    internal fun setWaiting(status: Boolean) {
        binding.progressBar.setVisible(status)
        if (status) {
            binding.inputFields.setVisible(false)
            binding.buttonSave.setVisible(false)
            binding.buttonDelete.setVisible(false)
        }
    }

    private fun setFilename(msg: String) {
        binding.messageText.setVisible(msg.isNotBlank())
        binding.messageText.text = msg
    }


    /**
     * A non-blank message leaves Close as the only action and stops the progress bar; a blank one
     * only hides the error view.
     */
    private fun setError(msg: String) {
        binding.errorView.setVisible(msg.isNotBlank())
        binding.errorText.text = msg

        if (msg.isNotBlank()) {
            binding.buttonDelete.setVisible(false)
            binding.buttonClose.setVisible(true)
            binding.buttonSave.setVisible(false)

            setWaiting(false)
        }
    }

    private fun setChangedText(msgId: Int, res: Int) {
        setChangedText(context.getString(msgId), res)
    }

    /**
     * A blank message hides the text, and the colour is still applied.
     */
    private fun setChangedText(msg: String, res: Int) {
        binding.changedText.setVisible(msg.isNotBlank())
        binding.changedText.setTextColor(ContextCompat.getColor(context, res))
        binding.changedText.text = msg
    }

    private fun setError(msgId: Int) {
        setError(context.getString(msgId))
    }

    /**
     * The margin is set as a fraction of screen width, e.g. 24 dp at density 2.0 is 48 px, and 48
     * / 1080 is about 0.044.
     */
    private fun setDialogMargins(context: Context, marginDp: Int) {
        dialog?.window?.apply create@{
            val marginPx = (marginDp * context.resources.displayMetrics.density).toInt()
            val params = WindowManager.LayoutParams()
            params.copyFrom(this.getAttributes())
            params.gravity = Gravity.CENTER
            // From API 30 the attributes are applied each time window insets arrive; older
            // versions apply them at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                this.decorView.setOnApplyWindowInsetsListener { view, windowInsets ->
                    params.width = WindowManager.LayoutParams.MATCH_PARENT
                    params.horizontalMargin = marginPx.toFloat() / context.resources.displayMetrics.widthPixels.toFloat()
                    this@create.setAttributes(params)
                    windowInsets.getInsets(WindowInsets.Type.systemBars())
                    view.onApplyWindowInsets(windowInsets)
                }
            } else {
                val rectangle = Rect()
                this.decorView.getWindowVisibleDisplayFrame(rectangle)
                params.width = WindowManager.LayoutParams.MATCH_PARENT
                params.horizontalMargin = marginPx.toFloat() / context.resources.displayMetrics.widthPixels.toFloat()
                this@create.setAttributes(params)
            }
            this@create.setAttributes(params)
        }


    }
    /**
     * Called from both loaders and returns early until both flags are true, so it acts only after
     * users and files are both loaded.
     */
    private fun onUsersOrFilesPolled() {
        if (bthUsersPolled && bthFilesPolled) {
            if (connection == null) {
                ui.post { setError("Unknown connection error") }
                return
            }
            if (userMsg.fields.isEmpty()) {
                ui.post { setError("Invalid BTH user") }
                return
            }
            if (!userMsg.has(NovaBth.FILE_ACCESS_PATH)) {
                ui.post { setError("File access not available") }
            }

            val accessMode = userMsg.get(NovaBth.FILE_ACCESS_MODE, -1)

            // Continues only when the user has a file access path and an access mode of 2 or 3.
            if (!userMsg.has(NovaBth.FILE_ACCESS_PATH) || !(accessMode == 3 || accessMode == 2)) {
                ui.post { setError("File access disabled") }
                return
            }

            // For a new file the path is used as given; otherwise it is joined onto the user's
            // FILE_ACCESS_PATH.
            var defaultPath = ""
            if (!file.extras.containsKey("new")) {
                defaultPath = userMsg.get(NovaBth.FILE_ACCESS_PATH, "")
            }
            val path = StringUtil.pathJoin(defaultPath, file.path)
            // The first enabled, active share whose path equals the computed one, ignoring
            // surrounding spaces, becomes fileMsg.
            for (msg in bthFiles) {
                if (msg.get(Nova.STD_DISABLED, false) || msg.get(Nova.STD_INACTIVE, false)) {
                    continue
                }
                val msgPath = msg.get(NovaBth.FILE_SHARE_PATH, "")
                if (msgPath.trim() == path.trim()) {
                    fileMsg = msg
                    break
                }
            }
            // Empty fields mean no share was passed in or found, so a share is created for seven
            // days without uploads, matching the spinner's default.
            if (fileMsg.fields.isEmpty()) {
                // Create a new file share
                val msg = Message(true, 16646149, intArrayOf(156, 2))
                msg.addField(NovaBth.FILE_SHARE_PATH, path)
                msg.addField(NovaBth.FILE_SHARE_EXPIRES_IN, 24 * 3600 * 7)
                msg.addField(NovaBth.FILE_SHARE_ALLOW_UPLOADS, false)

                connection?.sendMessage(msg) { rsp ->
                    if (rsp.hasErrors()) {
                        ui.post { setError(rsp.error) }
                    } else {
                        updateFileMessage(rsp.stdId, false)

                        connection?.let {
                            onSuccess(it)
                        }
                    }
                }



            } else {
                isNew = false
                doEditShare(false)
            }
        }
    }

    /**
     * Fetches the share by stdId and replaces fileMsg with the reply; setChanged decides whether
     * doEditShare shows the saved text.
     */
    internal fun updateFileMessage(stdId: Int, setChanged: Boolean) {
        // Fetch the file share
        val msg = Message(true, 16646146, intArrayOf(156, 2))
        msg.stdId = stdId

        connection?.sendMessage(msg) { rsp ->
            if (rsp.hasErrors()) {
                ui.post { setError(rsp.error) }
            } else {
                fileMsg = rsp
                doEditShare(setChanged)
            }
        }
    }

    /**
     * Does nothing without a connection; every call to show() starts the loading again and adds to
     * bthUsers and bthFiles.
     */
    private fun doMakeShare() {
        connection?.let { conn ->
            val usersLoader = ItemListPoller(
                conn,
                intArrayOf(156, 1)
            )
            usersLoader.setOnLoadListener(object : ItemListPoller.OnLoadListener {
                override fun onAllLoaded(msgs: LinkedList<Message>) {
                    bthUsers.addAll(msgs)

                    for (msg in msgs) {
                        // The first user whose PUBLIC_KEY equals the tunnel's interface public key
                        // is taken as the current user.
                        if (msg.get(NovaBth.PUBLIC_KEY, "") == tunnelConfig.ifacePubKey) {
                            userMsg = msg
                            break
                        }
                    }

                    bthUsersPolled = true

                    // With no share list to load, for a new file or a known share stdId, the files
                    // flag is set here so the check can go ahead.
                    if (file.extras.containsKey("new")) {
                        bthFilesPolled = true
                        onUsersOrFilesPolled()
                    } else {
                        if (fileMsg.stdId != -1) {
                            bthFilesPolled = true
                            onUsersOrFilesPolled()
                        } else {
                            onUsersOrFilesPolled()
                        }
                    }
                }
            })

            usersLoader.start()

            // For a new file no shares are loaded; with a known stdId only that one share is
            // fetched, else the whole list is polled.
            if (!file.extras.containsKey("new")) {

                if (stdId != -1) {
                    val msg = Message(true, 16646146, intArrayOf(156, 2))
                    msg.stdId = stdId
                    conn.sendMessage(msg) { rep ->
                        bthFiles.add(rep)
                        bthFilesPolled = true
                        onUsersOrFilesPolled()
                    }
                } else {
                    val filesLoader =
                        ItemListPoller(conn, intArrayOf(156, 2))

                    filesLoader.setOnLoadListener(object : ItemListPoller.OnLoadListener {
                        override fun onAllLoaded(msgs: LinkedList<Message>) {
                            bthFiles.addAll(msgs)
                            bthFilesPolled = true
                            onUsersOrFilesPolled()
                        }
                    })
                    filesLoader.start()
                }
            }
        }
    }

    /**
     * Fills the views from fileMsg and shows Delete and Close, with Save hidden until the next
     * change.
     */
    private fun doEditShare(setChanged: Boolean) {
        val url = fileMsg.get(NovaBth.FILE_SHARE_URL, "")
        val expiresUtc = fileMsg.get(NovaBth.FILE_SHARE_EXPIRES_UTC, -1)

        val isFile = fileMsg.get(NovaBth.FILE_SHARE_TYPE, 0) == 1
        val allowUploads = fileMsg.get(NovaBth.FILE_SHARE_ALLOW_UPLOADS, false)
        val isDynamic = fileMsg.get(Nova.STD_DYNAMIC, false)

        // FILE_SHARE_EXPIRES_UTC is in seconds and is formatted in the device's default time zone;
        // -1 yields an empty string and the will-expire-never text.
        val expireDate = if (expiresUtc != -1) {
            SimpleDateFormat("yyyy-MM-dd HH:mm").format(expiresUtc * 1000L)
        } else {
            ""
        }

        val expireDateStr = if (expireDate.isBlank()) {
            context.getString(R.string.will_expire_never)
        } else {
            context.getString(R.string.will_expire_on, expireDate)
        }

        // All view updates are posted because this runs from network callbacks.
        ui.post {
            binding.urlText.setText(url)
            binding.expireDate.setText(expireDateStr)

            binding.progressBar.setVisible(false)

            binding.inputFields.setVisible(true)
            binding.buttonDelete.setVisible(true)
            binding.buttonClose.setVisible(true)
            binding.buttonSave.setVisible(false)

            binding.canUploadSwitch.setVisible(isFile)
            binding.canUploadSwitch.isChecked = allowUploads

            setError("")

            // Dynamic shares are read-only: the expiry and upload controls are disabled, and saved
            // and edit states are not shown.
            if (isDynamic) {
                binding.expireSpinner.setText("On Reboot", false)
                binding.expireSpinner.isEnabled = false
                binding.expireSpinnerLayout.isEnabled = false
                binding.expireRoLayout.setVisible(false)
                binding.canUploadSwitch.isEnabled = false
            } else if (setChanged) {
                setChangedText(R.string.saved, R.color.accent)
            } else if (!isNew) {
                binding.titleText.setText(R.string.edit_file_share)
                if (expiresUtc == -1) {
                    binding.expireSpinner.setText("Never", false)
                } else {
                    binding.expireSpinner.setText(expireDate, false)
                }
            }
        }
    }

    /**
     * Safe to call twice; the next show() builds a new dialog from the same builder.
     */
    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Reuses the existing dialog if there is one, with a transparent window background, then
     * starts loading users and shares.
     */
    fun show() {
        if (dialog == null) {
            dialog = builder.create().apply {
                window?.setBackgroundDrawableResource(android.R.color.transparent)
            }
        }
        dialog?.show()

        doMakeShare()
    }

    /**
     * Later requests, including those from button listeners, use this connection.
     */
    fun bindConnection(conn: Connection) {
        connection = conn
    }

    /**
     * Opens on the already picked time when there is one, otherwise on now.
     */
    private fun pickDateTime() {
        val calendar = Calendar.getInstance()
        if (expireAt > 0) {
            calendar.timeInMillis = expireAt
        }
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        // The date picker leads to the time picker; only a confirmed time sets expireAt, and
        // expireIn is cleared so Save sends the absolute date.
        val datePicker = DatePickerDialog(context, { _, selectedYear, selectedMonth, selectedDay ->
            val timePicker = TimePickerDialog(context, { _, selectedHour, selectedMinute ->
                val selectedCalendar = Calendar.getInstance()
                selectedCalendar.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute, 0)

                expireIn = -1
                expireAt = selectedCalendar.timeInMillis

                val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm").format(selectedCalendar.timeInMillis)
                binding.expireDate.text = context.getString(R.string.will_expire_on, dateStr)
                binding.expireSpinner.setText(dateStr, false)
            }, hour, minute, DateFormat.is24HourFormat(context))

            // Cancelling either picker clears the date and falls back to the seven-day default
            // row.
            timePicker.setOnCancelListener {
                expireAt = -1
                binding.expireSpinner.setText("", false)
                updateExpireDateStr(expireOptions.keys.indexOf(""))
            }

            timePicker.show()
        }, year, month, day)

        datePicker.setOnCancelListener {
            expireAt = -1
            binding.expireSpinner.setText("", false)
            updateExpireDateStr(expireOptions.keys.indexOf(""))
        }

        datePicker.show()
    }

    /**
     * Maps a spinner row to an expiry: -2 opens the pickers, -1 clears both values, and any other
     * value is a duration in seconds from now.
     */
    private fun updateExpireDateStr(position: Int) {
        val key = expireOptionsList[position]
        val value = expireOptions[key] ?: 0

        when (value) {
            -2 -> pickDateTime()
            -1 -> {
                expireIn = -1
                expireAt = -1
                val expireViewString = context.getString(R.string.will_expire_never)
                binding.expireDate.setText(expireViewString)
            }
            else -> {
                // E.g. the 1 Hour row gives now plus 3,600,000 ms for the preview text, while only
                // expireIn = 3600 is sent on Save.
                val expireAtLong = System.currentTimeMillis() + (value * 1000L)
                expireIn = value
                expireAt = -1L
                val date = if (value <= 0) "Never" else SimpleDateFormat("yyyy-MM-dd HH:mm").format(expireAtLong)
                val expireViewString = context.getString(R.string.will_expire_on, date)
                binding.expireDate.setText(expireViewString)
            }
        }

        // Runs for every row, including the date row before anything is picked, so Save always
        // appears.
        changed()
    }

    /**
     * Shows Save and the not-saved text; Save is hidden again by doEditShare or when waiting or
     * showing an error.
     */
    private fun changed() {
        binding.buttonSave.setVisible(true)
        setChangedText(R.string.not_saved, R.color.text_orange)
    }
}
