package com.fenbezo.tap.tapchampsplugin

import android.util.Base64
import java.security.MessageDigest

object HashUtils {
    /**
     * Base64, without line breaks, of the SHA-256 of s in UTF-8.
     */
    fun base64Sha256String(s: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }
}
