package com.dalnorel.mobile

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences("dalnorel", Context.MODE_PRIVATE)
    private val offline = "file:///android_asset/offline/index.html"

    @Before fun online() = internet(ctx, true)

    private fun loaded(a: MainActivity) = shadowOf(webOf(a)).lastLoadedUrl

    @Test fun startsOnTheSiteWithItsBridges() {
        val web = webOf(start().get())
        val w = shadowOf(web)
        assertEquals("https://streaming.example", w.lastLoadedUrl)
        for (name in listOf("DalnorelUpdate", "DalnorelDownloads", "DalnorelLibrary")) assertNotNull(w.getJavascriptInterface(name))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
    }

    @Test fun linksOutsideTheSiteOpenInTheBrowser() {
        val a = start().get()
        val client = shadowOf(webOf(a)).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webOf(a), pageRequest("https://streaming.example/film/8")))
        assertTrue(client.shouldOverrideUrlLoading(webOf(a), pageRequest("https://ailleurs.example/")))
        assertEquals(Uri.parse("https://ailleurs.example/"), shadowOf(a).nextStartedActivity.data)
    }

    @Test fun liteModeOnceAfterCrashes() {
        prefs.edit().putBoolean("lite_next", true).apply()
        assertEquals("https://streaming.example/?lite=1", loaded(start().get()))
        assertFalse(prefs.getBoolean("lite_next", true))
    }

    @Test fun offlinePageWithoutInternet() {
        internet(ctx, false)
        assertEquals(offline, loaded(start().get()))
    }

    @Test fun plainDownloadGoesToDownloadManager() {
        val a = start().get()
        shadowOf(webOf(a)).downloadListener.onDownloadStart("https://streaming.example/doc?id=3", "ua",
            "attachment; filename=\"notice.pdf\"", "application/pdf", 10)
        val req = shadowOf(shadowOf(a.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("notice.pdf", req.title)
        assertEquals("application/pdf", req.mimeType)
        assertTrue(req.destination.toString().endsWith("/Download/notice.pdf"))
    }

    @Test fun microphoneAskedThenGrantedOrDenied() {
        val a = start().get()
        val chrome = shadowOf(webOf(a)).webChromeClient
        val answers = mutableListOf<String>()
        fun request(res: String, from: String = "https://streaming.example") = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(from)
            override fun getResources() = arrayOf(res)
            override fun grant(resources: Array<out String>) { answers += "grant $res" }
            override fun deny() { answers += "deny $res" }
        }
        chrome.onPermissionRequest(request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, "https://ailleurs.example"))
        chrome.onPermissionRequest(request(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(request(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        assertEquals(4242, shadowOf(a).lastRequestedPermission.requestCode)
        a.onRequestPermissionsResult(4242, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        chrome.onPermissionRequest(request(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        a.onRequestPermissionsResult(4242, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("deny " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE,
            "deny " + PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers)
    }

    @Test fun fullScreenVideoThenBackLeavesIt() {
        val a = start().get()
        var hidden = false
        shadowOf(webOf(a)).webChromeClient.onShowCustomView(View(a), WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(View.GONE, webOf(a).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(hidden)
        assertEquals(View.VISIBLE, webOf(a).visibility)
        assertFalse(a.isFinishing)
    }

    @Test fun backAsksThePageThenHistoryOrCloses() {
        val a = start().get()
        val w = shadowOf(webOf(a))
        w.setCanGoBack(true)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(w.lastEvaluatedJavascript.contains("__dalnorelBack"))
        w.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        w.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, w.goBackInvocations)
        assertFalse(a.isFinishing)
        w.setCanGoBack(false)
        w.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(a.isFinishing)
    }

    @Test fun backOnTheOfflinePageCloses() {
        internet(ctx, false)
        val a = start().get()
        shadowOf(webOf(a)).setCanGoBack(true)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        shadowOf(webOf(a)).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(a.isFinishing)
    }

    @Test fun networkBackReloadsTheLastOnlineUrl() {
        val a = start().get()
        webOf(a).loadUrl("https://streaming.example/film/8")
        internet(ctx, false)
        hostLookupError(a, "https://streaming.example/film/8")
        assertEquals(offline, loaded(a))
        internet(ctx, true)
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        ShadowLooper.idleMainLooper()
        assertEquals("https://streaming.example/film/8", loaded(a))
    }

    @Test fun resumeWithInternetLeavesTheOfflinePage() {
        internet(ctx, false)
        val c = start()
        c.pause()
        internet(ctx, true)
        c.resume()
        assertEquals("https://streaming.example", loaded(c.get()))
    }

    @Test fun rendererCrashIsReportedAndTheSecondOneSetsLiteMode() {
        val c = start()
        val first = c.get()
        val before = Site.posts().size
        crash(first)
        waitFor { Site.posts().size > before }
        val report = org.json.JSONObject(Site.posts().last { it.contains("renderer-gone") })
        assertEquals("renderer-gone", report.getString("kind"))
        assertTrue(report.getString("detail").contains("url=https://streaming.example"))
        val second = c.get()
        assertTrue(second !== first)
        assertFalse(prefs.getBoolean("lite_next", false))
        crash(second)
        assertEquals("https://streaming.example/?lite=1", loaded(c.get()))
    }

    @Test fun reportKeptWhileTheServerIsDownThenSentOnce() {
        val a = start().get()
        AppUpdater.server = "http://127.0.0.1:1"
        crash(a)
        Thread.getAllStackTraces().keys.filter { it.name == "crash-report" }.forEach { it.join() }
        val kept = java.io.File(ctx.filesDir, "crash-reports")
        assertEquals(1, kept.list()!!.size)
        AppUpdater.server = Site.url
        val before = Site.posts().size
        CrashGuard.sendPending(ctx)
        CrashGuard.sendPending(ctx)
        assertEquals(before + 1, Site.posts().size)
        assertEquals(0, kept.list()!!.size)
    }

    private fun crash(a: MainActivity) {
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        shadowOf(webOf(a)).webViewClient.onRenderProcessGone(webOf(a), detail)
        ShadowLooper.idleMainLooper()
    }
}
