package com.dalnorel.mobile

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Le stand-in stubs/SiteServer.java, lancé une fois sur 127.0.0.1 pour tous les tests. */
object Site {
    val dir: File = Files.createTempDirectory("site").toFile()
    val url: String by lazy {
        val java = System.getProperty("java.home") + "/bin/java"
        val p = ProcessBuilder(java, "stubs/SiteServer.java", dir.path).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        "http://127.0.0.1:" + p.inputStream.bufferedReader().readLine().removePrefix("port ")
    }
    fun put(path: String, bytes: ByteArray) = File(dir, path).apply { parentFile.mkdirs(); writeBytes(bytes) }
    fun posts() = dir.listFiles { f -> f.name.startsWith("post-") }!!.map { it.readText() }
}

fun internet(ctx: Context, on: Boolean) {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Attend qu'un thread de l'appli ait fini. */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "délai dépassé" }
        Thread.sleep(20)
    }
}

/** L'ombre de WebView de Robolectric, qui garde en plus chaque script évalué. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val evaluated = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        evaluated += script
        super.evaluateJavascript(script, callback)
    }
}

/** Attend qu'un script évalué dans [w] contienne [part]. */
fun evaluated(w: WebView, part: String) {
    val seen = Shadow.extract<RecordingWebView>(w).evaluated
    waitFor { shadowOf(Looper.getMainLooper()).idle(); seen.any { part in it } }
}

/** La WebView que MainActivity place en premier dans sa mise en page. */
fun webOf(a: Activity): WebView =
    a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).let { (it as ViewGroup).getChildAt(0) as WebView }

fun start(): ActivityController<MainActivity> {
    // FileProvider garde ses dossiers en cache statique ; Robolectric en donne de nouveaux à chaque test.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    AppUpdater.server = Site.url
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Une requête de la page principale vers [url]. */
fun pageRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Erreur de chargement de la page principale, comme quand le réseau tombe. */
fun hostLookupError(a: MainActivity, url: String) {
    val req = pageRequest(url)
    val err = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
    shadowOf(webOf(a)).webViewClient.onReceivedError(webOf(a), req, err)
}

