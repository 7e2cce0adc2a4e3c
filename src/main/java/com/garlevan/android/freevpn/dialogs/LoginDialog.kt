/*
 * Shows a non-cancelable dialog that first brings up the VPN tunnel for one TunnelConfig and then
 * logs into the router through it. The flow runs create, then show, then doVpnConnect; the
 * helper's success callback calls doLogin, which builds a Connection and connects it on a
 * background thread. The Connection callbacks either hand the connection to onSuccess and close
 * the dialog, or switch to manual entry, where the Connect button calls doLogin again. The state
 * field records the current phase so dismiss knows what to cancel. Callbacks may arrive off the
 * main thread, so view changes are posted through the ui handler.
 */
package com.garlevan.android.freevpn.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.material.materialswitch.MaterialSwitch
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.VPNApplication
import com.garlevan.android.freevpn.api.connection.Connection
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaInfo
import com.garlevan.android.freevpn.api.nova.NovaUserman
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig
import com.garlevan.android.freevpn.utils.VpnConnectionHelper
import com.garlevan.android.freevpn.utils.extensions.setVisible

/**
 * The constructor is private; instances come from create, which inflates the layout and prepares
 * the builder.
 */
class LoginDialog private constructor(private val context: Context,
                                      private val view: View,
                                      private val tunnelConfig: TunnelConfig,
                                      private val builder: AlertDialog.Builder,
                                      private val onSuccess: (Connection) -> Unit) {

    /**
     * Stays null until show builds it, and is reset to null by dismiss.
     */
    private var dialog: Dialog? = null
    /**
     * Posts view updates to the main thread, because VPN and Connection callbacks can run on other
     * threads.
     */
    private val ui = Handler(Looper.getMainLooper())
    private var connection: Connection? = null

    /**
     * Set after the first automatic login errors or times out. Credentials are saved only when
     * this is set, so logins with the stored values never rewrite the config.
     */
    private var loginFailed: Boolean = false

    private val titleText: TextView = view.findViewById(R.id.titleText)
    private val messageText: TextView = view.findViewById(R.id.messageText)
    private val errorText: TextView = view.findViewById(R.id.errorText)
    private val errorLayout: LinearLayout = view.findViewById(R.id.errorView)
    private val loginFields: LinearLayout = view.findViewById(R.id.loginFields)
    private val waitText: TextView = view.findViewById(R.id.waitText)
    private val cancelButton: Button = view.findViewById(R.id.buttonCancel)
    private val connectButton: Button = view.findViewById(R.id.buttonConnect)
    private val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    private val loginText: EditText = view.findViewById(R.id.loginText)
    private val passwordText: EditText = view.findViewById(R.id.passwordText)
    private val rememberSwitch: MaterialSwitch = view.findViewById(R.id.rememberSwitch)

    private var state: LoginState = LoginState.INIT

    enum class LoginState {
        INIT,
        CONNECTING_VPN,
        CONNECTING_ROUTER,
        USER,
        DONE
    }

    /**
     * Prefills the stored credentials, using "admin" as the user when none is stored. The fields
     * and Connect button stay hidden until an automatic login fails.
     */
    init {
        loginText.setText(tunnelConfig.loginUser ?: "admin")
        passwordText.setText(tunnelConfig.loginPassword ?: "")
        rememberSwitch.isChecked = true
        connectButton.setVisible(false)
        loginFields.setVisible(false)
        setTitle(context.getString(R.string.login_dialog_title_connect_to, tunnelConfig.name))
        setError("")
        setDialogMargins(context, DIALOG_PADDING_DP)
        (view.layoutParams as? LinearLayout.LayoutParams)?.let {
            val padInPixels = (DIALOG_PADDING_DP * context.resources.displayMetrics.density).toInt()
            it.marginStart = padInPixels
            it.marginEnd = padInPixels
        }

        cancelButton.setOnClickListener { dismiss() }
        connectButton.setOnClickListener { doLogin() }
    }

    private fun setTitle(s: String) {
        titleText.setVisible(s.isNotBlank())
        titleText.text = s
    }

    private fun setTitle(id: Int) {
        setTitle(context.getString(id))
    }

    private fun setMessage(s: String) {
        messageText.setVisible(s.isNotBlank())
        messageText.text = s
    }

    private fun setMessage(id: Int) {
        setMessage(context.getString(id))
    }

    /**
     * A blank string hides the error row. A non-blank one also hides the spinner and wait text, so
     * each failure path only needs to call this.
     */
    private fun setError(s: String) {
        errorLayout.setVisible(s.isNotBlank())
        errorText.text = s
        if (s.isNotBlank()) {
            setWaiting(false)
        }
    }

    fun setWaiting(state: Boolean) {
        waitText.setVisible(state)
        progressBar.setVisible(state)
    }

    private fun setError(id: Int) {
        setError(context.getString(id))
    }

    /**
     * The success callback chains straight into doLogin. A failure callback and a refused call
     * both show the same error. A refused call means the helper is null or connect does not return
     * true.
     */
    private fun doVpnConnect() {
        state = LoginState.CONNECTING_VPN
        ui.post {
            loginFields.setVisible(false)
            setWaiting(true)
            setError("")
            setMessage(R.string.login_dialog_vpn_connecting)
        }
        if (VpnConnectionHelper.instance?.connect(
            tunnelConfig,                       // connect to tunnel
            { doLogin() },                      // do login request to router
            {
                ui.post {   // if failed, show error
                    progressBar.setVisible(false)
                    setMessage("")
                    setError(R.string.vpn_connection_failed)
                }
            }) != true) {                       // refused: no callback runs
            ui.post {
                progressBar.setVisible(false)
                setMessage("")
                setError(R.string.vpn_connection_failed)
            }
        }
    }

    /**
     * Runs both after the tunnel comes up and from the Connect button, so a retry uses whatever
     * the user typed into the fields.
     */
    private fun doLogin() {
        state = LoginState.CONNECTING_ROUTER
        ui.post {
            connectButton.setVisible(false)
            loginFields.setVisible(false)
            setWaiting(true)
            setError("")
            setMessage(R.string.login_dialog_router_connecting)
        }

        // The credentials come from the fields, not from tunnelConfig, so edits made during manual
        // entry take effect.
        val msg = Message()
            .addField(NovaUserman.USER_NAME, loginText.text.toString())
            .addField(NovaUserman.USER_PASSWORD, passwordText.text.toString())
            // The system property "vpn.gateway" points the gateway elsewhere (e.g. at this machine).
            .addField(NovaInfo.HOST, System.getProperty("vpn.gateway", "192.168.216.1"))
            .addField(NovaInfo.LOAD_JGMS, false)

        connection = Connection.create(msg, object : Connection.MtNotifier {
            override fun onConnected(connection: Connection) {
                // When bit 128 of the permissions is clear, the login is rejected and the
                // connection is closed. The fields and Connect button are not shown again on this
                // path.
                if ((connection.getPermissions() and 128) == 0) {
                    state = LoginState.USER
                    ui.post {
                        setError(R.string.error_not_enough_permissions)
                    }
                    connection.disconnect()
                } else {
                    state = LoginState.DONE
                    // Saves the credentials only when a manual retry succeeded and the remember
                    // switch is on.
                    if (loginFailed) {
                        if (rememberSwitch.isChecked) {
                            tunnelConfig.loginUser = loginText.text.toString()
                            tunnelConfig.loginPassword = passwordText.text.toString()
                            VPNApplication.tunnelManager.update(tunnelConfig)
                        }
                    }
                    // The state is already DONE here, so the dismiss that follows does not
                    // disconnect the connection handed to onSuccess.
                    onSuccess(connection)
                    dismiss()
                }
            }

            // Drops the failed connection, so a later dismiss has nothing to disconnect, then
            // reveals the credential fields for a retry.
            override fun showError(err: String) {
                ui.post { setError(err) }
                loginFailed = true
                connection = null
                doManualLogin()
            }

            override fun onTimeout() {
                ui.post { setError(R.string.error_timed_out) }
                loginFailed = true
                connection = null
                doManualLogin()
            }

            override fun disconnect(reasonid: Int) { }

            override fun disconnect(reason: String) { }

            override fun onNewConfig(m: Message) { }

            override fun setDevStatus(status: String) { }

            override fun setStatus(status: String) { }
        })

        // The connect call runs off the main thread. Its results arrive only through the notifier
        // above.
        Thread {
            connection?.connect(context)
        }.start()
    }

    /**
     * Leaves the error text visible above the reopened fields, because it does not clear it.
     */
    private fun doManualLogin() {
        state = LoginState.USER
        ui.post {
            setMessage(R.string.login_dialog_connection_info)
            loginFields.setVisible(true)
            connectButton.setVisible(true)
        }
    }

    companion object {
        private const val DIALOG_PADDING_DP = 24

        /**
         * Sets cancelable to false, so back presses and outside taps do not close the dialog; only
         * Cancel or a successful login does.
         */
        fun create(context: Context, tunnelConfig: TunnelConfig, onSuccess: (Connection) -> Unit): LoginDialog {
            val v = LayoutInflater.from(context).inflate(R.layout.dialog_login, null)
            val builder = AlertDialog.Builder(context)
            builder.setCancelable(false)
            builder.setView(v)
            builder.setCancelable(false)
            return LoginDialog(context, v, tunnelConfig, builder, onSuccess)
        }
    }

    /**
     * Does nothing until the dialog exists. horizontalMargin is a fraction of the screen width:
     * 48px on a 1080px-wide screen gives about 0.044. On Android R and later, the params are
     * applied again on every insets pass.
     */
    private fun setDialogMargins(context: Context, paddingDp: Int) {
        dialog?.window?.let { window ->
            val metrics = context.resources.displayMetrics
            val paddingPixels = (paddingDp * metrics.density).toInt()

            val params = WindowManager.LayoutParams()
            params.copyFrom(window.attributes)
            params.gravity = Gravity.CENTER

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.decorView.setOnApplyWindowInsetsListener { view, windowInsets ->
                    var systemBarsInsets = windowInsets.getInsets(WindowInsets.Type.systemBars())
                    params.width = WindowManager.LayoutParams.MATCH_PARENT
                    params.horizontalMargin = paddingPixels.toFloat() / metrics.widthPixels
                    window.attributes = params
                    view.onApplyWindowInsets(windowInsets)
                }

            } else {
                var insets = Rect()
                window.decorView.getWindowVisibleDisplayFrame(insets)

                params.width = WindowManager.LayoutParams.MATCH_PARENT
                params.horizontalMargin = paddingPixels.toFloat() / metrics.widthPixels
                window.attributes = params
            }
            window.attributes = params
        }
    }

    /**
     * Cleanup depends on the phase. A pending tunnel is cancelled, and a pending router login is
     * disconnected. In the USER and DONE states, nothing is torn down.
     */
    fun dismiss() {
        dialog?.dismiss()
        dialog = null

        when (state) {
            LoginState.CONNECTING_VPN -> {
                VpnConnectionHelper.instance?.cancel()
            }
            LoginState.CONNECTING_ROUTER -> {
                connection?.disconnect()
                connection = null
            }
            else -> { }
        }
    }

    /**
     * Reuses the dialog after the first call. Each call starts a new VPN connect attempt.
     */
    fun show() {
        if (dialog == null) {
            dialog = builder.create()
            dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        dialog?.show()
        doVpnConnect()
    }

}
