/*
 * Mutable pair of flags for foreground and whitelist state.
 */
package com.fenbezo.tap.tapchampsplugin

class ForegroundResult (
    var isInForeground: Boolean,
    var isWhitelisted: Boolean
)
