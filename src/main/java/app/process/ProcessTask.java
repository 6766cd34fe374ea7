/*
 * Runs one of two jobs against an external process, chosen by kind. For kind 1, first is the
 * executable File and second its Process: a start line goes into logs/helpers.log under the
 * support directory, and each line of the process's error stream is handed to an
 * ImportFilesCallback. For kind 2, first is the Process and second a JSONObject, which is written
 * to the process's input as one UTF-8 line. Any other kind does nothing.
 */
package app.process;

import kotlin.io.FilesKt;
import app.audio.ImportFilesCallback;
import app.audio.BookStore;
import app.audio.AppTask;
import app.audio.MainThread;

import kotlin.text.Charsets;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;




import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONObject;

import kotlin.io.TextStreamsKt;

public final class ProcessTask implements Runnable {
    /**
     * Only 1 and 2 select work in run; the casts in each branch sit outside its try, so operands
     * of the wrong type throw from run.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public ProcessTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {

        switch (kind) {
            case 1:
                Process p = (Process) second;
                File exe = (File) first;
                Intrinsics.checkNotNullParameter(exe, "$exe");
                try {
                    File dir = new File(BookStore.supportDir(), "logs");
                    dir.mkdirs();
                    File log = new File(dir, "helpers.log");
                    // A log over 512000 bytes is deleted, and the append below then starts a fresh
                    // file.
                    if (log.length() > 512000L) log.delete();

                    Date d = new Date();
                    String title = exe.getName();
                    FilesKt.appendText(log, d + " start " + title + "\n", Charsets.UTF_8);

                    // Mutable int shared with the callback, so state persists from one error line
                    // to the next.
                    Ref.IntRef proc = new Ref.IntRef();
                    InputStream inputStream = p.getErrorStream();
                    Intrinsics.checkNotNullExpressionValue(inputStream, "getErrorStream(...)");
                    InputStreamReader reader = new InputStreamReader(inputStream, Charsets.UTF_8);
                    // Blocks until the error stream ends, so this thread lives as long as the
                    // helper's stderr stays open.
                    TextStreamsKt.forEachLine(new BufferedReader(reader, 8192), new ImportFilesCallback(proc, log, exe));
                } catch (Exception ignore) {
                }
                break;
            case 2:
                Process p2 = (Process) first;
                Intrinsics.checkNotNullParameter(p2, "$p");
                JSONObject job = (JSONObject) second;
                Intrinsics.checkNotNullParameter(job, "$job");
                try {
                    OutputStream outputStream = p2.getOutputStream();
                    StringBuilder sb = new StringBuilder();
                    sb.append(job.toString());
                    // The trailing newline ends the record, so the helper reads one JSON object
                    // per line.
                    sb.append("\n");
                    byte[] bytes = sb.toString().getBytes(Charsets.UTF_8);

                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                    outputStream.write(bytes);
                    p2.getOutputStream().flush();
                } catch (Exception ignore) {
                    // A failed write or flush, such as to a helper whose pipe has closed, asks the
                    // main thread to kill the process.
                    MainThread.runOnMain(AppTask.KILL_PROCESS);
                }
                break;
        }
    }
}
