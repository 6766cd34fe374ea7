package app.audio;

import java.io.File;

import org.json.JSONObject;

/**
 * Holds the save arguments and runs Store.save with them each time a() is called.
 */
public final class SaveTask extends j1.g_2 implements i1.a_2 {
        public final JSONObject json;
        public final File file;
        public final i1.l_2 callback;
        public final i1.a_2 listener;

        public SaveTask(JSONObject json, File file, i1.l_2 callback, i1.a_2 listener) {
            super(0);
            this.json = json;
            this.file = file;
            this.callback = callback;
            this.listener = listener;
        }

        @Override
        public final Object a() {
            Store.save(json, file, callback, listener);
            return Z0.e.c;
        }
    }
