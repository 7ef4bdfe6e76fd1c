package com.dalnorel.mobile

import android.content.Intent
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONArray

/** Pont JavaScript de la bibliothèque hors ligne (« Mes vidéos »), window.DalnorelLibrary. */
class LibraryBridge(private val activity: MainActivity) {

    /** Les vidéos présentes, chacune avec son titre d'affichage (displayTitle). */
    @JavascriptInterface
    fun list(): String {
        val arr = JSONArray(OfflineLibrary.listJson(activity))
        for (i in 0 until arr.length()) arr.getJSONObject(i).let { it.put("displayTitle", OfflineLibrary.displayTitle(it)) }
        return arr.toString()
    }

    @JavascriptInterface
    fun play(id: String, fromStart: Boolean) = activity.startActivity(
        Intent(activity, OfflinePlayerActivity::class.java).putExtra("id", id).putExtra("fromStart", fromStart))

    @JavascriptInterface
    fun remove(id: String): Boolean = OfflineLibrary.remove(activity, id)

    /** Confie le fichier à une autre appli, avec une Uri qu'elle peut lire. */
    @JavascriptInterface
    fun openWith(id: String) {
        val e = OfflineLibrary.find(activity, id) ?: return
        val path = e.optString("path", "")
        val uri = if (path.isNotBlank()) FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", File(path))
            else OfflineLibrary.playUri(e) ?: return
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(view, "Ouvrir avec…"))
    }

    @JavascriptInterface
    fun goOnline() = activity.runOnUiThread { activity.goOnline(true) }
}
