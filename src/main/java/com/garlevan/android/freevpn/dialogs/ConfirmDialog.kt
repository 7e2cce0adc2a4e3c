/*
 * Builds a reusable confirm popup from a custom layout: an optional title, message and text input,
 * up to three buttons and an error line, wrapped in a non-cancelable AlertDialog. create inflates
 * the view, hides every button and returns the wrapper. Callers then chain setLeftButton,
 * setMiddleButton or setRightButton, each of which shows a button and attaches its handler, and
 * finally call show. A handler returns true to close the dialog, so it can check text, call
 * setError and return false to keep the dialog open. show builds the Dialog once and later calls
 * reuse it.
 */
package com.garlevan.android.freevpn.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.garlevan.android.freevpn.R
import com.garlevan.android.freevpn.utils.extensions.setVisible

class ConfirmDialog private constructor(
    private val context: Context,
    private val builder: AlertDialog.Builder,
    private val buttonLeft: MaterialButton,
    private val buttonMiddle: MaterialButton,
    private val buttonRight: MaterialButton,
    private val buttonLayout: LinearLayout,
    private val textInputLayout: TextInputLayout,
    private val errorText: TextView
) {
    private var onMiddle: ((ConfirmDialog) -> Boolean)? = null
    private var onPositive: ((ConfirmDialog) -> Boolean)? = null
    private var onNegative: ((ConfirmDialog) -> Boolean)? = null

    private fun invokeOnPositive() {
        if (onPositive?.invoke(this) == true) dismiss()
    }
    private fun invokeOnNegative() {
        if (onNegative?.invoke(this) == true) dismiss()
    }
    private fun invokeOnMiddle() {
        if (onMiddle?.invoke(this) == true) dismiss()
    }

    private var dialog: Dialog? = null

    companion object {
        fun create(
            context: Context,
            title: String? = null,
            message: String? = null,
            input: Pair<String, String>? = null
        ): ConfirmDialog {

            val view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null)
            val titleText = view.findViewById<TextView>(R.id.titleText)
            val messageText = view.findViewById<TextView>(R.id.messageText)
            val buttonLeft = view.findViewById<MaterialButton>(R.id.buttonNo)
            val buttonRight = view.findViewById<MaterialButton>(R.id.buttonYes)
            val buttonMiddle = view.findViewById<MaterialButton>(R.id.buttonMid)
            val buttonLayout = view.findViewById<LinearLayout>(R.id.buttonLayout)
            val textInputLayout = view.findViewById<TextInputLayout>(R.id.textInputLayout)
            val errorText = view.findViewById<TextView>(R.id.errorText)
            (view.layoutParams as? LinearLayout.LayoutParams)?.apply {
                // Converts 24 dp to pixels and truncates, e.g. density 2.0 gives 48 px.
                val margin = (context.resources.displayMetrics.density * 24).toInt()
                marginStart = margin
                marginEnd   = margin
            }

            titleText.text = title ?: ""
            messageText.text = message ?: ""
            titleText.setVisible(title != null)
            messageText.setVisible(message != null)

            // The input field appears only when a pair is passed; its first value becomes the hint
            // and its second the prefilled text, e.g. "Name" to "Home".
            textInputLayout.setVisible(input != null)

            // Every button starts hidden, so a button only appears once its setter is called.
            buttonRight.setVisibility(View.GONE)
            buttonMiddle.setVisibility(View.GONE)
            buttonLeft.setVisibility(View.GONE)
            if (input != null) {
                textInputLayout.hint = input.first
                textInputLayout.editText?.setText(input.second)
            }
            val builder = AlertDialog.Builder(context)
            // Back presses and outside touches never close this dialog; only a button handler
            // returning true, or a dismiss call, does.
            builder.setCancelable(false)
            builder.setView(view)
            val dialog = ConfirmDialog(context, builder, buttonLeft, buttonMiddle, buttonRight, buttonLayout, textInputLayout,errorText)

            buttonRight.setOnClickListener { dialog.invokeOnPositive() }
            buttonLeft.setOnClickListener  { dialog.invokeOnNegative() }
            buttonMiddle.setOnClickListener { dialog.invokeOnMiddle() }

            return dialog
        }
    }

    enum class ButtonStyle { GREEN, RED, GREEN_OUTLINE, RED_OUTLINE }

    /**
     * Reads the input field's current content at call time, so handlers see what the user typed.
     */
    val text: String get() = textInputLayout.editText?.text.toString()

    /**
     * Returns this via apply, so button setters can be chained before show.
     */
    fun setLeftButton(
        title: String,
        onClick: ((ConfirmDialog) -> Boolean)?,
        style: ButtonStyle = ButtonStyle.RED,
        @DrawableRes icon: Int = 0
    ) = apply {
        setButton(buttonLeft, title, onClick, style, icon)
    }

    fun setRightButton(
        title: String,
        onClick: ((ConfirmDialog) -> Boolean)?,
        style: ButtonStyle = ButtonStyle.GREEN,
        @DrawableRes icon: Int = 0
    ) = apply {
        setButton(buttonRight, title, onClick, style, icon)
    }

    fun setMiddleButton(
        title: String,
        onClick: ((ConfirmDialog) -> Boolean)?,
        style: ButtonStyle = ButtonStyle.GREEN,
        @DrawableRes icon: Int = 0
    ) = apply {
        buttonMiddle.visibility = View.VISIBLE
        setButton(buttonMiddle, title, onClick, style, icon)
    }

    private fun setButton(
        button: MaterialButton,
        title: String,
        onClick: ((ConfirmDialog) -> Boolean)?,
        style: ButtonStyle,
        @DrawableRes icon: Int
    ) {
        // Calling a setter again on the same button replaces its title and listener, so the last
        // setter wins.
        button.visibility = View.VISIBLE
        button.text = title
        // The dialog closes only when the handler returns true
        button.setOnClickListener {
            if (onClick?.invoke(this) == true) dismiss()
        }

        // An icon of 0 means no icon, and a previously set icon is then left as it was.
        if (icon != 0) {
            button.icon = button.context.getDrawable(icon)
            button.iconGravity = MaterialButton.ICON_GRAVITY_START
        }

        // Background tint to stroke color
        val container = when (style) {
            // The solid styles use one color for both fill and stroke. The outline styles use a
            // transparent fill with a colored stroke.
            ButtonStyle.GREEN ->
                ContextCompat.getColorStateList(context, R.color.accent).let { it to it }
            ButtonStyle.RED ->
                ContextCompat.getColorStateList(context, R.color.danger_red).let { it to it }
            ButtonStyle.GREEN_OUTLINE ->
                ContextCompat.getColorStateList(context, android.R.color.transparent) to
                        ContextCompat.getColorStateList(context, R.color.accent)
            ButtonStyle.RED_OUTLINE ->
                ContextCompat.getColorStateList(context, android.R.color.transparent) to
                        ContextCompat.getColorStateList(context, R.color.danger_red)
        }
        // A null color list from the lookup leaves the button's current tint or stroke unchanged.
        container.first?.let { button.backgroundTintList = it }
        container.second?.let { button.strokeColor = it }
    }



    /**
     * The dialog is kept, since its content view can't go into a second one; show shows it again.
     */
    fun dismiss() {
        dialog?.dismiss()
    }

    /**
     * The first call creates the Dialog with a transparent window, so the layout's own background
     * shows. Later calls reshow that same Dialog, so view changes made in between stay visible.
     */
    fun show() {
        if (dialog == null) {
            dialog = builder.create()
            dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        dialog?.show()
    }

    /**
     * This replaces the input type with plain multi-line text. With lines null, the field keeps
     * its current line count.
     */
    fun setMultiline(lines: Int? = null) {
        textInputLayout.editText?.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
        if (lines != null) {
            textInputLayout.editText?.setLines(lines)
        }
    }

    fun hideLeftButton() {
        buttonLeft.visibility = View.GONE
    }
    fun hideRightButton() {
        buttonRight.visibility = View.GONE
    }

    /**
     * The stacked buttons drop the side margins that kept them apart in a row; their layout params
     * must be LinearLayout.LayoutParams, or the casts throw.
     */
    fun setVertical() {
        buttonLayout.orientation = LinearLayout.VERTICAL
        (buttonLeft.layoutParams as LinearLayout.LayoutParams).marginEnd = 0
        (buttonRight.layoutParams as LinearLayout.LayoutParams).marginStart = 0
    }

    fun setError(err: String) {
        errorText.text = err
        // Any blank string hides the error line, e.g. setError(" ") hides it just as setError("")
        // does, while setError("Required") shows it.
        if (err.isBlank()) errorText.visibility = View.GONE
        else errorText.visibility = View.VISIBLE

    }

}
