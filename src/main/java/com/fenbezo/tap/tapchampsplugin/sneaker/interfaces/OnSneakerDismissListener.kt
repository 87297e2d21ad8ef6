package com.fenbezo.tap.tapchampsplugin.sneaker.interfaces

interface OnSneakerDismissListener {
    fun onDismiss()
}
