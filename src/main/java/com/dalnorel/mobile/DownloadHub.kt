package com.dalnorel.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.webkit.WebView
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.json.JSONObject

/**
 * Téléchargements de vidéos pour la bibliothèque hors ligne : dans le dossier choisi (arbre SAF)
 * ou, sans choix, dans folderPath. La page suit l'avancement par l'événement 'dalnorel-download'.
 */
object DownloadHub {

    private var web: WebView? = null
    private val main = Handler(Looper.getMainLooper())

    fun setWeb(w: WebView) { web = w }

    /** Exécute un script dans la WebView, sur le thread principal. */
    fun js(script: String) {
        main.post { try { web?.evaluateJavascript(script, null) } catch (_: Throwable) {} }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("dalnorel", Context.MODE_PRIVATE)

    /** Dossier propre à l'appli (aucune permission) où vont les vidéos tant qu'aucun dossier n'est choisi. */
    fun folderPath(ctx: Context): String? = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath

    fun treeUri(ctx: Context): Uri? = prefs(ctx).getString("downloadTree", null)?.let(Uri::parse)

    /** Nom du dossier choisi, sinon le chemin de folderPath. */
    fun folderName(ctx: Context): String? = treeUri(ctx)
        ?.let { DocumentsContract.getTreeDocumentId(it).substringAfterLast(':').substringAfterLast('/') }
        ?: folderPath(ctx)

    fun onTreePicked(activity: Activity, data: Intent?) {
        val tree = data?.data ?: return js("window.__dalnorelFolderPicked&&window.__dalnorelFolderPicked(null)")
        try {
            activity.contentResolver.takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } catch (_: Throwable) {}
        prefs(activity).edit().putString("downloadTree", tree.toString()).apply()
        js("window.__dalnorelFolderPicked&&window.__dalnorelFolderPicked(${JSONObject.quote(folderName(activity))})")
    }

    /**
     * GET de [url] vers le flux ouvert par [open] (ouvert seulement si le serveur répond) ;
     * [progress] (reçu, total) à chaque pour-cent quand la taille est connue. Renvoie la taille.
     */
    fun fetch(url: String, open: () -> OutputStream, progress: (Long, Long) -> Unit): Long {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            val total = c.contentLengthLong
            return c.inputStream.use { input ->
                open().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var pct = -1L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0 && done * 100 / total != pct) { pct = done * 100 / total; progress(done, total) }
                    }
                    done
                }
            }
        } finally { c.disconnect() }
    }

    /** Télécharge sur son propre thread puis inscrit la vidéo dans la bibliothèque. */
    fun download(ctx: Context, id: String, url: String, title: String, fileName: String, metaJson: String?) {
        Thread({
            val name = File(fileName).name
            val tree = treeUri(ctx)
            var path: String? = null
            var doc: Uri? = null
            try {
                val size = fetch(url, {
                    if (tree != null) {
                        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
                        val type = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
                        doc = DocumentsContract.createDocument(ctx.contentResolver, parent, type, name)
                        ctx.contentResolver.openOutputStream(doc!!)!!
                    } else {
                        File(folderPath(ctx)!!, name).also { path = it.absolutePath }.outputStream()
                    }
                }) { done, total -> event(JSONObject().put("type", "progress").put("id", id).put("done", done).put("total", total)) }
                OfflineLibrary.addDownloaded(ctx, id, title, name, path, doc?.toString(), size, metaJson)
                event(JSONObject().put("type", "end").put("id", id).put("size", size))
            } catch (e: Throwable) {
                path?.let { File(it).delete() }
                doc?.let { try { DocumentsContract.deleteDocument(ctx.contentResolver, it) } catch (_: Throwable) {} }
                event(JSONObject().put("type", "error").put("id", id).put("message", e.toString()))
            }
        }, "download-$id").start()
    }

    private fun event(detail: JSONObject) = js("window.dispatchEvent(new CustomEvent('dalnorel-download',{detail:$detail}))")
}
