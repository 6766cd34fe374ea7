/*
 * A Runnable holding three untyped slots and a kind number; run() casts the slots by kind and does
 * one of six background jobs. The jobs are a licence POST, 16-bit PCM recording, pruning a folder,
 * rendering a WAV preview, pumping process output lines, and writing a job line to an engine
 * process. Callers must fill first, second and third in the order each branch casts them, and the
 * two secondary constructors fix that order for kinds 4 and 3. Where a job has an outcome, it
 * leaves through a callback, AudioRecorder fields, a main-thread task or a posted event, since
 * run() returns nothing.
 */
package app.audio

import android.media.AudioRecord
import app.audio2.AudioFiles
import app.audio2.AudioProcessing
import app.audio2.jsonObjectOf
import app.audio2.toJsonArray
import app.spool.SpoolWriter
import com.ixrivio.khbros.audiobook.MainActivity
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ThreadPoolExecutor
import kotlin.math.log10
import kotlin.math.max
import org.json.JSONObject

class BackgroundWorker(val first: Any?, val second: Any?, val third: Any?, val kind: Int) : Runnable {
    /**
     * Puts the line callback in first and the process in second, matching the casts in kind 4.
     */
    constructor(process: Process, line: (String) -> Unit, ended: () -> Unit) : this(line, process, ended, 4)
    /**
     * Puts the token in second and the output file in third, matching the casts in kind 3.
     */
    constructor(json: JSONObject, file: File, token: String) : this(json, token, file, 3)
    override fun run() {
        when (kind) {
            // Posts the body to the licence API and hands back the status and the parsed answer
            0 -> { val done = first as (JSONObject) -> Unit; val path = second as String
                val result = JSONObject().put("status", 0)
                // Only paths under the licence prefix with no parent-directory step are sent; any
                // other path ends with status 0 and no body.
                if (path.startsWith("/api/licence/") && !path.contains("..")) {
                    try { val connection = URL("https://vendor.example" + path).openConnection() as HttpURLConnection
                        connection.connectTimeout = 15000
                        connection.readTimeout = 20000
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.setRequestProperty("User-Agent", "SampleReaderApp/" + MainActivity.appVersion + " (Android; SAMPLE)")
                        val outputStream: OutputStream = connection.outputStream
                        outputStream.use { out -> out.write(third.toString().toByteArray(Charsets.UTF_8)) }
                        val code = connection.responseCode
                        // Codes of 400 and up are read from the error stream, which can be null;
                        // the body is then empty, fails to parse and is stored as JSONObject.NULL.
                        val errorStream = if (code >= 400) connection.errorStream else connection.inputStream
                        val body = if (errorStream == null) "" else errorStream.use { String(it.readBytes(), Charsets.UTF_8) }
                        result.put("status", code)
                        val parsed: Any = try { JSONObject(body) } catch (e: Exception) { JSONObject.NULL }
                        result.put("body", parsed)
                    } catch (e: Exception) { }
                }
                // done runs on this worker thread on every route; status stays 0 if the request
                // failed before a response code was read.
                done(result)
            }
            // Records 16-bit PCM to the file while tracking the level in dB
            1 -> { val file = first as File; val recorder = second as AudioRecorder; val record = third as AudioRecord
                BufferedOutputStream(java.io.FileOutputStream(file), 8192).use { stream ->
                    val pcm = ShortArray(2400)
                    // Two bytes per short, so the byte buffer is twice the 2400-sample read size.
                    val bytes = ByteArray(4800)
                    while (recorder.recording) {
                        val read = record.read(pcm, 0, 2400)
                        if (read <= 0) continue
                        var sumSquares = 0.0
                        for (i in 0 until read) { val value = pcm[i]; val normalized = value / 32768.0; sumSquares += normalized * normalized
                            // Little-endian order, low byte first: -2 (0xFFFE) is written as 0xFE
                            // then 0xFF.
                            val byteIndex = i * 2
                            bytes[byteIndex] = value.toByte()
                            bytes[byteIndex + 1] = (value.toInt() shr 8).toByte() }
                        // Mean square level in dB: a full-scale signal with every normalized
                        // sample at ±1 gives 0 dB, while silence hits the 1e-16 floor, 10·log10 of
                        // which is -160, the lowest value reported.
                        recorder.level = max(-160.0, 10 * log10(max(sumSquares / read, 1e-16)))
                        recorder.sampleCount += read.toLong()
                        stream.write(bytes, 0, read * 2)
                    }
                } }
            // Removes files from the box that are neither kept nor in use
            2 -> { val box = first as File; val kept = second as Set<*>
                box.listFiles()?.forEach { file ->
                    if (!kept.contains(file.path)) { val path = file.path; val containsKey = synchronized(MainActivity.pathUseCounts) { MainActivity.pathUseCounts.containsKey(path) }
                        if (!containsKey) file.deleteRecursively() }
                } }
            // Renders the chapters into a WAV preview and reports the outcome
            3 -> { val options = first as JSONObject; val out = third as File; val token = second as String
                val parsed = AudioExporter.parseOptions(options); val settings = parsed.first as EffectParams; val chapters = parsed.second as List<Chapter>
                val startTime = System.currentTimeMillis()
                val starts = ArrayList<Double>(); val marks = ArrayList<Double>()
                var totalSamples = 0; var ok = 0; var writer: SpoolWriter? = null
                try { val musicSamples = AudioExporter.loadMusicSamples(settings)
                    // The variable totalSamples counts samples at 44100 Hz, so 88200 samples before a chapter
                    // start it at 2.0 s. Marks are shifted by the same offset.
                    for (chapter in chapters) { val offset = totalSamples / AudioProcessing.RATE; starts.add(offset)
                        val rendered = AudioExporter.renderChapter(chapter, settings, musicSamples, AppTask.EXPORT_CANCELLED)
                        val samples = rendered.first as FloatArray
                        for (mark in rendered.second as List<Number>) marks.add(mark.toDouble() + offset)
                        if (samples.isEmpty()) continue
                        // The spool file is created only once a chapter yields samples, so a book
                        // whose chapters are all empty writes nothing and ends as error.
                        if (writer == null) writer = SpoolWriter(BookStore.context().cacheDir)
                        writer.writeFloats(samples); totalSamples += samples.size }
                    // The WAV is written only when not cancelled and at least one sample exists;
                    // ok then marks success.
                    if (!AudioExporter.cancelRequested && totalSamples > 0) { val spooled = writer!!.finishWriting(); AudioFiles.writeWav(spooled, AudioProcessing.RATE, out, 16); ok = 1 } }
                catch (e: OutOfMemoryError) {} catch (e: Exception) {}
                finally { writer?.release() }
                // Success wins over cancellation; a cancel without output reports cancelled, and
                // any caught exception or OutOfMemoryError leaves error.
                val state = if (ok != 0) "done" else if (AudioExporter.cancelRequested) "cancelled" else "error"
                // seconds uses the same samples-to-seconds division as the chapter offsets.
                MainThread.runOnMain(AppTask.EXPORT_FINISHED); val seconds = totalSamples / AudioProcessing.RATE; val elapsed = System.currentTimeMillis() - startTime
                AudioExporter.postEvent(jsonObjectOf(Pair("event", "preview"), Pair("state", state), Pair("token", token), Pair("path", out.absolutePath), Pair("seconds", seconds), Pair("starts", toJsonArray(starts)), Pair("marks", toJsonArray(marks)), Pair("ms", elapsed)))
            }
            // Feeds the process output line by line, then signals the end
            4 -> { val process = second as Process; val line = first as (String) -> Unit; val ended = third as () -> Unit
                try { val inputStream = process.inputStream; val reader = InputStreamReader(inputStream, Charsets.UTF_8)
                    // forEachLine closes the reader when the stream ends; read errors are
                    // swallowed so ended() below still runs.
                    BufferedReader(reader, 8192).forEachLine(line) } catch (e: Exception) { }
                ended() }
            // Sends a job to the engine process; a failed write tears the process down
            5 -> { val process = first as Process; val job = second as JSONObject; val engine = third as VoiceEngine
                // One JSON object per line, newline-terminated, then flushed so the engine
                // receives it without waiting for the buffer to fill.
                try { val outputStream = process.outputStream; val bytes = (job.toString() + "\n").toByteArray(Charsets.UTF_8); outputStream.write(bytes)
                    process.outputStream.flush() }
                catch (e: Exception) { MainThread.runOnMain(SetupTask(1, Pair(engine, process))) } }
        }

    }
}
