package com.dalnorel.mobile

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.ui.PlayerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /** Une vidéo vue jusqu'à 2 min sur 10, ouverte comme LibraryBridge.play l'ouvre. */
    private fun play(fromStart: Boolean, keepFile: Boolean = true): ActivityController<OfflinePlayerActivity> {
        val f = File(ctx.filesDir, "Show — Pilot.mp4").apply { writeBytes(ByteArray(1000)) }
        OfflineLibrary.addDownloaded(ctx, "p", "Pilot", f.name, f.path, null, f.length(), null)
        OfflineLibrary.update(ctx, "p") { it.put("posMs", 120_000L).put("durMs", 600_000L) }
        if (!keepFile) f.delete()
        val intent = Intent(ctx, OfflinePlayerActivity::class.java).putExtra("id", "p").putExtra("fromStart", fromStart)
        return Robolectric.buildActivity(OfflinePlayerActivity::class.java, intent).setup()
    }

    private fun views(c: ActivityController<OfflinePlayerActivity>) =
        c.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    @Test fun resumesAtTheSavedPositionAndSavesOnPause() {
        val c = play(fromStart = false)
        assertFalse(c.get().isFinishing)
        assertEquals("Show — Pilot", (views(c).getChildAt(1) as TextView).text.toString())
        assertEquals(120_000L, (views(c).getChildAt(0) as PlayerView).player!!.currentPosition)
        c.pause()
        val saved = OfflineLibrary.find(ctx, "p")!!
        assertEquals(120_000L, saved.getLong("posMs"))
        assertTrue(saved.has("watchedAt"))
    }

    @Test fun fromStartBeginsAtZero() {
        assertEquals(0L, (views(play(fromStart = true)).getChildAt(0) as PlayerView).player!!.currentPosition)
    }

    @Test fun missingFileClosesWithAMessage() {
        val c = play(fromStart = false, keepFile = false)
        assertEquals("Fichier introuvable sur l'appareil", ShadowToast.getTextOfLatestToast())
        assertTrue(c.get().isFinishing)
    }
}
