package com.dalnorel.mobile

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * Pont JavaScript <-> auto-update natif, exposé à la WebView.
 *
 *   info()    -> JSON { app, installedCode, installedName, downloading, available (si présente) }
 *   check()   -> émet l'événement 'dalnorel-app-update' { type:'checked', value }
 *   update()  -> lance la mise à jour disponible
 */
class UpdateBridge(private val activity: Activity, private val web: WebView) {

    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun info(): String {
        // Read once so the null check and the fields use the same object.
        val avail = AppUpdater.available
        return JSONObject().apply {
            put("app", "mobile")
            put("installedCode", AppUpdater.installedCode(activity))
            put("installedName", AppUpdater.installedName(activity))
            put("downloading", AppUpdater.downloading)
            if (avail != null) put("available", avail.json())
        }.toString()
    }

    @JavascriptInterface
    fun check() {
        // The lookup runs on its own thread, off the thread that calls the bridge.
        Thread({
            val info = AppUpdater.check(activity)
            // The value is spliced into the script as a JSON object literal or the literal null.
            val value = info?.json()?.toString() ?: "null"
            // Dispatched on the main thread, where WebView calls must be made.
            AppUpdater.event(web, "checked", value)
        }, "update-check-js").start()
    }

    @JavascriptInterface
    fun update() {
        // Does nothing until a check has found an update.
        val available = AppUpdater.available ?: return
        main.post { AppUpdater.runUpdate(activity, available, web) }
    }
}
