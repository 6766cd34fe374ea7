/*
 * Runs one of several background tasks, chosen by the kind given at construction: posting a JSON
 * payload over HTTP, streaming microphone samples to a file, rendering chapters into a WAV
 * preview, relaying a process's output lines, writing a job line to a process, or handing a loader
 * setup to a worker pool. Each branch of run() casts the three untyped slots back to its own
 * types, so a caller must put matching types in matching slots or run() throws ClassCastException.
 * The secondary constructors reorder their arguments into those slots for kinds 2 and 3. Results
 * leave only through callbacks, the recorder's fields, EventBus or AudioEncoder events.
 */
package app.audio

import android.media.AudioRecord
import com.ixrivio.khbros.audiobook.MainActivity
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.concurrent.ThreadPoolExecutor
import kotlin.math.log10
import app.core.AudioDecoder
import app.core.VoiceStorage
import app.core.JsonUtils

/** Background work selected by [kind]. */
class BackgroundJob(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int
) : Runnable {

    /** kind 2 — preview export of [json] into [out], tagged with [tokenKey]. */
    constructor(json: JSONObject, out: File, tokenKey: String) : this(json, tokenKey, out, 2)

    /** kind 3 — reads the output lines of [process]. */
    constructor(process: Process, line: (String) -> Unit, ended: () -> Any?) : this(line, process, ended, 3)

    override fun run() {
        when (kind) {
            0 -> {
                // POST the payload to a licence API path and hand status and JSON body to the callback;
                // other paths, or paths containing "..", are answered with status 0 without a request.
                val payload = third
                @Suppress("UNCHECKED_CAST")
                val done = first as (JSONObject) -> Unit
                val path = second as String
                // Starting at status 0 means a rejected path, a thrown exception or a timeout all
                // still reach done with status 0 and no body.
                val result = JSONObject().put("status", 0)
                try {
                    if (path.startsWith("/api/licence/") && !path.contains("..")) {
                        val connection = URL("https://audiobook.example".plus(path)).openConnection() as HttpURLConnection
                        connection.connectTimeout = 15000
                        connection.readTimeout = 20000
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.setRequestProperty("User-Agent",
                            "ExampleAudiobookStudio/" + MainActivity.VERSION + " (Android; EXAMPLE)")
                        connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                        val status = connection.responseCode
                        // For status 400 and up, the body comes from errorStream, which can be
                        // null, so a missing body becomes the empty string.
                        val stream = if (status >= 400) connection.errorStream else connection.inputStream
                        val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
                        result.put("status", status)
                        // A body that is not a JSON object is stored as JSONObject.NULL, and the
                        // real status is still kept.
                        result.put("body", try { JSONObject(text) } catch (_: Exception) { JSONObject.NULL })
                    }
                } catch (_: Exception) { }
                // done runs exactly once per run, after every outcome.
                done(result)
            }
            1 -> {
                // Read PCM from the mic into the file, tracking the level in dB and the sample count.
                val file = first as File; val recorder = second as VoiceRecorder; val record = third as AudioRecord
                BufferedOutputStream(FileOutputStream(file), 8192).use { w ->
                    val read = ShortArray(2400); val enc = ByteArray(4800)
                    while (recorder.recording) {
                        val n = record.read(read, 0, read.size)
                        // A zero or negative count, which is an error code from AudioRecord, skips
                        // the chunk while recording continues.
                        if (n <= 0) continue
                        var acc = 0.0
                        for (i in 0 until n) { val s = read[i].toInt(); val norm = s / 32768.0; acc += norm * norm
                            // Writes 16-bit little-endian samples, for example s = 0x1234 gives
                            // bytes 0x34 then 0x12.
                            val j = i * 2; enc[j] = s.toByte(); enc[j + 1] = (s shr 8).toByte() }
                        // Mean-square power in dB relative to full scale: a full-scale square wave
                        // gives 0 dB, and silence is clamped to 1e-16, giving -160 dB.
                        recorder.level = maxOf(-160.0, 10 * log10(maxOf(acc / n, 1.0e-16)))
                        recorder.sampleCount += n.toLong()
                        w.write(enc, 0, n * 2)
                    }
                }
            }
            2 -> {
                val job = first as JSONObject; val key = second as String; val out = third as File
                val (audio, chrs) = AudioEncoder.parseExportRequest(job)
                val renderStart = System.currentTimeMillis()
                val stages = ArrayList<Double>(); val marks = ArrayList<Double>(); var writer: DiskBuilder? = null; var offS = 0
                var ok = false
                try {
                    val music = AudioEncoder.loadMusicSamples(audio)
                    for (chapter in chrs) {
                        // Start time in seconds from the running sample offset at 44100 Hz, for
                        // example 88200 samples gives 2.0. A start is recorded even for a chapter
                        // that later adds no samples.
                        val at = (offS / 44100.0).also { stages.add(it) }
                        val render = AudioEncoder.renderAudiobook(chapter, audio, music)
                        val audioOut = render.first as FloatArray
                        @Suppress("UNCHECKED_CAST")
                        (render.second as List<Number>).forEach { marks.add(it.toDouble() + at) }
                        // chapters that rendered no samples add nothing to the file
                        if (audioOut.isEmpty()) continue
                        // The disk buffer is created only at the first non-empty chapter. Because
                        // offS > 0 implies it exists, the !! below cannot fail.
                        if (writer == null) writer = DiskBuilder(VoiceStorage.ctx.cacheDir)
                        writer.append(audioOut)
                        offS += audioOut.size
                    }
                    if (!AudioEncoder.cancelled && offS > 0) {
                        AudioDecoder.writeWav(writer!!.contents(), 44100.0, out, 16)
                        ok = true
                    }
                } catch (_: OutOfMemoryError) {
                } catch (_: Exception) {
                } finally { writer?.release() }
                // Cancellation is reported only when the WAV was not written. Any other failure,
                // including OutOfMemoryError, becomes "error".
                val state = if (ok) "done" else if (AudioEncoder.cancelled) "cancelled" else "error"
                EventBus.send(MainThreadTasks.previewFinished)
                val starts = JsonUtils.toArray(stages)
                val markArray = JsonUtils.toArray(marks)
                // seconds is the total rendered length, and ms is the wall-clock render time.
                AudioEncoder.sendEvent(JsonUtils.toObject(Pair("event", "preview"), Pair("state", state), Pair("token", key), Pair("path", out.absolutePath), Pair("seconds", offS / 44100.0), Pair("starts", starts), Pair("marks", markArray), Pair("ms", System.currentTimeMillis() - renderStart)))
            }
            3 -> {
                val process = second as Process
                @Suppress("UNCHECKED_CAST")
                val line = first as (String) -> Unit
                @Suppress("UNCHECKED_CAST")
                val ended = third as () -> Any?
                try {
                    // This blocks until the process closes its output.
                    process.inputStream.bufferedReader().forEachLine { line(it) }
                } catch (_: Exception) { } // a failed read just ends the output
                // ended runs whether the stream ended normally or the read failed.
                ended()
            }
            4 -> {
                // Send the job as one JSON line to the process; on failure stop the engine.
                val process = first as Process; val job = second as JSONObject; val engine = third as TtsEngine
                try {
                    // The newline terminates the JSON job for the reading process, and the flush
                    // pushes it out immediately.
                    process.outputStream.write((job.toString() + "\n").toByteArray(Charsets.UTF_8))
                    process.outputStream.flush()
                } catch (_: Exception) {
                    // On a write failure, this queues a DeferredAction of kind 1, which marks the
                    // engine as stopping and destroys its process.
                    EventBus.send(DeferredAction(1, engine))
                }
            }
            else -> {
                val job = first as Q.a_2; val read = second as app.core.Y2
                val worker = third as ThreadPoolExecutor; val config = job.a
                try {
                    val prov = app.core.X2.a(config)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val loader = prov.a as androidx.emoji2.text.o_2
                    // The worker is assigned while holding the lock on loader.d.
                    synchronized(loader.d) { loader.f = worker }
                    prov.a.a(androidx.emoji2.text.m_2(read, worker))
                } catch (failure: Throwable) {
                    read.a(failure)
                    worker.shutdown()
                }
            }
        }
    }
}
