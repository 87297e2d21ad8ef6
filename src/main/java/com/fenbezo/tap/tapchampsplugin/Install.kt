/*
 * Resolves a tracking link into a store page for one package and then watches that package's
 * install. install loads the link in an off-screen WebView. Its InstallWebViewClient records
 * redirects and, on every page start or finish, reschedules followLink on the main looper. The
 * first run that sees a store URL naming the package sets the client's finished flag, opens that
 * URL and reports the encoded redirect path. checkInstalling then polls PackageInstaller sessions
 * on an IO coroutine and reports start, progress, success, cancellation or inactivity to the
 * listener.
 */
package com.fenbezo.tap.tapchampsplugin

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.safedk.android.utils.Logger
import com.fenbezo.tap.tapchampsplugin.FenbeZoPlugin.FenbeZoPluginListener

import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Install(private val mAct: Activity, private val mMasterPackageName: String) {
    /**
     * Main dispatcher, so install creates and drives the WebView on the UI thread; checkInstalling
     * moves its polling to IO explicitly.
     */
    private var scope = CoroutineScope(Dispatchers.Main)
    private val weakContext = WeakReference(mAct.applicationContext)
    /**
     * Assigned only inside install; each call replaces the previous WebView.
     */
    private lateinit var webView: WebView


    /**
     * Returned as a Runnable so the client's handler can post it and cancel it if a later page
     * event arrives first; url is fixed when the run is scheduled.
     */
    private fun followLink(
        act: Activity,
        client: InstallWebViewClient,
        packageName: String,
        url: String,
        listener: FenbeZoPluginListener?
    ): Runnable {
        return Runnable {
            // Opens the store link only once, after the redirect chain has settled on it
            if (!client.finished && isURLCorrect(packageName, url)) {
                // Set before startActivity, so later runs from the same client do nothing even if
                // starting the activity throws.
                client.finished = true

                try {
                    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
                    act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    // The path is each recorded URL, URL-encoded and joined with ';'. For example,
                    // redirects "a b" and "c" give "a+b;c".
                    listener?.onInstallLinkSuccess(packageName, client.computeRedirectPath())
                    checkInstalling(act, packageName, listener)
                } catch (e: ActivityNotFoundException) {
                    Log.d("FenbeZo", e.toString())
                    listener?.onInstallInactive(packageName)
                }
            }
        }
    }

    internal fun checkInstalling(
        act: Activity,
        packageName: String,
        listener: FenbeZoPluginListener?
    ) {
        scope.launch(Dispatchers.IO) {

            val startTime = System.currentTimeMillis()
            var installStarted = false

            // Polls the package installer until the install succeeds, is cancelled or never starts
            while (true) {
                // True only when the package has a launch intent. A package without a launcher
                // activity therefore counts as not installed here.
                val installed = isInstalled(packageName)
                if (isInstalling(packageName)) {

                    if (!installStarted) {
                        // Brings the app back to the foreground once the install has started
                        withContext(Dispatchers.Main) {
                            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
                            act.applicationContext.startActivity(
                                Intent(
                                    act,
                                    act::class.java
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                        installStarted = true
                        listener?.onInstallStart(packageName)
                        // Together with the loop's 3000 ms delay, the first progress report comes
                        // about 8 s after the session is first seen.
                        delay(5000)
                    } else {
                        // Returns -1 if the session disappeared between this call and
                        // isInstalling.
                        val progress = getInstallProgress(packageName)
                        listener?.onInstallProgress(packageName, progress)
                    }

                } else {
                    if (installed) {
                        listener?.onInstallSuccess(packageName)
                        break
                    } else {
                        // A session was seen earlier but has now gone without the app becoming
                        // launchable, so the install is treated as abandoned.
                        if (installStarted) {
                            listener?.onInstallCancelled(packageName)
                            break
                        } else {
                            // 2 * 60 * 1000 = 120000 ms. At one check every 3 s, that is about 40
                            // checks without any session before giving up.
                            if (System.currentTimeMillis() - startTime > 2 * 60 * 1000) {
                                listener?.onInstallInactive(packageName)
                                break
                            }
                        }
                    }
                }
                delay(3000)
            }
        }
    }

    private fun isInstalled(packageName: String): Boolean {
        val pm = mAct.packageManager
        return pm.getLaunchIntentForPackage(packageName) != null
    }

    private fun isInstalling(packageName: String): Boolean {
        val pm = mAct.packageManager
        val allSessions = pm.packageInstaller.allSessions
        for (session in allSessions) {
            // Returns on the first session for this package; the session's state is not checked.
            if (session.appPackageName != null && session.appPackageName == packageName) {
                return true
            }
        }
        return false
    }

    internal fun isURLCorrect(packageName: String, url: String?): Boolean {
        if (url != null) {
            if (url != "") {
                if (url.contains("play.google.com") || url.contains("market"))
                    return if (url.contains("id=")) url.contains(packageName) else false
            }
        }
        return false
    }

    private fun getInstallProgress(packageName: String): Float {
        val pm = mAct.packageManager
        val allSessions = pm.packageInstaller.allSessions
        for (session in allSessions) {
            if (session.appPackageName != null && session.appPackageName == packageName) {
                return session.progress.toFloat()
            }
        }

        // -1 means no session for the package was found.
        return -1f
    }

    fun onDestroy() {
    }

    fun install(packageName: String, trackingLink: String, listener: FenbeZoPluginListener?) {
        // If the package is already launchable, nothing runs and the listener is not called.
        if (!isInstalled(packageName)) {
            scope.launch {
                try {
                    webView = WebView(mAct)
                    webView.settings.javaScriptEnabled = true
                    webView.webViewClient = InstallWebViewClient(mAct, packageName, listener)
                    webView.loadUrl(trackingLink)
                } catch (e: Exception) {
                    Log.d("FenbeZoPlugin", e.toString())
                    e.printStackTrace()
                    listener?.onInstallInactive(packageName)
                }
            }
        }
    }

    /**
     * One instance per install call, each with its own finished flag, pending runs and redirect
     * list.
     */
    inner class InstallWebViewClient(
        private val mAct: Activity,
        private val mPackageName: String,
        private val mListener: FenbeZoPluginListener?
    ) : WebViewClient() {
        var finished = false

        /**
         * Uses the main looper, so followLink's startActivity and the finished flag are only
         * touched on the UI thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val shortDelay = 500L
        private val longDelay = 15000L

        /**
         * Keeps first-seen order; addRedirectPath drops repeated URLs.
         */
        private val redirectPaths = mutableListOf<String>()

        private fun addRedirectPath(url: String){
            if (redirectPaths.contains(url)){
                return
            }
            Log.d("TAPCHAMPSPLUGIN", "Redirect: $url")
            redirectPaths.add(url)
        }

        fun computeRedirectPath(): String {
            val stringBuilder = StringBuilder()
            val size = redirectPaths.size
            for (i in 0 until size) {
                try {
                    stringBuilder.append(URLEncoder.encode(
                        redirectPaths[i],
                        "utf-8"
                    ))
                    // The separator goes only between entries. An entry whose encoding fails is
                    // skipped, but any separator already written stays.
                    if (i != redirectPaths.size - 1){
                        stringBuilder.append(";")
                    }
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
            return stringBuilder.toString()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // Cancels the pending run from the last event, so only the newest URL is checked. A
            // finished page swaps the 15 s wait for a 500 ms one.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(
                followLink(mAct, this, mPackageName, url ?: "", mListener),
                shortDelay
            )

        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            handler.removeCallbacksAndMessages(null)
            // Covers a page that starts but never finishes: its URL is still checked after 15 s if
            // no newer event cancels the run.
            handler.postDelayed(
                followLink(mAct, this, mPackageName, url ?: "", mListener),
                longDelay
            )
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest
        ): Boolean {
            // Returning false lets the WebView continue the navigation itself; the URL is only
            // recorded for computeRedirectPath.
            addRedirectPath(request.url.toString())
            return false
        }
    }
}
