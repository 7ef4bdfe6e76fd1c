package com.dalnorel.mobile

import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Rapports de crash : gardés dans filesDir/crash-reports jusqu'à ce que le serveur les ait reçus. */
object CrashGuard {

    private fun dir(ctx: Context) = File(ctx.filesDir, "crash-reports").apply { mkdirs() }

    fun save(ctx: Context, kind: String, detail: String) {
        try {
            val now = System.currentTimeMillis()
            val report = JSONObject().put("kind", kind).put("detail", detail).put("time", now)
                .put("app", AppUpdater.installedName(ctx)).put("android", Build.VERSION.RELEASE)
            File(dir(ctx), "crash-$now-${System.nanoTime()}.json").writeText(report.toString())
        } catch (_: Throwable) {}
    }

    /** Envoie chaque rapport gardé ; un rapport n'est supprimé qu'après une réponse 2xx. */
    @Synchronized fun sendPending(ctx: Context) {
        try {
            dir(ctx).listFiles()?.sorted()?.forEach { f ->
                val c = URL(AppUpdater.server + "/mobile/crash").openConnection() as HttpURLConnection
                try {
                    c.requestMethod = "POST"
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { it.write(f.readBytes()) }
                    if (c.responseCode in 200..299) f.delete()
                } finally { c.disconnect() }
            }
        } catch (_: Throwable) {}
    }
}
