/*
 * Robolectric tests drive the DalnorelUpdate JavaScript bridge that MainActivity's web view
 * exposes, with RecordingWebView as the shadow. Before each test, setup sets the network online,
 * clears AppUpdater.available and publishes an update description with versionCode 1. Tests then
 * republish a higher code or another APK path before starting the activity or calling check.
 * Outcomes are read from evaluated script fragments, AppUpdater state, the started installer
 * intent and the cached APK.
 */
package com.dalnorel.mobile

import android.content.Context
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class UpdateTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun online() {
        internet(ctx, true)
        // AppUpdater.available is global state, so a value left by an earlier test would otherwise
        // carry into this one.
        AppUpdater.available = null
        // Code 1 equals the installed code asserted below, so by default nothing counts as newer.
        describe(1)
    }

    /**
     * describe(2) yields versionName "2.0" and url "/mobile/app.apk".
     */
    private fun describe(code: Int, apk: String = "/mobile/app.apk") = Site.put("mobile/update.json",
        """{"versionCode":$code,"versionName":"$code.0","notes":"Nouveautés","url":"$apk"}""".toByteArray())

    private fun bridge(a: MainActivity) = shadowOf(webOf(a)).getJavascriptInterface("DalnorelUpdate") as UpdateBridge

    @Test fun infoGivesTheInstalledVersion() {
        val info = JSONObject(bridge(start().get()).info())
        assertEquals("mobile", info.getString("app"))
        assertEquals(1, info.getInt("installedCode"))
        assertEquals("1.0", info.getString("installedName"))
    }

    /**
     * The first check, at code 1, reports null; after describe(2), the same check reports 2 and
     * stores it in AppUpdater.available.
     */
    @Test fun checkFindsOnlyAHigherVersion() {
        val a = start().get()
        bridge(a).check()
        evaluated(webOf(a), "type:'checked',value:null")
        describe(2)
        bridge(a).check()
        evaluated(webOf(a), "type:'checked',value:{\"versionCode\":2")
        assertEquals(2L, AppUpdater.available!!.versionCode)
    }

    @Test fun updateDownloadsTheApkAndOpensTheInstaller() {
        // The index-based pattern wraps on conversion to a byte (index 37 gives 259, stored as 3),
        // so the final comparison checks every byte's position.
        val apk = Site.put("mobile/app.apk", ByteArray(300_000) { (it * 7).toByte() })
        describe(2)
        val a = start().get()
        evaluated(webOf(a), "type:'available',value:{\"versionCode\":2,\"versionName\":\"2.0\"")
        bridge(a).update()
        lateinit var installer: android.content.Intent
        // Each round idles the main looper so posted work runs, until an activity start appears
        // and is captured as installer.
        waitFor { shadowOf(android.os.Looper.getMainLooper()).idle(); shadowOf(a).nextStartedActivity?.also { installer = it } != null }
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content", installer.data!!.scheme)
        assertArrayEquals(apk.readBytes(), File(a.cacheDir, "updates/update.apk").readBytes())
        assertFalse(AppUpdater.downloading)
    }

    @Test fun missingApkReportsAnError() {
        // This URL points to a file the test never puts.
        describe(2, "/mobile/absent.apk")
        val a = start().get()
        evaluated(webOf(a), "type:'available'")
        bridge(a).update()
        evaluated(webOf(a), "type:'error'")
        assertFalse(AppUpdater.downloading)
    }
}
