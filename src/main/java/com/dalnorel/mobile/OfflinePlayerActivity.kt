/*
 * Plays one downloaded video full screen in landscape and records how far the viewer got. onCreate
 * looks the entry up by the "id" extra and closes at once if the entry or its file is missing.
 * Otherwise it builds a player view with a title overlay and an ExoPlayer, then seeks to the saved
 * position. save writes the position, duration and watched flag back through
 * OfflineLibrary.update. It runs on every pause and when playback ends, and it does nothing once
 * player is null, whether before creation or after onDestroy.
 */
package com.dalnorel.mobile

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

/**
 * Lecteur plein écran des vidéos téléchargées (lecture locale Media3).
 *
 * - Le titre de la vidéo est affiché EN HAUT à gauche : visible avec les contrôles du lecteur,
 *   masqué avec eux.
 * - Position mémorisée (reprise) dans la bibliothèque hors ligne.
 */
class OfflinePlayerActivity : AppCompatActivity() {

    /**
     * Stays null when onCreate exits early and again after onDestroy, so save and onPause then do
     * nothing.
     */
    private var player: ExoPlayer? = null
    /**
     * Set only from the intent and used by save as the key of the entry to update.
     */
    private var id: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        id = intent.getStringExtra("id") ?: ""
        val item = OfflineLibrary.find(this, id)
        val uri = item?.let { OfflineLibrary.playUri(it) }
        // The checks run before any view or player is built, so a missing file never creates a
        // player.
        if (item == null || uri == null || !OfflineLibrary.exists(this, item)) {
            Toast.makeText(this, "Fichier introuvable sur l'appareil", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val playerView = PlayerView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            setShowSubtitleButton(true)
            keepScreenOn = true
        }
        // Titre EN HAUT à gauche, ombré, visible seulement quand les contrôles le sont.
        val titleView = TextView(this).apply {
            text = OfflineLibrary.displayTitle(item)
            setTextColor(Color.WHITE)
            textSize = 16f
            setPadding(48, 36, 48, 24)
            setShadowLayer(10f, 0f, 0f, Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP
            )
        }
        root.addView(playerView)
        root.addView(titleView)
        setContentView(root)
        // The listener receives View.VISIBLE or View.GONE and applies it unchanged to the title,
        // so the title shows and hides with the controls.
        playerView.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { titleView.visibility = it }
        )

        // Décodage : extensions FFmpeg (NextRenderersFactory) — repli sur la fabrique par défaut si indisponible
        val renderersFactory = try {
            // Catching Throwable sends both exceptions and linkage errors to the default factory.
            // Decoder fallback is then enabled on whichever factory was chosen.
            NextRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        } catch (_: Throwable) {
            DefaultRenderersFactory(this)
        }.setEnableDecoderFallback(true)

        val p = ExoPlayer.Builder(this, renderersFactory).build()
        player = p
        playerView.player = p

        p.setMediaItem(MediaItem.fromUri(uri))

        // Reprendre à la position sauvegardée, sauf si l'utilisateur veut recommencer (fromStart)
        val fromStart = intent.getBooleanExtra("fromStart", false)
        val resumeAt = if (fromStart) 0L else item.optLong("posMs", 0L)
        val durMs = item.optLong("durMs", 0L)
        // A resume point of 5 s or less starts from zero, and so does one within 30 s of the known
        // end. With durMs 600000, posMs 120000 seeks, but posMs 590000 starts over. When durMs is
        // 0 or less, any position over 5 s is resumed.
        if (resumeAt > 5000L && (durMs <= 0L || resumeAt < durMs - 30000L)) {
            p.seekTo(resumeAt)
        }

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    // An ended save stores posMs 0, so the next opening starts from the beginning.
                    save(ended = true)
                    finish()
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                Toast.makeText(
                    this@OfflinePlayerActivity,
                    "Lecture impossible (${error.errorCodeName}). " +
                        "Essayez « Ouvrir avec… » dans Mes vidéos.",
                    Toast.LENGTH_LONG
                ).show()
            }
        })
        p.prepare()
        p.playWhenReady = true

        hideSystemUi()
    }

    private fun save(ended: Boolean = false) {
        val p = player ?: return
        // Media3 reports an unknown duration as C.TIME_UNSET, a negative value, so the dur > 0
        // checks below skip it.
        val dur = p.duration
        val pos = p.currentPosition
        // Any failure while updating the library is swallowed, so pausing or finishing never
        // crashes here.
        runCatching {
            OfflineLibrary.update(this, id) {
                it.put("posMs", if (ended) 0L else pos)
                if (dur > 0) it.put("durMs", dur)
                it.put("watchedAt", System.currentTimeMillis())
                // Watched means ended or within the last 60 s. With dur 600000, pos 545000 counts
                // because it exceeds 540000.
                if (ended || (dur > 0 && pos > dur - 60_000)) {
                    it.put("watched", true)
                }
            }
        }
    }

    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
        // The display cutout setting exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplies the immersive flags whenever the window regains focus.
        if (hasFocus) hideSystemUi()
    }

    override fun onPause() {
        // Saving here means the position survives each time the activity leaves the foreground.
        save()
        player?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Nulling player after release makes any later save return early.
        runCatching { player?.release() }
        player = null
        super.onDestroy()
    }
}
