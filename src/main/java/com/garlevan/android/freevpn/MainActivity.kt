/*
 * Hosts the navigation graph and routes incoming intents. Deep-link URIs go through
 * parseIntentData, which either opens an invite prompt or parses a shared tunnel and, after a
 * confirmation dialog, adds it to VPNApplication.tunnelManager or overwrites a stored one.
 * ACTION_SEND and ACTION_SEND_MULTIPLE streams are forwarded to the file-share screen. Tunnel
 * state lives in the VPNApplication singletons, which background coroutines read and update, while
 * dialogs and navigation are posted back to the UI thread. Four activity-result launchers are
 * registered in the init block, and their callbacks read exportId, the fileman paths and
 * connection, so callers set those before launching.
 */
package com.garlevan.android.freevpn

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import com.garlevan.android.freevpn.api.connection.Connection
import com.garlevan.android.freevpn.databinding.ActivityMainBinding
import com.garlevan.android.freevpn.dialogs.ConfirmDialog
import com.garlevan.android.freevpn.dialogs.DownloadingDialog
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.utils.MTLog
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import java.io.IOException
import java.net.URLDecoder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityMainBinding

    /**
     * The connection the file upload and download callbacks use. It changes only through
     * bindConnection.
     */
    var connection: Connection? = null
        private set

    /**
     * The id returned by the most recent addTunnel call, whether that call updated or added.
     */
    var lastId : Long = 0
        private set

    private var oldTransports = ""

    /**
     * A uid above 0 means the tunnel is already stored, so it is updated and autoselect is
     * ignored; otherwise it is added. Either way, observers of the document provider's root URI
     * are then notified so listings backed by it reload. This is called from worker threads (the
     * import dialog and inviteTunnel), so it must not touch views.
     */
    fun addTunnel(tunnel: TunnelConfig, autoselect: Boolean = true) : Long {
        if (tunnel.uid > 0) {
            lastId = VPNApplication.tunnelManager.update(tunnel)
        } else {
            lastId = VPNApplication.tunnelManager.add(tunnel, autoselect)
        }
        val au = Uri.parse("content://" + getString(R.string.document_provider_authority))
        contentResolver.notifyChange(au, null)
        return lastId
    }

    /**
     * Unlike addTunnel, this sends no content change notification.
     */
    fun removeTunnel(tunnel: TunnelConfig) {
        VPNApplication.tunnelManager.remove(tunnel)
    }


    /**
     * A deep link that arrives while the activity is already running is handled as in onCreate.
     * Intents with no data, such as plain shares, are ignored here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.data != null) {
            parseIntentData(intent.data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)

        val intentData = intent?.data

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // If the backend failed to start, the activity closes before parsing any intent or
        // building navigation.
        if (VPNApplication.failed) {
            Toast.makeText(this, "Failed to initialize wireguard backend",
                Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        parseIntentData(intentData)

        // Runs off the main thread. appBarConfiguration is assigned only here, on the main
        // thread, and onSupportNavigateUp reads it.
        GlobalScope.launch {

            // The selected tunnel is re-read from the manager's map by uid and stored back into
            // VPNApplication.tunnel. The lookup yields null if that uid has no entry.
            val selectedTunnelId = VPNApplication.tunnel.uid
            val selectedTunnel = VPNApplication.tunnelManager.tunnels[selectedTunnelId];
            val selectedTunnelUid = selectedTunnel?.uid.toString()

            Log.d("MainActivity","TCO: $selectedTunnelId ==? $selectedTunnelUid")
            VPNApplication.tunnel.set(selectedTunnel)

            if (selectedTunnel!= null) {
                // The tunnel counts as connected when the backend's running names include the
                // selected tunnel's name. For example, running {"home"} and name "home" gives
                // true.
                val tunnelConnected = VPNApplication.backend.runningTunnelNames.contains(VPNApplication.tunnel.name)
                VPNApplication.tunnelManager.tunnelConnected.set(tunnelConnected)

                Log.d("MainActivity", "TCO: => ${VPNApplication.tunnelManager.tunnelConnected.get()} | ${VPNApplication.backend.runningTunnelNames} <<>> ${VPNApplication.tunnel.name}")
            }

            // The nav controller must be found on the UI thread. Because the fallback listener
            // returns false, navigateUp past the graph's start falls through to
            // super.onSupportNavigateUp.
            runOnUiThread {
                val navController = findNavController(R.id.nav_host_fragment_content_main)
                appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
                    .setOpenableLayout(null)
                    .setFallbackOnNavigateUpListener {
                        false
                    }
                    .build()
            }
        }.start()

        val receivedFileUris: MutableList<Uri> = ArrayList()

        var hasFiles = false
        if (intent?.action == Intent.ACTION_SEND) {
            Log.d("FILEMAN", "Send file to router")
            // On API 33 and later (above S_V2) the typed getter is used. Older versions read an
            // untyped Parcelable, and the safe cast turns a non-Uri value into null, which is then
            // skipped.
            val stream = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                intent.getParcelableExtra(
                    Intent.EXTRA_STREAM,
                    Uri::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                val intentExtra = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
                intentExtra as? Uri
            }
            if (stream != null) {
                receivedFileUris.add(stream)
                hasFiles = true
            }
        } else if (intent?.action == Intent.ACTION_SEND_MULTIPLE) {
            Log.d("FILEMAN", "Send multiple files to router")
            // A missing list becomes empty. On older APIs, entries that are not Uri are dropped.
            val streams = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                intent.getParcelableArrayListExtra(
                    Intent.EXTRA_STREAM,
                    Uri::class.java
                ) ?: ArrayList()
            } else {
                @Suppress("DEPRECATION")
                val intentExtra = intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
                val uriList: MutableList<Uri> = ArrayList()
                intentExtra?.forEach {
                    val uri = it as? Uri
                    if (uri != null) {
                        uriList.add(uri)
                    }
                }
                uriList
            }
            receivedFileUris.addAll(streams)
            // hasFiles is set even when the list is empty; the isNotEmpty check below keeps an
            // empty share from navigating.
            hasFiles = true
        }

        if (hasFiles && receivedFileUris.isNotEmpty()) {
            receiveFiles(receivedFileUris)
        }

        // This runs on every onCreate, including recreation.
        registerNotificationChannel()
    }

    private fun registerNotificationChannel() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Its result arrives in
        // onRequestPermissionsResult under PERMISSIONS_REQUEST_NOTIFICATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    PERMISSIONS_REQUEST_NOTIFICATION
                )
            }
        }

        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "VPN Status changes"
            val descriptionText = "Notifications about VPN status changes caused by app"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Notifications posted elsewhere must use these channel ids, "netstatus" and
            // "upload_status". The upload channel is low importance, so it is quieter than status
            // changes.
            val channel = NotificationChannel("netstatus", name, importance).apply {
                description = descriptionText
            }

            val uname = "File upload status"
            val udescriptionText = "Notifications about file uploads"
            val uimportance = NotificationManager.IMPORTANCE_LOW
            val uploadChannel = NotificationChannel("upload_status", uname, uimportance).apply {
                description = udescriptionText
            }

            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            notificationManager.createNotificationChannel(uploadChannel)
        }
    }

    /**
     * Turns a deep link into an invite prompt when it has a key parameter, or otherwise into a
     * tunnel import. Any IllegalArgumentException raised while parsing becomes a toast.
     */
    private fun parseIntentData(data: Uri?) {
        try {
            Log.d("INTENTIN", "Parse intent data")

            // With USE_SHARES off, no deep link is handled at all.
            if (!VPNApplication.USE_SHARES) return

            if (data == null) return
            val url = data.toString()
            // Everything after the last '?' is split on '&', and each pair on its first '=' only,
            // so values may contain '='. For example, "?key=ab%3D&name=Bob" gives key "ab=" and
            // name "Bob". Pairs without '=' are dropped. A URL with no '?' is treated as a query
            // in full.
            val params = url.split("?").last().split("&")
            val kvparams = HashMap<String, String>()

            for (param in params) {
                val pvp = param.split("=", limit = 2)
                if (pvp.size > 1) {
                    kvparams[pvp[0]] = URLDecoder.decode(pvp[1], "UTF-8")
                }
            }
            // An invite key wins over tunnel parsing. On Yes, acceptInvite opens the request
            // screen with the key and the optional name.
            if (kvparams.containsKey("key")) {
                val cd = ConfirmDialog.create(
                    this,
                    getString(R.string.invite_accept_prompt),
                    getString(R.string.invite_accept_prompt_desc)
                )
                cd.setLeftButton(getString(R.string.no), {
                    true
                })
                cd.setRightButton(getString(R.string.yes), {
                    acceptInvite(
                        kvparams["key"]!!, kvparams["name"]
                    )
                    true
                })
                cd.show()
                return
            }

            // A null tunnel means the link could not be parsed. The parser's message, when not
            // empty, is appended on its own line.
            val (tunnel, errMessage) = TunnelConfig.Parser.parseUrl(url)
            if (tunnel == null) {
                val msg = getString(R.string.error_import_bad_key) + if (errMessage.isEmpty()) ""
                    else "\n$errMessage"
                this.runOnUiThread {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
                return
            }

            val activity = this

            // Matching an existing tunnel is done off the UI thread. A tunnel matches when it has
            // the same interface public key and no parent_id.
            GlobalScope.launch {
                var tunnelCall : ((String) -> Unit) = { }

                // check if shared tunnel already exists
                val existingTunnel = VPNApplication.tunnelManager.tunnels.entries.firstOrNull {
                    (it.value.ifacePubKey == tunnel.ifacePubKey) && (it.value.parent_id == null)
                }?.value
                // The existing entry keeps its uid and private key. Address, DNS, peer and
                // endpoint fields are copied over, a null expires becomes -1, and the entry is
                // marked SHARED_ACCEPTED before it is updated.
                if (existingTunnel != null) {
                    // override this shared tunnel with new keys
                    tunnelCall = {
                        existingTunnel.name = it
                        existingTunnel.ifaceAddress = tunnel.ifaceAddress
                        existingTunnel.ifaceDns = tunnel.ifaceDns
                        existingTunnel.peerKey = tunnel.peerKey
                        existingTunnel.peerAllowedAddress = tunnel.peerAllowedAddress
                        existingTunnel.peerEndpointAddress = tunnel.peerEndpointAddress
                        existingTunnel.peerEndpointPort = tunnel.peerEndpointPort
                        existingTunnel.expires = tunnel.expires ?: -1L
                        existingTunnel.shared = TunnelConfig.SHARED_ACCEPTED
                        VPNApplication.tunnelManager.update(existingTunnel)
                    }
                } else {
                    // at least the private key must be present
                    if(tunnel.ifacePrivKey.isBlank()) {
                        activity.runOnUiThread {
                            Toast.makeText(this@MainActivity.applicationContext,
                                R.string.error_import_bad_key, Toast.LENGTH_SHORT
                            ).show()
                        }
                        return@launch
                    }

                    // A new tunnel is added with autoselect at its default of true.
                    tunnelCall = {
                        tunnel.name = it
                        this@MainActivity.addTunnel(tunnel)
                    }
                }

                activity.runOnUiThread {
                    // The dialog suggests the decoded tunnel name, or the endpoint address when
                    // the name is blank.
                    val key = if (tunnel.name.isNullOrBlank())
                        tunnel.peerEndpointAddress
                        else URLDecoder.decode(tunnel.name, "UTF-8")
                    val cd = ConfirmDialog.create(
                        this@MainActivity, getString(R.string.import_tunnel_confirm),
                        getString(R.string.import_tunnel_confirm_desc),
                        Pair("Tunnel name", key)
                    )
                    cd.setLeftButton(getString(R.string.cancel), {
                        true
                    }, ConfirmDialog.ButtonStyle.GREEN_OUTLINE)
                    cd.setRightButton(getString(R.string.import_tunnel), {

                        // The text passed to the button callback becomes the tunnel name. Storing
                        // runs on its own thread, and only then is the fragment refresh posted to
                        // the UI thread, so the listing shows the saved tunnel.
                        Thread {
                            tunnelCall.invoke(it.text)

                            // reflesh tunnels listing
                            activity.runOnUiThread {
                                activity.refreshCurrentFragment()
                            }

                        }.start()
                        true
                    }, ConfirmDialog.ButtonStyle.GREEN)
                    cd.show()
                }
            }.start()

            return
        } catch (e: IllegalArgumentException) {
            // A value with a broken percent escape, or a number that doesn't parse, is a bad link.
            Toast.makeText(this, R.string.error_import_bad_key, Toast.LENGTH_SHORT).show()
        } catch (e: Throwable) {
            throw e
        }
    }

    /**
     * Recreates the current screen by popping its destination (inclusive) and navigating to it
     * again. There must be a current destination.
     */
    fun refreshCurrentFragment() {
        val navController = findNavController()
        val id = navController.currentDestination?.id!!
        navController.popBackStack(id, true)
        navController.navigate(id)
    }

    /**
     * The URIs travel as the "uri" ArrayList with type "share". The empty loop calls navigateUp
     * until it returns false, reaching the graph's start, because the action is defined from
     * FirstFragment.
     */
    private fun receiveFiles(uriList: List<Uri>) {
        val navController = findNavController(R.id.nav_host_fragment_content_main)

        val args = bundleOf(
            "type" to "share",
        )
        args.putParcelableArrayList("uri", ArrayList(uriList))
        do {} while (navController.navigateUp())

        navController.navigate(R.id.action_FirstFragment_to_AcceptFileShareFragment, args)
    }

    /**
     * Uses the same unwind-then-navigate pattern as receiveFiles. The name argument is added only
     * when the link carried one.
     */
    private fun acceptInvite(pubkey: String, name: String?) {
        val navController = findNavController()

        val args = bundleOf("pubkey" to pubkey, "type" to "invite")
        if (name != null) {
            args.putString("name", name)
        }

        do {} while (navController.navigateUp())
        navController.navigate(R.id.action_FirstFragment_to_RequestFragment, args)
    }


    /**
     * appBarConfiguration is assigned asynchronously in onCreate.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController()
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    fun findNavController(): NavController {
        return findNavController(R.id.nav_host_fragment_content_main)
    }

    /**
     * Any previous connection is disconnected before it is replaced. Passing null disconnects and
     * clears it.
     */
    fun bindConnection(conn: Connection?) {
        connection?.disconnect()
        connection = conn
    }

    /**
     * Launches the VPN consent screen from prepareVpn.
     */
    lateinit var resultLauncher: ActivityResultLauncher<Intent>


    @Deprecated("Use TunnelManager.")
    @Throws(Exception::class)
    fun disconnectVpn(tc: TunnelConfig) {
        MTLog.w("MainActivity","disconnect vpn (2)")
        VPNApplication.backend.setState(VPNApplication.tunnel, Tunnel.State.DOWN, null)
        VPNApplication.tunnelManager.disconnect()
    }


    /**
     * prepare returns null when consent is already granted, so nothing is launched. Otherwise the
     * consent screen opens, and the launcher's callback starts the VPN service on RESULT_OK.
     */
    fun prepareVpn() {
        // 1. Prepare
        val intent = GoBackend.VpnService.prepare(this)
        if (intent != null) resultLauncher.launch(intent)
    }

    /**
     * Writing 3 into shared marks an expired tunnel as handled, so each one is updated,
     * disconnected if selected, and announced only once. An alert appears only for tunnels without
     * a parent_id.
     */
    private fun checkExpiredTunnels() {
        for (tunnelEntry in VPNApplication.tunnelManager.tunnels.entries) {
            if (tunnelEntry.value.isExpired && tunnelEntry.value.shared != 3) {
                tunnelEntry.value.shared = 3
                VPNApplication.tunnelManager.update(tunnelEntry.value)

                if (VPNApplication.tunnel.uid==tunnelEntry.value.uid) {
                    VPNApplication.tunnelManager.disconnect()
                }

                if (tunnelEntry.value.parent_id == null) {
                    val activity = this
                    val name = tunnelEntry.value.name
                    // This runs from a background coroutine, so the dialog is posted to the UI
                    // thread.
                    activity.runOnUiThread {
                        AlertDialog.Builder(activity)
                            .setTitle("Shared tunnel \"" + name + "\" has expired")
                            .setPositiveButton(R.string.ok, null)
                            .show()
                    }
                }
            }
        }

    }

    /**
     * Off the UI thread, lastTunnel is restored as the current tunnel when it is not null, and
     * then expired tunnels are checked.
     */
    override fun onResume() {
        super.onResume()

        GlobalScope.launch {
            val tb = VPNApplication.lastTunnel

            if (tb!=null) {
                VPNApplication.tunnel.set(tb)
            }

            checkExpiredTunnels()
        }.start()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSIONS_REQUEST_CAMERA -> {
                // An empty result, as for a cancelled request, counts as denied.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Camera permissions are required for QR Scanner",
                        Toast.LENGTH_SHORT).show()
                }
            }
            PERMISSIONS_REQUEST_NOTIFICATION -> {
                val notify = if (grantResults.isEmpty()) false else grantResults[0] == PackageManager.PERMISSION_GRANTED
            }
        }
    }

    /**
     * The tunnel id to export, set before exportResultLauncher is launched. Values of 0 or below
     * mean nothing to export, and each export result resets it to -1.
     */
    var exportId: Long = -1

    /**
     * Writes configStrWithDummyPeer as bytes to the chosen URI. A null stream returns silently,
     * and IO errors are only printed, so the user gets no error.
     */
    private fun saveTunnelFileToUri(uri: Uri, tunnel: TunnelConfig) {
        try {
            val outputStream = contentResolver.openOutputStream(uri) ?: return
            outputStream.use {
                val b = tunnel.configStrWithDummyPeer.toByteArray()
                it.write(b)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    var exportResultLauncher: ActivityResultLauncher<Intent>

    /**
     * The remote destination path read by the upload callback. Set it before launching
     * filemanUploadResultLauncher.
     */
    var filemanUploadPath : String = ""
    var filemanUploadResultLauncher: ActivityResultLauncher<Intent>

    /**
     * The remote source path read by the download callback. Set it before launching
     * filemanDownloadResultLauncher.
     */
    var filemanDownloadPath : String = ""
    var filemanDownloadResultLauncher: ActivityResultLauncher<Intent>

    /**
     * registerForActivityResult must be called before the activity is started, so all four
     * launchers are registered during construction.
     */
    init {
        resultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            Log.d("MainActivity", "result received: " + result.resultCode)
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = Intent(this, com.wireguard.android.backend.GoBackend.VpnService::class.java)
                startService(intent)
            }
        }

        exportId = -1
        exportResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data
                val uri = intent?.data
                // An export happens only when a URI was picked and exportId is positive. An id
                // that getTunnel cannot find is skipped.
                if (uri != null && exportId > 0) {
                    val tunToStore = VPNApplication.getTunnel(exportId)
                    if (tunToStore != null) {
                        saveTunnelFileToUri(uri, tunToStore)
                    }
                }
            }
            exportId = -1
        }

        filemanUploadPath = ""
        filemanUploadResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data
                val uri = intent?.data
                // Without a bound connection, a picked file is ignored with no message.
                if (uri != null) {
                    val conn = connection
                    if (conn != null) {
                        DownloadingDialog.uploadFile(conn, this, uri, filemanUploadPath)
                    }
                }
            }
            exportId = -1
        }

        filemanDownloadPath = ""
        filemanDownloadResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data
                val uri = intent?.data
                if (uri != null) {
                    val conn = connection
                    if (conn != null) {
                        // Downloads the remote filemanDownloadPath into the URI the user picked.
                        DownloadingDialog.doDownload(conn, this, filemanDownloadPath, uri)
                    }
                }
            }
            exportId = -1
        }
    }

    fun navigate(it: Int, args: Bundle) {
        findNavController().navigate(it, args)
    }

    /**
     * Creates a placeholder tunnel holding only a fresh key pair and shares an invite link for it
     * as plain text. uid 0 makes addTunnel add rather than update, and autoselect false keeps the
     * current selection.
     */
    fun inviteTunnel() {
        val keys = KeyPair()
        val privateKey = keys.getPrivateKey().toBase64()
        val publicKey = keys.getPublicKey().toBase64()
        val tunnelConfig = TunnelConfig(0,
            "Requested tunnel",
            "",
            privateKey, publicKey, "", "", "", "",
            "", "", 0, "", null, 1)

        // Storing runs on a separate thread. The invite URL below is built from the same config
        // object straight away and does not wait for storage.
        Thread {
            addTunnel(tunnelConfig, false)
        }.start()

        // The device name is used only from API 25 on; older versions pass an empty string.
        val deviceName = if (Build.VERSION.SDK_INT >= 25) VPNApplication.getDeviceName() else ""

        val url = tunnelConfig.getInviteUrl(deviceName)

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT,
            "Hey! Can you add me to your Back To Home network?\nClick here to ad me: $url")
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, null))
    }

    /**
     * The request codes tell permission results apart in onRequestPermissionsResult, and the
     * notification ids identify status and upload notifications.
     */
    companion object {
        const val NOTIFICATION_NETSTATUS_ID = 670
        const val NOTIFICATION_UPLOAD_ID = 671

        const val PERMISSIONS_REQUEST_CAMERA = 4
        const val PERMISSIONS_REQUEST_NOTIFICATION = 5
    }
}
