/*
 * Shows a status popup made of a title, an optional message and a cancel button, inflated from a
 * custom layout and wrapped in an AlertDialog. create builds the view and the builder and returns
 * the wrapper. show turns the builder into a Dialog on first use. The cancel button runs onCancel
 * and then dismisses.
 */
package com.garlevan.android.freevpn.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.utils.extensions.setVisible

class CancelableStatusDialog private constructor(
    private val context: Context,
    private val builder: AlertDialog.Builder
) {
    /**
     * Read when the button is clicked, so it can be set after create or even after show; if it is
     * null the button only dismisses.
     */
    var onCancel: ((CancelableStatusDialog) -> Unit)? = null
    private fun invokeOnCancel() {
        onCancel?.invoke(this)
        dismiss()
    }

    private var dialog: Dialog? = null

    companion object {
        fun create(
            context: Context,
            title: String,
            message: String? = null,
            cancelable : Boolean = true
        ): CancelableStatusDialog {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_cancelable, null)
            val titleText = view.findViewById<TextView>(R.id.titleText)
            val messageText = view.findViewById<TextView>(R.id.messageText)
            val buttonCancel = view.findViewById<Button>(R.id.buttonCancel)
            (view.layoutParams as? LinearLayout.LayoutParams)?.apply {
                // Converts 24 dp to pixels and truncates, e.g. density 2.625 gives 63 px.
                val margin = (context.resources.displayMetrics.density * 24).toInt()
                marginStart = margin
                marginEnd   = margin
            }

            titleText.text = title
            messageText.text = message ?: ""
            // The message view is shown only when a message was passed; the text is set to empty
            // first so no layout text is left over.
            messageText.setVisible(message != null)
            val builder = AlertDialog.Builder(context)
            builder.setCancelable(false)
            builder.setView(view)
            builder.setCancelable(cancelable)

            val dialog = CancelableStatusDialog(context, builder)

            // When not cancelable the button is hidden and gets no listener, and the builder
            // blocks back and outside touches, so only a dismiss call from code closes it.
            if(cancelable){
                buttonCancel.visibility = View.VISIBLE
                buttonCancel.setOnClickListener { dialog.invokeOnCancel() }
            }else{
                buttonCancel.visibility = View.GONE
            }


            return dialog
        }
    }

    /**
     * Does nothing before the first show, since the Dialog is not built yet.
     */
    fun dismiss() {
        dialog?.dismiss()
    }

    /**
     * The Dialog is built once and reused, also after dismiss, since its content view can't go
     * into a second one.
     */
    fun show() {
        if (dialog == null) {
            dialog = builder.create()
            dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        dialog?.show()
    }
}
