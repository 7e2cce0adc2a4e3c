package com.garlevan.android.freevpn.views

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

/**
 * SurfaceView that, once setAspectRatio has been called, measures itself to the largest size of
 * that width:height ratio fitting in the space it is given. Until then it measures like a plain
 * SurfaceView.
 */
class AutoFitSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr) {

    // width / height, or 0 while no ratio is set
    private var aspectRatio = 0f

    /**
     * Only the ratio of the two values matters, e.g. 1280 x 720 and 16 x 9 measure alike.
     */
    fun setAspectRatio(width: Int, height: Int) {
        aspectRatio = if (width > 0 && height > 0) width.toFloat() / height else 0f
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (aspectRatio == 0f) return

        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The full width is kept when the height allows it, otherwise the full height.
        if (height == 0 || width < height * aspectRatio) {
            setMeasuredDimension(width, (width / aspectRatio).toInt())
        } else {
            setMeasuredDimension((height * aspectRatio).toInt(), height)
        }
    }
}
