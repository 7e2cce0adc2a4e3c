/*
 * Animates a view's height or alpha with custom Animation objects that change the view's own
 * properties each frame, and switches its visibility at the start or end. expand grows a view from
 * zero height to its measured content height, and collapse shrinks it from its last measured
 * height to GONE. fadeIn and fadeOut ramp alpha between 0 and 1 and end visible or INVISIBLE. When
 * no duration is given, the height animations run one millisecond per density-independent pixel of
 * height.
 */
package com.garlevan.android.freevpn.utils.extensions

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

fun View.expand(duration: Long? = null) {
    // Measures before the height is zeroed, so targetHeight holds the content height to grow to.
    measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    val targetHeight = getMeasuredHeight()
    // Height goes to 0 before the view is made visible, so it does not show at full size for a
    // frame.
    layoutParams.height = 0
    visibility = View.VISIBLE
    val anim: Animation = object : Animation() {
        override fun willChangeBounds(): Boolean {
            return true
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // on 1.0 time wrap_content
            layoutParams.height =
                if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
            requestLayout()
        }
    }

    if(duration != null)
        anim.duration = duration
    else
        anim.duration = (targetHeight / this.context.resources.displayMetrics.density).toInt().toLong()
    startAnimation(anim)
}

fun View.collapse(duration: Long? = null) {
    // Uses the height from the last measure pass, so the view should already have been laid out.
    val initialHeight = measuredHeight
    val anim: Animation = object : Animation() {
        override fun willChangeBounds(): Boolean {
            return true
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            if (interpolatedTime == 1f) {
                // The last interpolated height stays in layoutParams, and expand resets it to 0
                // before growing again.
                visibility = View.GONE
            } else {
                // Example: an initial height of 200 at time 0.25 gives 200 - 50 = 150.
                layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                requestLayout()
            }
        }
    }
    if(duration != null)
        anim.duration = duration
    else
        anim.duration = (initialHeight / this.context.resources.displayMetrics.density).toInt().toLong()
    startAnimation(anim)
}
fun View.fadeIn(duration: Long? = null) {
    val targetAlpha = 1
    // Alpha is set to 0 before the view becomes visible, so it does not appear opaque for a frame.
    alpha = 0f
    visibility = View.VISIBLE
    val anim: Animation = object : Animation() {
        override fun willChangeBounds(): Boolean {
            return true
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Alpha follows the interpolated time directly and is pinned to 1 at the end.
            alpha = if (interpolatedTime >= 1f) 1f else interpolatedTime * 1f
            requestLayout()
        }
    }

    if(duration != null)
        anim.duration = duration
    else
        anim.duration = (targetAlpha / this.context.resources.displayMetrics.density).toInt().toLong()
    startAnimation(anim)
}

fun View.fadeOut(duration: Long? = null) {
    val initialAlpha = 1
    val anim: Animation = object : Animation() {
        override fun willChangeBounds(): Boolean {
            return true
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            if (interpolatedTime >= 1f) {
                // INVISIBLE keeps the view's space in the layout, and alpha stays at its last
                // value until fadeIn resets it to 0.
                visibility = View.INVISIBLE
            } else {
                // Example: time 0.4 gives alpha 0.6.
                alpha = initialAlpha - (initialAlpha * interpolatedTime) * 1f
                requestLayout()
            }
        }
    }
    if(duration != null)
        anim.duration = duration
    else
        anim.duration = (initialAlpha / this.context.resources.displayMetrics.density).toInt().toLong()
    startAnimation(anim)
}
fun View.setVisible(visible: Boolean, gone: Boolean = true) {
    // When hiding, gone chooses GONE, which frees the layout space, over INVISIBLE.
    visibility = if(visible) View.VISIBLE else if(gone) View.GONE else View.INVISIBLE
}
