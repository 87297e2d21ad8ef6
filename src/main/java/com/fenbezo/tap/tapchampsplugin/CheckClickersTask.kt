/*
 * Waits, asks the server over the socket for package names, checks the device against them and
 * reports any hit as a userFraud event. One JSON object carries the package name, uuid, token and
 * device data into both sends, so the report repeats the request plus name and value. The check
 * runs later in the socket's acknowledgement callback, outside this coroutine and its try block.
 */
package com.fenbezo.tap.tapchampsplugin

import android.content.Context
import io.socket.client.Ack
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

suspend fun checkClickersTask(
    timeMillis: Long, service: OverlayService, uuid: String,
    ctx: Context
) {
    delay(timeMillis)
    try {
        val trackObject = JSONObject()
        trackObject.put("packagename", service.mPackageName)
        trackObject.put("uuid", uuid)
        trackObject.put("token", service.mJwtToken)
        trackObject.put("device", service.mDeviceJSON)
        // Request signature: seconds timestamp followed by the shared salt, hashed
        val timestamp: Long = System.currentTimeMillis() / 1000
        val input: String = String.format(Locale.US, "%d%s", timestamp, "HASH_SALT_PLACEHOLDER")
        val hash: String = HashUtils.base64Sha256String(input)
        trackObject.put("timestamp", timestamp.toInt())
        trackObject.put("hash", hash)
        if (service.mIOSocket != null) {
            // The lambda captures trackObject and changes it after this send, reusing it for the
            // fraud report.
            service.mIOSocket!!.emit("autoClickerList", trackObject, Ack { args ->
                if (args[0] != null) {
                    val packages = ArrayList<String>()
                    try {
                        val packageNames = args[0] as JSONArray
                        for (i in 0 until packageNames.length()) {
                            packages.add(packageNames.getString(i))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } catch (e: ClassCastException){

                    }
                    val autoClicker: String? = AutoClickDetector.getInstance().checkAutoClickers(ctx, packages)
                    if (autoClicker != null ) {
                        try {
                            trackObject.put("name", "autoClicker")
                            trackObject.put("value", autoClicker)
                            // Signed again with a fresh timestamp because the reply arrives some
                            // time after the first signature was made.
                            val timestamp: Long = System.currentTimeMillis() / 1000
                            val input: String = String.format(Locale.US, "%d%s", timestamp, "HASH_SALT_PLACEHOLDER")
                            val hash: String = HashUtils.base64Sha256String(input)
                            trackObject.put("timestamp", timestamp.toInt())
                            trackObject.put("hash", hash)
                            if (service.mIOSocket != null) {
                                service.mIOSocket!!.emit("userFraud", trackObject)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        }
    } catch (e: JSONException) {
        e.printStackTrace()
    }
}
