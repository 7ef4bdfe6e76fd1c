package com.dalnorel.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Le stand-in stubs/SiteServer.java, lancé une fois sur 127.0.0.1 pour tous les tests. */
object Site {
    val dir: File = Files.createTempDirectory("site").toFile()
    val url: String by lazy {
        val java = ProcessHandle.current().info().command().get()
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

/** Attend qu'un thread de l'appli ait fini, en faisant tourner le thread principal. */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "délai dépassé" }
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
}

/** La WebView que MainActivity place en premier dans sa mise en page. */
fun webOf(a: android.app.Activity): android.webkit.WebView =
    (a.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.webkit.WebView
