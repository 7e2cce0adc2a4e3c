/*
 * Shares a tunnel's install link through the system chooser. If the optional message carries a
 * private key, that key is first copied into the config. When hasPrivateKey() then reports a key,
 * the share runs only after the user confirms a warning dialog, and Cancel just closes the dialog.
 */
package com.garlevan.android.freevpn.tunnels.utils

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.api.message.Message
import com.garlevan.android.freevpn.api.nova.NovaBth
import com.garlevan.android.freevpn.tunnels.model.TunnelConfig

// generate config and send intent
fun launchShareIntent(tunnelConfig: TunnelConfig, context: Context, tunnelMsg: Message?) = with(tunnelConfig) {
	// This is a lambda so the share can run either straight away or from the dialog's OK button.
	val doShare = {
		val shareUrl = this.getShareUrl(ifacePubKey)

		val sendIntent = Intent().apply {
			action = Intent.ACTION_SEND
			putExtra(Intent.EXTRA_TEXT, "Click here to install Back To Home configuration: " + shareUrl)
			this.type = "text/plain"
		}

		val shareIntent = Intent.createChooser(sendIntent, null)
		context.startActivity(shareIntent)
	}

	tunnelMsg?.let { tmsg ->
		if (!tmsg.get(NovaBth.PRIVATE_KEY, "").isNullOrBlank()) {
			this.ifacePrivKey = tmsg.get(NovaBth.PRIVATE_KEY, "")
		}
	}

	if (this.hasPrivateKey()) {
		AlertDialog.Builder(context)
				.setTitle(R.string.warning_share_has_private_key_title)
				.setMessage(R.string.warning_share_has_private_key_message)
				.setPositiveButton(R.string.ok) { _, _ ->
					doShare.invoke()
				}.setNeutralButton(R.string.cancel, null).show()
	} else {
		doShare.invoke()
	}
}
