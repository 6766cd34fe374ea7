/*
 * Reads a JSON manifest of files, each split into URL pieces of partBytes, sorts them into groups,
 * and downloads the missing files of a group on a background thread into one directory. enqueue
 * checks free space, adds the group's incomplete files to a shared queue and starts runQueue if no
 * worker is busy. runQueue takes the head file and fetches its next piece through downloadPart
 * until the .partial file reaches full size, then hashes it and either renames it or extracts it.
 * Progress, state changes and errors go out as JSON events through listener, most built by emit
 * from the bytes on disk.
 */
package app.audio

import android.os.StatFs
import app.audio2.getStringList
import app.audio2.getStringOrEmpty
import app.audio2.jsonObjectOf
import com.ixrivio.khbros.audiobook.DownloadService
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Date
import java.util.zip.ZipInputStream
import kotlin.math.min
import org.json.JSONObject

/** Background voice download in pieces with resume, retries, SHA-256
 *  verification and optional extraction of archives. */
class DownloadEngine(val directory: File, manifestJson: String) {

    /**
     * Called with every engine event on whichever thread raised it, the caller's for enqueue,
     * cancel and remove, the worker's for runQueue and downloadPart.
     */
    @JvmField var listener: ((JSONObject) -> Unit)? = null
    /**
     * Keyed by manifest key in the manifest's iteration order; keys starting with "_" and values
     * that are not objects never get in.
     */
    @JvmField val items = linkedMapOf<String, Spec>()
    /**
     * Frozen copy of the keys, so idsInGroup lists a group's files in manifest order.
     */
    private val order = arrayListOf<String>()
    /**
     * Ids waiting to be fetched; the head stays in place while it is worked on and leaves only
     * when finished or dropped. Every access is inside synchronized(queue).
     */
    private val queue = arrayListOf<String>()
    /**
     * True from the enqueue that starts a worker until runQueue finds the queue empty; it is
     * cleared under the queue lock.
     */
    @Volatile private var busy = false
    @Volatile private var cancelled = false
    /**
     * Takes one of idle, downloading, verifying, retrying, error or done, and is reported by
     * status.
     */
    @Volatile private var state = "idle"
    @Volatile private var currentId: String? = null
    /**
     * Worker-side record of the group last worked on, separate from currentGroup(); a change of
     * group triggers 'done' for the old one, and it is reset to null after 'done' or 'error'.
     */
    private var currentGroup: String? = null
    /**
     * startTime and lastBytes are the speed baseline: speed is (received - lastBytes) / seconds
     * since startTime, 0 during the first 3 s. Example: 100 MB at start, 160 MB after 10 s gives 6
     * MB/s.
     */
    private var startTime = System.currentTimeMillis()
    private var lastBytes = 0L

    init {
        directory.mkdirs()
        val manifest = JSONObject(manifestJson)
        for (key in manifest.keys()) {
            if (key.startsWith("_")) continue
            val entry = manifest.optJSONObject(key) ?: continue
            // group and file fall back to the key, so an entry "en" without them is group "en",
            // file "en".
            val group = entry.getStringOrEmpty("group").ifEmpty { key }
            val file = entry.getStringOrEmpty("file").ifEmpty { key }
            // partBytes defaults to 256 MiB; unzip stays null only when the key is absent, which
            // selects the plain-file path everywhere else.
            items[key] = Spec(key, group, file, entry.optLong("bytes"),
                entry.getStringOrEmpty("sha256"), entry.getStringList("parts"),
                entry.optLong("partBytes", 256 * 1024 * 1024L),
                if (entry.has("unzip")) entry.getStringOrEmpty("unzip") else null)
        }
        order += items.keys
    }
    /** Group of the active file, else of the first queued one. */
    fun currentGroup(): String? = synchronized(queue) {
        // The !! holds because queued ids come only from idsInGroup, which reads manifest keys.
        currentId?.let { items[it]!!.group } ?: queue.firstOrNull()?.let { items[it]!!.group }
    }
    /**
     * Gives an empty list for an unknown group.
     */
    private fun idsInGroup(group: String) = order.filterTo(ArrayList()) { items[it]!!.group == group }

    /**
     * Archives resolve to their extraction directory, other entries to the plain file; an unknown
     * id gives null.
     */
    fun fileFor(id: String): File? {
        val spec = items[id] ?: return null
        return File(directory, spec.unzip ?: spec.file)
    }
    /**
     * Named from spec.file even for archives, so the download name differs from the extraction
     * directory.
     */
    private fun partialFile(spec: Spec) = File(directory, spec.file + ".partial")

    /**
     * An archive counts as complete only when its .ok marker holds the manifest hash; a plain file
     * only at exactly the declared length.
     */
    fun isComplete(id: String): Boolean {
        val spec = items[id] ?: return false
        val target = fileFor(id)!!
        return if (spec.unzip != null) {
            try { File(target, ".ok").readText().trim() == spec.sha256 } catch (ignored: Exception) { false }
        } else target.length() == spec.bytes
    }

    /** Ready to use: complete, or extracted with its model files present. */
    fun isUsable(id: String): Boolean {
        if (isComplete(id)) return true
        val spec = items[id] ?: return false
        if (spec.unzip == null) return false
        // This fallback accepts a marker with any content as long as one of the two model files
        // exists.
        val dir = fileFor(id)!!
        return File(dir, ".ok").exists() &&
            (File(dir, "model.int8.onnx").exists() || File(dir, "vocoder.int8.onnx").exists())
    }
    /**
     * A group with no files is never installed.
     */
    fun isInstalled(group: String): Boolean =
        idsInGroup(group).let { g -> g.isNotEmpty() && g.all(::isComplete) }

    fun totalSize(ids: ArrayList<String>): Long = ids.sumOf { items[it]!!.bytes }
    /**
     * Finished files count in full even after their .partial is gone; others count their partial
     * length capped at the declared size.
     */
    private fun totalReceived(ids: ArrayList<String>): Long = ids.sumOf {
        val spec = items[it]!!
        if (isComplete(it)) spec.bytes else min(spec.bytes, partialFile(spec).length())
    }

    fun enqueue(group: String) {
        val missing = ArrayList(idsInGroup(group).filter { !isComplete(it) })
        // Check the free space first: a clear 'space' error beats a failure midway.
        var need = 0L
        // Example: a 500 MiB file with 200 MiB already on disk needs 300 MiB, and the fixed 300
        // MiB margin follows.
        for (id in missing) { val spec = items[id]!!; need += spec.bytes - min(spec.bytes, partialFile(spec).length()) }
        need += 300L * 1024 * 1024
        val avail = try { StatFs(directory.path).availableBytes } catch (ignored: Exception) { directory.usableSpace }
        // This error goes straight to listener rather than through emit, so it carries no
        // received, total or speed fields.
        if (missing.isNotEmpty() && avail < need) {
            listener?.invoke(jsonObjectOf("event" to "engine", "state" to "error",
                "group" to group, "reason" to "space", "needed" to need, "free" to avail))
            return
        }
        synchronized(queue) {
            // Drops ids already queued so a repeated enqueue adds no duplicates; with nothing new
            // and no worker, 'done' is reported at once.
            missing.removeAll(queue)
            if (missing.isEmpty() && !busy && queue.isEmpty()) { emit("done", group); return }
            queue += missing
        }
        // A running worker picks the new ids off the shared queue, so only 'queued' is reported.
        if (busy) { emit("queued", group); return }
        busy = true; cancelled = false
        startTime = System.currentTimeMillis()
        // Baseline for speed is the bytes already on disk for the group at the queue head.
        lastBytes = currentGroup()?.let { totalReceived(idsInGroup(it)) } ?: 0L
        // Register the download with the service while it runs.
        DownloadService.jobs.enqueue(BookStore.context(), "download")
        Thread(::runQueue).start()
    }

    fun cancel() {
        // Read before clearing, since currentGroup() falls back to the queue head.
        val group = currentGroup()
        synchronized(queue) { queue.clear() }
        // The worker polls cancelled in its main loop, read loop and retry sleep; the .partial
        // file is kept, so a later enqueue resumes it.
        cancelled = true; state = "idle"
        emit("cancelled", group)
    }

    /** Delete files and unqueue, even while active. */
    fun remove(group: String) {
        // Cancelling first stops the worker from continuing this group while its files are
        // deleted.
        if (currentGroup() == group) cancel()
        synchronized(queue) { queue.removeAll { items[it]?.group == group } }
        for (id in idsInGroup(group)) {
            val spec = items[id]!!
            fileFor(id)?.deleteRecursively()
            // For archives this deletes the downloaded archive name next to the extraction
            // directory.
            File(directory, spec.file).delete()
            partialFile(spec).delete()
        }
        emit("removed", group)
    }

    fun runQueue() {
        var tries = 0
        // Checksum mismatches of the file in hand: the pieces fetched again after one do not
        // clear them, so a file that never matches ends in its error.
        var sumTries = 0
        try {
        while (!cancelled) {
            // Peeked, not removed, so enqueue's removeAll(queue) still sees the file being worked
            // on.
            val id = synchronized(queue) { queue.firstOrNull() } ?: break
            val spec = items[id]!!
            val previousGroup = currentGroup
            // Switching groups ends the previous one with 'done' and restarts the speed baseline
            // for the new group.
            if (previousGroup != null && previousGroup != spec.group) {
                emit("done", previousGroup); startTime = System.currentTimeMillis()
                lastBytes = totalReceived(idsInGroup(spec.group))
            }
            currentGroup = spec.group
            currentId = id
            if (isComplete(id)) { synchronized(queue) { queue.remove(id) }; continue }
            try {
                val need = spec.bytes
                val onDisk = partialFile(spec).length()
                if (onDisk < need) {
                    // Piece index from bytes on disk: with 256 MiB pieces and 600 MiB written,
                    // part is 2, the third URL.
                    val part = (onDisk / spec.partBytes).toInt()
                    if (part >= spec.parts.size) throw IllegalStateException("pieces missing")
                    state = "downloading"
                    downloadPart(spec, part)
                    tries = sumTries
                } else {
                    state = "verifying"; emit("verifying")
                    val digest = MessageDigest.getInstance("SHA-256")
                    FileInputStream(partialFile(spec)).use {
                        val buf = ByteArray(1 shl 23)
                        while (true) { val n = it.read(buf); if (n <= 0) break; digest.update(buf, 0, n) }
                    }
                    val sum = digest.digest()
                    // Deleting the partial makes the whole file restart from piece 0.
                    if (sum.toHex() != spec.sha256) { partialFile(spec).delete(); sumTries = tries + 1; throw IllegalStateException("checksum") }
                    val out = spec.unzip
                    if (out == null) {
                        partialFile(spec).renameTo(File(directory, spec.file))
                    } else {
                        // Extract the archive into its directory.
                        val dir = File(directory, out); dir.deleteRecursively(); dir.mkdirs()
                        ZipInputStream(partialFile(spec).inputStream()).use { zin ->
                            while (true) {
                                val entry = zin.nextEntry ?: break
                                val dest = File(dir, entry.name)
                                // Entries whose resolved path falls outside dir are skipped.
                                if (!dest.canonicalPath.startsWith(dir.canonicalPath + File.separator)) continue
                                if (entry.isDirectory) dest.mkdirs()
                                else { dest.parentFile?.mkdirs(); dest.outputStream().use { zin.copyTo(it, 1 shl 13) } }
                            }
                        }
                        // The marker is written only after every entry, and the archive deleted
                        // only after that, so an interrupted extraction is verified and extracted
                        // again on the next run.
                        File(dir, ".ok").writeText(spec.sha256)
                        partialFile(spec).delete()
                    }
                    tries = 0; sumTries = 0
                    // Removing and peeking in one lock tells whether a sibling of the same group
                    // is next.
                    val next = synchronized(queue) {
                        queue.remove(id)
                        queue.firstOrNull()
                    }
                    emit("fileDone", extra = jsonObjectOf("which" to id))
                    // A sibling file of the same group comes next: no 'done' yet.
                    if (next == null || items[next]!!.group != spec.group) { emit("done", spec.group); currentGroup = null }
                }
            } catch (e: Exception) {
                // A cancel surfaces here as the "cancelled" exception and ends the loop without an
                // error event.
                if (cancelled) break
                log("${spec.file}: ${e.message} (attempt ${tries + 1})")
                val msg = e.message ?: ""
                // Running out of disk is recognised only from the exception text.
                val space = msg.contains("ENOSPC") || msg.contains("No space", ignoreCase = true)
                // The ninth failure in a row, or any space failure, drops the whole group from the
                // queue; files of other groups keep going.
                if (++tries > 8 || space) {
                    state = "error"
                    synchronized(queue) { queue.removeAll { items[it]?.group == spec.group } }
                    val avail = try { StatFs(directory.path).availableBytes } catch (ignored: Exception) { directory.usableSpace }
                    val group = spec.group; currentGroup = null
                    emit("error", group, if (space) jsonObjectOf("reason" to "space",
                        "needed" to (spec.bytes - min(spec.bytes, partialFile(spec).length()) + 300L*1024*1024), "free" to avail) else null)
                    tries = 0; sumTries = 0; continue
                }
                state = "retrying"
                // Waits grow with the failure count, 2 s after the first, 90 s after the eighth.
                val wait = doubleArrayOf(2.0, 4.0, 8.0, 15.0, 30.0, 45.0, 60.0, 90.0)[min(tries - 1, 7)]
                emit("retrying", extra = jsonObjectOf("wait" to wait))
                val end = System.currentTimeMillis() + (wait * 1000).toLong()
                // Sleeping in 200 ms steps lets cancel cut the wait short.
                while (!cancelled && System.currentTimeMillis() < end) Thread.sleep(200)
            }
        }
        } catch (t: Throwable) { currentId = null; synchronized(queue) { busy = false }; DownloadService.jobs.dequeue("download"); throw t }   // a failure ends without 'done'
        if (state != "error" && !cancelled) state = "done"
        currentId = null
        // Checking emptiness and clearing busy in one lock, while enqueue adds under the same lock
        // before reading busy, means late ids are taken either by a relaunch here or by a new
        // worker from enqueue.
        if (synchronized(queue) { queue.isNotEmpty().also { if (!it) busy = false } }) {
            // More was queued meanwhile: relaunch, otherwise the queue hangs.
            // The service's job count stays.
            cancelled = false; startTime = System.currentTimeMillis()
            lastBytes = currentGroup()?.let { totalReceived(idsInGroup(it)) } ?: 0L
            Thread(::runQueue).start()
            return
        }
        DownloadService.jobs.dequeue("download")
    }

    private fun downloadPart(spec: Spec, part: Int) {
        val base = part * spec.partBytes
        // The last piece takes the remainder: 600 MiB in 256 MiB pieces makes it 600 - 512 = 88
        // MiB.
        val want = (if (part == spec.parts.size - 1) spec.bytes - base else spec.partBytes)
        // Bytes of this piece already on disk, clamped to the piece.
        var have = (partialFile(spec).length() - base).coerceIn(0, want)
        val conn = URL(spec.parts[part]).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000; conn.readTimeout = 30_000
        conn.setRequestProperty("User-Agent", "Example-Reader/1.0 (Android)")
        conn.setRequestProperty("Accept-Encoding", "identity")
        if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            // Only a 206 whose Content-Range starts at the requested offset keeps the resumed
            // bytes; a 200 or a mismatched range rewrites the piece from its start.
            if (have > 0 && code == 206) {
                val contentRange = conn.getHeaderField("Content-Range") ?: ""
                if (!contentRange.startsWith("bytes $have-")) have = 0   // range not honoured: restart this piece
            } else have = 0
            // Progress counts the other files of the group too.
            val ids = idsInGroup(spec.group)
            val siblings = ids.filterTo(ArrayList()) { it != spec.id }
            // Sibling bytes are summed once per piece, so the progress total moves only with this
            // file.
            val sibBase = totalReceived(siblings)
            RandomAccessFile(partialFile(spec), "rw").use { raf ->
                raf.setLength(base + have); raf.seek(base + have)
                conn.inputStream.use { inp ->
                    val buf = ByteArray(1 shl 20); var lastUi = 0L
                    while (!cancelled && have < want) {
                        val n = inp.read(buf); if (n <= 0) break
                        // Anything the server sends beyond the piece size is discarded rather than
                        // written into the next piece.
                        val take = min(n.toLong(), want - have).toInt()
                        raf.write(buf, 0, take); have += take
                        val now = System.currentTimeMillis()
                        // Progress events are sent at most every 400 ms.
                        if (now - lastUi > 400) {
                            val got = sibBase + base + have
                            val total = totalSize(ids)
                            val dt = (now - startTime) / 1000.0
                            listener?.invoke(jsonObjectOf("event" to "engine", "state" to "progress",
                                "group" to spec.group, "received" to got, "total" to total,
                                "speed" to if (dt > 3) (got - lastBytes) / dt else 0.0))
                            // Refresh the notification only when the group or
                            // the percentage changes.
                            val pct = if (total > 0) (got * 100 / total).toInt() else 0
                            val serviceState = DownloadService
                            // The notification is refreshed only when the group or the whole
                            // percentage changes.
                            if (spec.group != serviceState.downloadGroup || pct != serviceState.progress) {
                                serviceState.downloadGroup = spec.group; serviceState.progress = pct.coerceIn(0, 100)
                                DownloadService.instance?.refreshNotification()
                            }
                            lastUi = now
                        }
                    }
                }
            }
            if (cancelled) throw IllegalStateException("cancelled")
            // A stream ending early throws so runQueue retries, and the next call resumes with a
            // Range from the bytes written.
            if (have != want) throw IllegalStateException("$have of $want bytes")
        } finally { conn.disconnect() }
    }

    private fun emit(state: String, group: String? = null, extra: JSONObject? = null) {
        // Without a group or active work the event falls back to the "voice" group.
        val eventGroup = group ?: currentGroup() ?: "voice"
        val ids = idsInGroup(eventGroup)
        val received = totalReceived(ids)
        val dt = (System.currentTimeMillis() - startTime) / 1000.0
        val event = jsonObjectOf("event" to "engine", "state" to state, "group" to eventGroup,
            "received" to received, "total" to totalSize(ids),
            "speed" to if (dt > 3) (received - lastBytes) / dt else 0.0)
        // Extra keys overwrite the base fields of the same name.
        extra?.keys()?.forEach { event.put(it, extra.get(it)) }
        listener?.invoke(event)
    }

    /** Status per file and per group. The group entries also tell whether
     *  the group is queued or running. */
    fun status(): JSONObject {
        val status = JSONObject()
        val groups = JSONObject()
        val activeGroup = currentGroup()
        for ((id, spec) in items) {
            status.put(id, jsonObjectOf("installed" to isComplete(id), "usable" to isUsable(id),
                "path" to fileFor(id)!!.absolutePath, "bytes" to spec.bytes, "group" to spec.group))
            // Each group's entry is built once, at its first file.
            if (!groups.has(spec.group)) {
                val ids = idsInGroup(spec.group)
                val queued = synchronized(queue) { queue.any { items[it]!!.group == spec.group } }
                groups.put(spec.group, jsonObjectOf("installed" to isInstalled(spec.group),
                    "have" to totalReceived(ids), "total" to totalSize(ids),
                    "active" to (activeGroup == spec.group), "queued" to queued))
            }
        }
        // "_groups" and "_all" cannot clash with file ids, because init skips keys starting with
        // "_".
        status.put("_groups", groups)
        // The summary always describes the "voice" group, whatever group is active.
        val voices = idsInGroup("voice")
        status.put("_all", jsonObjectOf("installed" to isInstalled("voice"), "state" to state,
            "have" to totalReceived(voices), "total" to totalSize(voices),
            "dir" to directory.absolutePath, "group" to (activeGroup ?: "")))
        return status
    }

    companion object {
        /**
         * Volatile, so a value set on one thread is seen by others.
         */
        @JvmField @Volatile var instance: DownloadEngine? = null

        /** Lower-case hex of a digest, the form the manifest's sha256 uses. */
        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

        /**
         * Appends a timestamped line to logs/download.log; any failure is swallowed so logging
         * cannot stop a download.
         */
        private fun log(message: String) { try { val logDir = File(BookStore.supportDir(), "logs"); logDir.mkdirs(); File(logDir, "download.log").appendText("${Date()} $message\n") } catch (ignored: Exception) {} }
    }
}
