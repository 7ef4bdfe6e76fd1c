package com.dalnorel.mobile

import android.app.Activity
import android.content.Intent
import android.webkit.JavascriptInterface

/** Pont JavaScript des téléchargements, exposé à la WebView comme window.DalnorelDownloads. */
class DownloadBridge(private val activity: Activity) {

    @JavascriptInterface
    fun start(id: String, url: String, title: String, fileName: String, metaJson: String?) =
        DownloadHub.download(activity.applicationContext, id, url, title, fileName, metaJson)

    /** Sélecteur de dossier (SAF) ; le résultat arrive dans MainActivity.onActivityResult (7771). */
    @Suppress("DEPRECATION")
    @JavascriptInterface
    fun pickFolder() = activity.runOnUiThread {
        activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 7771)
    }

    @JavascriptInterface
    fun folder(): String = DownloadHub.folderName(activity) ?: ""
}
