package com.fenbezo.tap.tapchampsplugin.sneaker

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fenbezo.tap.tapchampsplugin.sneaker.interfaces.OnSneakerDismissListener

/**
 * Shows one custom view in a container for a while, then removes it and tells its listener.
 */
class Sneaker private constructor(private val container: ViewGroup) {
    private val layout = FrameLayout(container.context)
    private var duration = 3000L
    private var listener: OnSneakerDismissListener? = null

    companion object {
        fun with(container: ViewGroup) = Sneaker(container)
    }

    fun setDuration(ms: Int): Sneaker {
        duration = ms.toLong()
        return this
    }

    fun setOnSneakerDismissListener(l: OnSneakerDismissListener): Sneaker {
        listener = l
        return this
    }

    /**
     * The sneaker's own layout, the parent that a custom view is inflated against.
     */
    fun getView(): ViewGroup = layout

    fun sneakCustom(view: View): Sneaker {
        layout.addView(view)
        container.addView(layout)
        Handler(Looper.getMainLooper()).postDelayed({
            container.removeView(layout)
            listener?.onDismiss()
        }, duration)
        return this
    }
}
