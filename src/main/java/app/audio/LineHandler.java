/*
 * One-argument function whose behaviour is chosen by a key fixed at construction. Keys 0 and 1
 * look up a DownloadSpec by id in the manager's files map and test its group against another
 * spec's group or a given string. Key 2 decodes a single byte of an array as a character. Any
 * other key hands an engine output line to the main thread.
 */
package app.audio;

import java.nio.charset.Charset;

public final class LineHandler extends j1.g_2 implements i1.l_2 {
   public final int $key;
   public final Object $owner;
   public final Object $extra;

   public LineHandler(int key, Object owner, Object extra) {
      super(1);
      this.$key = key;
      this.$owner = owner;
      this.$extra = extra;
   }

   @Override
   public final Object b(Object value) {
      Object extra = this.$extra;
      Object owner = this.$owner;
      switch(this.$key) {
      case 0: {
         String id = (String)value;
         // The id must be in the map, because the result is cast and its group field is read.
         Object found = ((DownloadManager)owner).files.get(id);
         j1.f_2.b(found);
         DownloadSpec spec = (DownloadSpec)found;
         String group = ((DownloadSpec)extra).group;
         return j1.f_2.a(spec.group, group);
      }
      case 1: {
         String id = (String)value;
         Object found = ((DownloadManager)owner).files.get(id);
         j1.f_2.b(found);
         DownloadSpec spec = (DownloadSpec)found;
         String group = (String)extra;
         return j1.f_2.a(spec.group, group);
      }
      case 2: {
         int index = ((Number)value).intValue();
         Charset charset = (Charset)extra;
         // Decodes exactly one byte at the index, so only single-byte characters of the charset
         // come back correctly. A byte that starts a multi-byte sequence gives a replacement
         // character.
         return new String((byte[])owner, index, 1, charset).charAt(0);
      }
      default: {
         String line = (String)value;
         // Passes the engine as owner, the captured object as payload and the line as extra, with
         // key 1. That sends it to VoiceOutputTask's default branch, which parses the line as a
         // JSON engine message.
         MainThread.runOnMain(new VoiceOutputTask((TtsEngine)owner, (j1.l_2)extra, line, 1));
         return Z0.e.c;
      }
      }
   }
}
