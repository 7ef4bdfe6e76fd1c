package com.dalnorel.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's offline library: downloaded files kept as a small JSON index
 * (filesDir/dalnorel-library.json), each entry carrying parsed meta (series/season/episode).
 */
object OfflineLibrary {

  /**
   * JVM monitors are reentrant, so update, addDownloaded and listJson can call load, save and
   * removeWhere while already holding this lock.
   */
  private val lock = Any()      // serializes load/modify/save
  private fun file(ctx: Context) = File(ctx.filesDir, "dalnorel-library.json")

  fun load(ctx: Context): JSONArray = synchronized(lock) {
    // A missing or unparsable index reads as empty, and the next save writes only what was built
    // from that empty list.
    try { val f = file(ctx); if (f.exists()) JSONArray(f.readText()) else JSONArray() }
    catch (_: Throwable) { JSONArray() }
  }
  private fun save(ctx: Context, arr: JSONArray) = synchronized(lock) {
    // Atomic replace: write a temp file then rename over the target. A crash/kill mid-write
    // only truncates the temp — the live index can never be left half-written/corrupt.
    try {
      val f = file(ctx)
      // Same dir as the target so renameTo is a cheap same-filesystem rename (not a copy).
      val tmp = File(f.parentFile, f.name + ".tmp")
      tmp.writeText(arr.toString())
      if (!tmp.renameTo(f)) { f.writeText(arr.toString()); tmp.delete() }   // fallback (non-atomic)
    } catch (_: Throwable) {}
  }

  fun find(ctx: Context, id: String): JSONObject? {
    val arr = load(ctx)
    // The result comes from a fresh parse, so editing it changes nothing on disk; update is the
    // way to persist a change.
    for (i in 0 until arr.length()) { val e = arr.optJSONObject(i) ?: continue; if (e.optString("id") == id) return e }
    return null
  }

  /** Read-modify-write a single entry under the lock (atomic w.r.t. other updates). */
  fun update(ctx: Context, id: String, fn: (JSONObject) -> Unit) = synchronized(lock) {
    val arr = load(ctx)
    // Only the first matching entry is changed; an unknown id saves nothing.
    for (i in 0 until arr.length()) { val e = arr.optJSONObject(i) ?: continue; if (e.optString("id") == id) { fn(e); save(ctx, arr); return@synchronized } }
  }

  // Run one removal under the lock so it can't race a concurrent add.
  // `pred` picks the entry(ies) to drop.
  private fun removeWhere(ctx: Context, pred: (JSONObject) -> Boolean) = synchronized(lock) {
    val arr = load(ctx); val out = JSONArray()
    // Items that are not JSON objects are skipped here, so any removal also rewrites the index
    // without them.
    for (i in 0 until arr.length()) { val e = arr.optJSONObject(i) ?: continue; if (!pred(e)) out.put(e) }
    save(ctx, out)
  }

  /**
   * Records a finished download. Meta comes from [metaJson] when given, otherwise it is guessed
   * from the filename. Any existing entry with the same id, path or uri is replaced.
   */
  fun addDownloaded(ctx: Context, id: String, title: String, fileName: String, path: String?, uri: String?,
                    size: Long, metaJson: String?) {
    val meta = try { if (!metaJson.isNullOrBlank()) JSONObject(metaJson) else guessMeta(fileName) }
      catch (_: Throwable) { guessMeta(fileName) }
    if (!meta.has("title")) meta.put("title", title)
    val entry = JSONObject().put("id", id).put("title", title).put("fileName", fileName)
      .put("size", size).put("addedAt", System.currentTimeMillis()).put("meta", meta)
    if (path != null) entry.put("path", path)
    if (uri != null) entry.put("uri", uri)
    // Removal and append run in one critical section, so no other writer can add a matching entry
    // in between.
    synchronized(lock) {
      removeWhere(ctx) { o ->
        o.optString("id") == id ||
          (path != null && o.optString("path") == path) ||
          (uri != null && o.optString("uri") == uri)
      }
      val arr = load(ctx); arr.put(entry); save(ctx, arr)
    }
  }

  // The remove() cascade: delete the FILE first, then drop the index row only once it's
  // truly gone. Returns the deleteFile result.
  fun remove(ctx: Context, id: String): Boolean {
    val e = find(ctx, id) ?: return true     // already gone — nothing to do
    val ok = deleteFile(ctx, e)
    // On a failed delete the entry stays in the index, so the removal can be retried.
    if (ok) removeWhere(ctx) { it.optString("id") == id }
    return ok
  }

  /** Strip a file extension without clobbering dots: "Mission.Impossible.mkv" -> "Mission.Impossible". */
  private fun stripExt(name: String) = name.substringBeforeLast('.')

  /** Best-effort title+S/E guess from a filename when no meta is supplied. */
  private fun guessMeta(name: String): JSONObject {
    val n = stripExt(name).replace(Regex("[._]+"), " ").trim()
    val m = JSONObject().put("noInfo", true)
    // Matched against the dotted name, not n, and anchored at the start, so the lazy prefix stops
    // at the first S/E pair. "Show.Name.S01E02.720p.mkv" gives series "Show Name", season 1,
    // episode 2, title "Show Name S01E02 720p".
    val se = Regex("(?i)^(.*?)[ ._-]*S(\\d{1,2})[ ._-]*E(\\d{1,3})").find(stripExt(name))
    if (se != null) {
      // With no prefix, as in "S01E02.mkv", the series name falls back to the whole cleaned name.
      val ser = se.groupValues[1].replace(Regex("[._]+"), " ").trim().trimEnd('-', '\u2014').trim().ifBlank { n }
      m.put("kind", "series").put("seriesName", ser)
        .put("season", se.groupValues[2].toInt()).put("episode", se.groupValues[3].toInt()).put("title", n)
      return m
    }
    // "Show — Pilot.mp4" gives series "Show" and episode title "Pilot"; any further em-dash parts
    // stay in the episode title.
    val parts = n.split(" \u2014 ")      // em-dash separated "Series — Episode" titles
    if (parts.size >= 2) m.put("kind", "series").put("seriesName", parts[0].trim())
      .put("episodeTitle", parts.drop(1).joinToString(" \u2014 ").trim()).put("title", n)
    else m.put("kind", "movie").put("title", n)
    return m
  }

  // Extensions a scanned file must have to be adopted as a video.
  private val VIDEO_EXT = setOf("mkv","mp4","m4v","avi","mov","ts","webm","wmv","flv","mpg","mpeg")
  private val VIDEO_MIN = 5_000_000L   // ignore samples/artwork under 5 MB

  /**
   * Scans the downloads folder and the authorized SAF tree, and adopts recognizable video
   * files the index doesn't know yet as library entries — identity guessed from the filename.
   * Returns true if it added anything (caller saves).
   */
  private fun scan(ctx: Context, arr: JSONArray): Boolean {
    val known = HashSet<String>()
    for (i in 0 until arr.length()) {
      val e = arr.optJSONObject(i) ?: continue
      known.add(e.optString("path")); known.add(e.optString("uri"))
      // The name|size key catches a file already indexed under a different handle, such as a path
      // versus a uri.
      known.add(e.optString("fileName") + "|" + e.optLong("size"))
    }
    var added = false
    val now = System.currentTimeMillis()
    fun adopt(loc: String, name: String, size: Long, mtime: Long, isPath: Boolean) {
      if (loc in known || (name + "|" + size) in known) return
      val ext = name.substringAfterLast('.', "").lowercase()
      if (ext !in VIDEO_EXT) return
      // An unknown size arrives as -1 from the SAF query and passes this check; only known sizes
      // below 5 MB are skipped.
      if (size in 0 until VIDEO_MIN) return
      // Grace window: skip a file modified in the last ~90 s — it may still be being written.
      if (mtime > 0 && now - mtime < 90_000) return
      val meta = guessMeta(name)
      val entry = JSONObject()
        .put("id", "scan-" + Integer.toHexString(loc.hashCode()))
        .put("title", meta.optString("title", name)).put("fileName", name).put("size", size)
        .put("addedAt", if (mtime > 0) mtime else now).put("meta", meta)
      if (isPath) entry.put("path", loc) else entry.put("uri", loc)
      arr.put(entry); known.add(loc); known.add(name + "|" + size); added = true
    }
    // File walk + SAF query can hit IO/permission errors; a failing source is just skipped.
    val folder = try { DownloadHub.folderPath(ctx)?.let { File(it) } } catch (_: Throwable) { null }
    // Only regular files directly in the folder are considered; subfolders are not walked.
    try { folder?.listFiles()?.forEach { f -> if (f.isFile) adopt(f.absolutePath, f.name, f.length(), f.lastModified(), true) } } catch (_: Throwable) {}
    try {
      DownloadHub.treeUri(ctx)?.let { tree ->
        val kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val proj = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
          DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_LAST_MODIFIED)
        ctx.contentResolver.query(kids, proj, null, null, null)?.use { c ->
          while (c.moveToNext()) {
            val docId = c.getString(0) ?: continue; val name = c.getString(1) ?: continue
            // Directories in the tree are skipped, and the query lists direct children only.
            if (c.getString(3) == DocumentsContract.Document.MIME_TYPE_DIR) continue
            val size = if (c.isNull(2)) -1L else c.getLong(2)
            val mtime = if (c.isNull(4)) 0L else c.getLong(4)
            adopt(DocumentsContract.buildDocumentUriUsingTree(tree, docId).toString(), name, size, mtime, false)
          }
        }
      }
    } catch (_: Throwable) {}
    return added
  }

  /**
   * Entries whose file still exists on the phone — plus any files the scan adopted. Also
   * prunes `scan-` adoptions whose backing file has since vanished; other entries stay in
   * the index (exists() re-checks them each call).
   */
  fun listJson(ctx: Context): String = synchronized(lock) {
    val arr = load(ctx)
    if (scan(ctx, arr)) save(ctx, arr)      // persist adopted files
    val out = JSONArray(); val keep = JSONArray(); var pruned = false
    for (i in 0 until arr.length()) {
      val e = arr.optJSONObject(i) ?: continue
      val ok = exists(ctx, e)
      if (ok) out.put(e)
      // Non-scan entries whose file is missing stay in the index but are left out of the result.
      if (!ok && e.optString("id").startsWith("scan-")) { pruned = true; continue }   // vanished scan → drop
      keep.put(e)
    }
    if (pruned) save(ctx, keep)
    out.toString()
  }
  fun exists(ctx: Context, e: JSONObject): Boolean {
    val p = e.optString("path", "")
    // A recorded path wins; the uri is then never consulted.
    if (p.isNotBlank()) return File(p).isFile
    val u = e.optString("uri", "")
    if (u.isBlank()) return false
    return try {
      // The entry counts as existing when the provider returns at least one row.
      ctx.contentResolver.query(Uri.parse(u), arrayOf(DocumentsContract.Document.COLUMN_SIZE), null, null, null)
        ?.use { it.moveToFirst() } ?: false
    } catch (_: Throwable) { false }
  }

  /**
   * How we treat an entry's resolved location:
   *  - `path` (a real absolute file path) → a file Uri.
   *  - `uri`  (content:// or SAF) → parsed as is.
   * Returns null when the entry holds neither.
   */
  fun playUri(e: JSONObject): Uri? {
    val p = e.optString("path", "")
    if (p.isNotBlank()) return Uri.fromFile(File(p))
    val u = e.optString("uri", ""); if (u.isNotBlank()) return Uri.parse(u)
    return null
  }

  /**
   * A displayable title derived from the parsed meta — series episodes render as
   * "Series · S1 E2 — Episode Title". Otherwise meta.title is used; entries without
   * meta keep their title.
   */
  fun displayTitle(e: JSONObject): String {
    val m = e.optJSONObject("meta") ?: return e.optString("title")
    val ser = m.optString("seriesName", "")
    if (ser.isNotBlank()) {
      val s = m.optInt("season", 0); val ep = m.optInt("episode", 0)
      // Season 1, episode 2, series "Show" and episode title "Pilot" render as "Show · S1 E2 —
      // Pilot"; with both numbers 0 the S/E part is omitted.
      val se = if (s > 0 || ep > 0) " · S$s E$ep" else ""
      val et = m.optString("episodeTitle", "")
      return ser + se + (if (et.isNotBlank()) " — $et" else "")
    }
    return m.optString("title", e.optString("title"))
  }

  /** Delete the underlying file, by whichever handle this entry holds. Returns true if the
   *  file is gone afterward (an already missing file counts as success). */
  fun deleteFile(ctx: Context, e: JSONObject): Boolean {
    val p = e.optString("path", "")
    if (p.isNotBlank()) return try { val f = File(p); !f.exists() || f.delete() } catch (_: Throwable) { false }
    val u = e.optString("uri", "")
    if (u.isBlank()) return true       // no handle recorded — nothing to delete
    return try { DocumentsContract.deleteDocument(ctx.contentResolver, Uri.parse(u)) }
      catch (_: Throwable) { !exists(ctx, e) }   // on failure, verify by existence
  }

  /** True when the active network has internet capability; also true if the check itself fails. */
  fun hasInternet(ctx: Context): Boolean = try {
    // Only the declared internet capability is checked, not whether the network is validated; any
    // exception yields true.
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val net = cm.activeNetwork
    val caps = if (net != null) cm.getNetworkCapabilities(net) else null
    caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  } catch (_: Throwable) { true }
}
