package com.dalnorel.mobile

import android.content.Context
import android.content.Intent
import java.io.File
import java.io.RandomAccessFile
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

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val folder get() = File(DownloadHub.folderPath(ctx)!!)

    @Before fun online() = internet(ctx, true)

    private fun library(a: MainActivity) = shadowOf(webOf(a)).getJavascriptInterface("DalnorelLibrary") as LibraryBridge

    /** Un fichier de [size] octets dans le dossier des téléchargements, modifié il y a [ageMs]. */
    private fun video(name: String, size: Long = 6_000_000, ageMs: Long = 120_000) = File(folder, name).apply {
        RandomAccessFile(this, "rw").use { it.setLength(size) }
        setLastModified(System.currentTimeMillis() - ageMs)
    }

    private fun add(id: String, file: File) =
        OfflineLibrary.addDownloaded(ctx, id, id, file.name, file.path, null, file.length(), null)

    private fun ids(a: MainActivity) = JSONArray(library(a).list()).let { arr -> (0 until arr.length()).map { arr.getJSONObject(it).getString("id") } }

    @Test fun listShowsPresentVideosAndAdoptsNewOnes() {
        add("kept", video("Kept.mp4"))
        add("gone", video("Gone.mp4")).also { File(folder, "Gone.mp4").delete() }
        video("Show.Name.S01E02.720p.mkv")
        val ids = ids(start().get())
        assertEquals(2, ids.size)
        assertTrue("kept" in ids)
        assertEquals("Show Name · S1 E2", OfflineLibrary.displayTitle(OfflineLibrary.find(ctx, ids.first { it.startsWith("scan-") })!!))
    }

    @Test fun scanSkipsSmallOtherAndFreshFiles() {
        video("Sample.mkv", size = 1_000_000)
        video("Cover.jpg")
        video("Writing.mkv", ageMs = 10_000)
        assertEquals(emptyList<String>(), ids(start().get()))
    }

    @Test fun metaGuessedFromTheFileName() {
        fun title(name: String) = add(name, video(name)).let { OfflineLibrary.displayTitle(OfflineLibrary.find(ctx, name)!!) }
        assertEquals("Show Name · S1 E2", title("Show.Name.S01E02.720p.mkv"))
        assertEquals("Show — Pilot", title("Show — Pilot.mp4"))
        assertEquals("Un Film", title("Un.Film.mkv"))
        val meta = OfflineLibrary.find(ctx, "Show.Name.S01E02.720p.mkv")!!.getJSONObject("meta")
        assertEquals("Show Name S01E02 720p", meta.getString("title"))
    }

    @Test fun playRemoveAndOpenWith() {
        val a = start().get()
        val file = video("Film.mkv").also { add("f", it) }
        library(a).play("f", true)
        val play = shadowOf(a).nextStartedActivity
        assertEquals(OfflinePlayerActivity::class.java.name, play.component!!.className)
        assertEquals("f", play.getStringExtra("id"))
        assertTrue(play.getBooleanExtra("fromStart", false))
        library(a).openWith("f")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("content", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.scheme)
        assertTrue(library(a).remove("f"))
        assertFalse(file.exists())
        assertEquals(null, OfflineLibrary.find(ctx, "f"))
    }

    @Test fun goOnlineReloadsTheLastOnlineUrl() {
        val a = start().get()
        webOf(a).loadUrl("https://streaming.example/serie/4")
        hostLookupError(a, "https://streaming.example/serie/4")
        assertEquals("file:///android_asset/offline/index.html", shadowOf(webOf(a)).lastLoadedUrl)
        library(a).goOnline()
        assertEquals("https://streaming.example/serie/4", shadowOf(webOf(a)).lastLoadedUrl)
    }
}
