/*
 * Zero-argument Kotlin function that stores export arguments and hands them, unchanged, to
 * AudioExporter.startExport each time it is invoked.
 */
package app.audio;

import java.io.File;

import org.json.JSONObject;

/**
 * Holds the export arguments and runs AudioExporter.startExport with them on each invoke().
 */
public final class SaveTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
        public final JSONObject json;
        public final File file;
        public final kotlin.jvm.functions.Function1 callback;
        public final kotlin.jvm.functions.Function0 listener;

        public SaveTask(JSONObject json, File file, kotlin.jvm.functions.Function1 callback, kotlin.jvm.functions.Function0 listener) {
            // Passing 0 to super sets this Lambda's arity, matching Function0's no-argument
            // invoke.
            super(0);
            this.json = json;
            this.file = file;
            this.callback = callback;
            this.listener = listener;
        }

        @Override
        public final Object invoke() {
            AudioExporter.startExport(json, file, callback, listener);
            // Function0.invoke must return an Object, so the Unit instance stands in for having no
            // result.
            return kotlin.Unit.INSTANCE;
        }
    }
