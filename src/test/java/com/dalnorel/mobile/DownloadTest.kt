package com.dalnorel.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONArray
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
class DownloadTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun online() = internet(ctx, true)

    private fun downloads(a: MainActivity) = shadowOf(webOf(a)).getJavascriptInterface("DalnorelDownloads") as DownloadBridge

    @Test fun downloadsLandInTheLibraryWithGivenOrGuessedMeta() {
        val a = start().get()
        Site.put("v/a.mkv", ByteArray(6_000_000) { it.toByte() })
        downloads(a).start("a", Site.url + "/v/a.mkv", "Titre", "Série.mkv",
            """{"seriesName":"Série","season":1,"episode":2,"episodeTitle":"Titre"}""")
        evaluated(webOf(a), "'dalnorel-download',{detail:{\"type\":\"end\",\"id\":\"a\"")
        evaluated(webOf(a), "'dalnorel-download',{detail:{\"type\":\"progress\",\"id\":\"a\"")
        assertEquals(6_000_000L, File(DownloadHub.folderPath(ctx), "Série.mkv").length())
        downloads(a).start("b", Site.url + "/v/a.mkv", "Autre", "Show.Name.S01E03.mkv", null)
        evaluated(webOf(a), "{\"type\":\"end\",\"id\":\"b\"")
        val titles = JSONArray(shadowOf(webOf(a)).getJavascriptInterface("DalnorelLibrary").let { (it as LibraryBridge).list() })
        assertEquals(setOf("Série · S1 E2 — Titre", "Show Name · S1 E3"),
            (0 until titles.length()).map { titles.getJSONObject(it).getString("displayTitle") }.toSet())
    }

    @Test fun missingFileEndsInFailureWithoutTrace() {
        val a = start().get()
        downloads(a).start("x", Site.url + "/v/absent.mkv", "Absent", "absent.mkv", null)
        evaluated(webOf(a), "{\"type\":\"error\",\"id\":\"x\"")
        assertFalse(File(DownloadHub.folderPath(ctx), "absent.mkv").exists())
        assertEquals(null, OfflineLibrary.find(ctx, "x"))
    }

    @Test fun folderPickedOrCancelled() {
        val a = start().get()
        downloads(a).pickFolder()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(7771, pick.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies%2FDalnorel")
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(tree, DownloadHub.treeUri(ctx))
        evaluated(webOf(a), "__dalnorelFolderPicked(\"Dalnorel\")")
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        evaluated(webOf(a), "__dalnorelFolderPicked(null)")
    }
}
