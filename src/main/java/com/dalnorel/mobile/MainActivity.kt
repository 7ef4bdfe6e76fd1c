/*
 * Hosts one full-screen WebView that loads a single site, keeps same-site navigation inside it and
 * sends other main-frame links to outside apps. Network callbacks and lifecycle hooks switch
 * between the site and a bundled offline page through showOffline and goOnline. These two share
 * offlineShown, lastOnlineUrl and clearHistoryNext, so history is wiped after each switch and the
 * last site URL is restored. Site media permission requests are bridged to the runtime microphone
 * prompt, and a renderer crash is absorbed by recreating the activity, with two crashes close
 * together making the next start load the lite page.
 */
package com.dalnorel.mobile

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    /**
     * customView and customViewCallback hold the fullscreen element the page asked to show. Both
     * are set between onShowCustomView and onHideCustomView, and a non-null customView is how
     * onKeyDown, showOffline and onResume detect fullscreen.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Web permission request waiting for the user's answer to the system microphone prompt. At
     * most one is kept: an older one is denied when a new one replaces it.
     */
    private var pendingPermission: PermissionRequest? = null
    /**
     * Request code that ties the RECORD_AUDIO prompt to its result in onRequestPermissionsResult.
     */
    private val REQ_MIC = 4242

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_MIC) {
            // The field is cleared before answering, so a second result cannot grant or deny the
            // same request twice. With nothing pending, the result is ignored.
            val req = pendingPermission ?: return
            pendingPermission = null
            // An empty grantResults, as from a cancelled dialog, counts as a denial. On a grant,
            // every resource the page asked for is granted, not just audio.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                req.grant(req.resources)
            } else {
                req.deny()
            }
        }
    }

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var rootLayout: FrameLayout

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        rootLayout = FrameLayout(this)

        // Horizontal bar 6 px high, pinned to the top, reporting progress as 0 to 100 from
        // onProgressChanged.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 6
            ).apply { gravity = Gravity.TOP }
            max = 100
        }

        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        rootLayout.addView(webView)
        // Later children of a FrameLayout draw on top, so adding the bar after the WebView
        // overlays it on the page.
        rootLayout.addView(progressBar)
        setContentView(rootLayout)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            // Blocks http subresources inside https pages.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            useWideViewPort = true
            loadWithOverviewMode = false
            // Fixed text zoom and disabled zoom keep the system font scale and pinch gestures from
            // changing the page layout.
            setTextZoom(100)
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webViewClient = object : WebViewClient() {
            // Les ponts natifs restent au site : un lien vers un autre site s'ouvre dans le navigateur.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                // Returning false lets the WebView load the URL itself. That happens for subframe
                // loads, non-http(s) schemes and https URLs on the site host. Anything else goes
                // to an ACTION_VIEW intent, including an http link to the site host, because
                // fromSite requires https.
                if (!request.isForMainFrame || (u.scheme != "http" && u.scheme != "https") || fromSite(u)) return false
                // If no app handles the intent, the exception is swallowed and the load is still
                // cancelled by returning true.
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
                // Only site pages update lastOnlineUrl, so the offline asset page never becomes
                // the target of goOnline.
                if (url.startsWith("https://streaming.example")) lastOnlineUrl = url
                // showOffline and goOnline set this flag. Clearing history once the new page has
                // finished drops entries from the other mode, so Back cannot return to the offline
                // page or to a dead site page.
                if (clearHistoryNext) {
                    clearHistoryNext = false
                    try { view.clearHistory() } catch (_: Throwable) {}
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures trigger the switch, and only while the offline page is
                // not already shown; subresource errors are ignored.
                if (request.isForMainFrame && !offlineShown) {
                    val url = request.url?.toString() ?: return
                    if (!url.startsWith("http")) return // ignore non-http schemes
                    val code = error.errorCode
                    // The app switches when hasInternet returns false or the code is a
                    // host-lookup, connect, timeout or I/O failure. Other error codes leave the
                    // WebView's own error page in place.
                    if (!OfflineLibrary.hasInternet(this@MainActivity) ||
                        code == WebViewClient.ERROR_HOST_LOOKUP ||
                        code == WebViewClient.ERROR_CONNECT ||
                        code == WebViewClient.ERROR_TIMEOUT ||
                        code == WebViewClient.ERROR_IO) {
                        // The failing URL is remembered so goOnline retries it rather than the
                        // site root.
                        lastOnlineUrl = url
                        showOffline()
                    }
                }
            }

            // Bouclier renderer : tout crash de la page web est BLOQUE ici
            // pour que le process app SURVIVE.
            // On recree la WebView pour recharger proprement.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                var didCrash = true
                // If didCrash throws, the value stays true, so the event is recorded as a crash.
                try { didCrash = detail.didCrash() } catch (_: Throwable) {}
                // The record is saved before sending, and sending runs on its own thread so its
                // work stays off the UI thread.
                CrashGuard.save(this@MainActivity, "renderer-gone",
                    "didCrash=" + didCrash + " url=" + try { view.url } catch (_: Throwable) { "" })
                Thread({ CrashGuard.sendPending(this@MainActivity) }, "crash-report").start()
                // Anti-boucle : 2 crashes renderer rapproches => mode LITE
                // au prochain demarrage.
                runOnUiThread { rebuildWebView() }
                // Returning true keeps the app process alive. The old WebView must not be used
                // afterwards, which is why rebuildWebView destroys it and recreates the activity.
                return true // on a gere : l'app ne meurt pas
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    // Requests from any other origin are denied. fromSite needs the https scheme
                    // and the exact host.
                    if (!fromSite(request.origin)) { request.deny(); return@runOnUiThread }
                    val needsMic = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    // When the microphone is needed and RECORD_AUDIO is not held, the request is
                    // parked and the system prompt is shown. Otherwise all requested resources are
                    // granted at once.
                    if (needsMic && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // The earlier parked request is denied first so it is not left unanswered
                        // when overwritten.
                        pendingPermission?.deny()
                        pendingPermission = request
                        requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), REQ_MIC)
                    } else {
                        request.grant(request.resources)
                    }
                }
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second fullscreen request while one is showing is dismissed at once through
                // its own callback.
                if (customView != null) { callback.onCustomViewHidden(); return }
                customView = view
                customViewCallback = callback
                rootLayout.addView(view, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                webView.visibility = View.GONE
                // Landscape is forced while fullscreen. onHideCustomView restores full-sensor
                // rotation, and onResume leaves this lock alone while customView is set.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }

            override fun onHideCustomView() {
                // This is also called from showOffline and onKeyDown. With nothing shown, the
                // null-safe calls only reset visibility, orientation and window flags.
                customView?.let { rootLayout.removeView(it) }
                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
                webView.visibility = View.VISIBLE
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }

        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            try {
                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The name is derived from the URL, Content-Disposition and MIME type. The same
                // name is used as the notification title and as the file name in the public
                // Downloads folder.
                val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimetype)
                    setTitle(filename)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                }
                // Any failure, such as an unparsable URL or a missing service, shows a toast
                // instead of crashing.
                dm.enqueue(request)
            } catch (_: Exception) {
                Toast.makeText(this, "Téléchargement impossible", Toast.LENGTH_LONG).show()
            }
        }

        // Bridges are exposed to page scripts under fixed global names. DownloadHub keeps this
        // WebView, and onActivityResult later uses DownloadHub.js to call back into the page.
        webView.addJavascriptInterface(UpdateBridge(this, webView), "DalnorelUpdate")
        DownloadHub.setWeb(webView)
        webView.addJavascriptInterface(DownloadBridge(this), "DalnorelDownloads")
        webView.addJavascriptInterface(LibraryBridge(this), "DalnorelLibrary")

        // Watching starts before the first load, so a network loss during startup is caught.
        startNetworkWatch()
        try { AppUpdater.checkOnStart(this, webView) } catch (_: Throwable) {}

        val prefs = getSharedPreferences("dalnorel", MODE_PRIVATE)
        // Without connectivity, the offline page loads straight away. lastOnlineUrl is still null,
        // so goOnline falls back to the site root.
        if (!OfflineLibrary.hasInternet(this)) {
            showOffline()
        } else {
            // lite_next is a one-shot flag, cleared before loading, so only the start right after
            // repeated renderer crashes gets the lite=1 query.
            if (prefs.getBoolean("lite_next", false)) {
                prefs.edit().putBoolean("lite_next", false).apply()
                webView.loadUrl("https://streaming.example/?lite=1")
            } else {
                webView.loadUrl("https://streaming.example")
            }
        }
    }

    // ---------- Mode hors-ligne : l'appli charge son propre contenu local ----------
    private val offlineUrl = "file:///android_asset/offline/index.html"
    /**
     * Exact host match only: subdomains, http and a null Uri all give false.
     */
    private fun fromSite(u: Uri?) = u?.scheme == "https" && u.host == "streaming.example"
    private var offlineShown = false
    private var lastOnlineUrl: String? = null
    private var clearHistoryNext = false
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private val netHandler = Handler(Looper.getMainLooper())

    /**
     * Runs once per offline period, guarded by offlineShown. It captures the current site URL,
     * leaves fullscreen, stops the load in progress, then loads the asset page, with history to be
     * cleared in onPageFinished.
     */
    private fun showOffline() {
        if (offlineShown) return
        offlineShown = true
        try {
            val url = webView.url
            if (url != null && url.startsWith("https://streaming.example")) lastOnlineUrl = url
        } catch (_: Throwable) {}
        // Sortir du plein ecran (fenetre miniature) avant d'afficher l'offline
        if (customView != null) {
            // Calling the chrome client's own handler removes the view and restores the window
            // exactly as a normal fullscreen exit does.
            try { webView.webChromeClient?.onHideCustomView() } catch (_: Throwable) {}
        }
        try { webView.stopLoading() } catch (_: Throwable) {}
        clearHistoryNext = true
        webView.loadUrl(offlineUrl)
    }

    // force=true (bouton) : tente de reveniir au site meme si le test échoue.
    // force=false (auto réseau) : ne tente que si Internet est réellement là.
    fun goOnline(force: Boolean) {
        // Does nothing unless the offline page is shown, and with force false it also needs
        // hasInternet. offlineShown is reset before loading, so a new main-frame failure can show
        // the offline page again.
        if (!offlineShown) return
        if (!force && !OfflineLibrary.hasInternet(this)) return
        offlineShown = false
        clearHistoryNext = true
        webView.loadUrl(lastOnlineUrl ?: "https://streaming.example")
    }

    private fun startNetworkWatch() {
        // Without a ConnectivityManager, no automatic switching happens; only errors and onResume
        // trigger it.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) { checkOfflineLater() }
            // Retour réseau : on s'assure qu'il a APPRIS internet (évite de charger un site mort).
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Network callbacks arrive off the UI thread, so WebView work is posted to
                // netHandler on the main looper.
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    netHandler.post { goOnline(false) }
                }
            }
            // Filet : si après DISPARITION du réseau il réapparaît, on contrôle vraiment
            // internet (délai 6 s) pour ne pas manquer un retour que CAPABILITY ne signale pas.
            override fun onAvailable(network: Network) {
                // After 6000 ms, the offline state and hasInternet are checked again before
                // returning to the site.
                netHandler.postDelayed({
                    if (offlineShown && OfflineLibrary.hasInternet(this@MainActivity)) goOnline(false)
                }, 6000)
            }
        }
        try {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb)
            // The callback is stored only after registration succeeds, so onDestroy unregisters
            // only a registered callback.
            netCallback = cb
        } catch (_: Throwable) {}
    }

    private fun checkOfflineLater() {
        // The 3500 ms wait gives a replacement network time to come up. The offline page is shown
        // only if hasInternet is still false then.
        netHandler.postDelayed({
            if (!OfflineLibrary.hasInternet(this)) showOffline()
        }, 3500)
    }

    // Processus WebView mort : on détruit l'ancienne et on repart propre.
    // L'heure du dernier crash survit à recreate(), qui remplace l'instance.
    companion object { private var lastRendererCrash = 0L }

    /**
     * The crash time lives in the companion object, so it outlasts the instance that recreate
     * replaces. Example: crashes at t=0 ms and t=20000 ms give 20000 < 30000, so repeated is true
     * and lite_next is set. On the very first crash, lastRendererCrash is 0 and repeated is false.
     */
    private fun rebuildWebView() {
        // Reconstruction COMPLETE via recreate().
        try {
            rootLayout.removeView(webView)
            try { webView.destroy() } catch (_: Throwable) {}
            // Anti-boucle : 2 crashes renderer en moins de 30 s => mode LITE.
            val now = System.currentTimeMillis()
            val repeated = now - lastRendererCrash < 30_000
            lastRendererCrash = now
            recreate()
            if (repeated) {
                getSharedPreferences("dalnorel", MODE_PRIVATE)
                    .edit().putBoolean("lite_next", true).apply()
            }
        } catch (_: Throwable) {
            // If teardown throws, the activity is still recreated, without touching the crash
            // timing.
            recreate()
        }
    }

    // L'état de la WebView elle-même n'est pas sauvegardé ici :
    // la reconstruction se fait via recreate() + rechargement côté app.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first leaves fullscreen. Otherwise the page hook decides, and only the string
        // "true" from evaluateJavascript counts as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Plein ecran : le BACK quitte d'abord la vue embarquee.
            if (customView != null) {
                webView.webChromeClient?.onHideCustomView()
                return true
            }
            // On laisse d'abord la page, puis l'appli :
            // pas d'historique → on ferme (pas de retour blanc).
            // Page hors-ligne : on ferme l'appli directement.
            webView.evaluateJavascript(
                "(function(){try{return !!(window.__dalnorelBack&&window.__dalnorelBack());}catch(e){return false;}})()",
                { handled ->
                    if (handled != "true") {
                        // This runs asynchronously after the key has already been consumed. On the
                        // offline page or with no history the activity finishes; otherwise the
                        // WebView goes back one entry.
                        if (offlineShown || !webView.canGoBack()) {
                            finish()
                        } else {
                            webView.goBack()
                        }
                    }
                }
            )
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recale la page sur la nouvelle taille (portrait ↔ paysage) au lieu de
        // conserver l'ancienne mise en page recadrée
        try {
            // The 250 ms delay lets the new size apply before the page receives resize and
            // orientationchange events.
            webView.requestLayout()
            webView.postDelayed({
                try { webView.evaluateJavascript("window.dispatchEvent(new Event('resize'));window.dispatchEvent(new Event('orientationchange'));", null) } catch (_: Throwable) {}
            }, 250)
        } catch (_: Throwable) {}
    }

    // Retour du sélecteur de dossier de téléchargement (SAF)
    @Deprecated("Sélecteur de dossier des téléchargements")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for this code are handled here and not passed to super. Any result other than OK
        // reports null to the page callback.
        if (requestCode == 7771) {
            if (resultCode == RESULT_OK) DownloadHub.onTreePicked(this, data)
            else DownloadHub.js("window.__dalnorelFolderPicked&&window.__dalnorelFolderPicked(null)")
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // On RESTAURE l'orientation auto, SAUF en plein ecran.
        if (customView == null && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
        // Paired with webView.onPause in onPause.
        webView.onResume()
        // Resynchro la bibliotheque (enregistrement/favoris) quand l'appli revient au premier plan
        try { webView.evaluateJavascript("window.__dalnorelLibraryRefresh&&window.__dalnorelLibraryRefresh();window.dispatchEvent(new Event('dalnorel:library-refresh'))", null) } catch (_: Throwable) {}
        // Si on était hors-ligne et qu'on a réinternet (ex. on allume les données) :
        // on revient automatiquement vers le site.
        if (offlineShown) {
            goOnline(false)
        } else if (!OfflineLibrary.hasInternet(this)) {
            checkOfflineLater()
        }
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onDestroy() {
        try {
            // Unregistering the callback and removing pending delayed checks before destroy keeps
            // later callbacks from reaching the destroyed WebView.
            netCallback?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        } catch (_: Throwable) {}
        netHandler.removeCallbacksAndMessages(null)
        try { webView.destroy() } catch (_: Throwable) {}
        super.onDestroy()
    }
}
