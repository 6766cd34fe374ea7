/*
 * One-argument function whose behaviour is chosen by a key. The keys cover reading 16-bit
 * characters from bytes, matching or checking JSON items by "id", posting a line to the main
 * thread, drawing a canvas frame with stored settings, and text for collection elements. The
 * default key calls a stored no-argument function.
 */
package app.audio;

import android.graphics.Canvas;

import java.util.Set;

import org.json.JSONObject;

import app.core.JsonUtils;

public final class MappedFunction extends j1.g_2 implements i1.l_2 {
   public final int $key;
   public final Object $host;

   /**
    * The no-argument constructor uses key 6, which lands in the default branch.
    */
   public MappedFunction() {
      super(1);
      this.$key = 6;
      this.$host = b.f_2.b;
   }

   public MappedFunction(int key, Object host) {
      super(1);
      this.$key = key;
      this.$host = host;
   }

   @Override
   public final Object b(Object value) {
      Object host = this.$host;
      switch(this.$key) {
      case 0: {
         // Reads a little-endian 16-bit character at the given index.
         int index = ((Number)value).intValue();
         byte[] bytes = (byte[])host;
         int low = bytes[index] & 255;
         // Low byte first: bytes 0x41, 0x00 give 'A' (0x0041). The index + 1 byte must exist.
         return (char)((bytes[index + 1] & 255) << 8 | low);
      }
      case 1: {
         JSONObject item = (JSONObject)value;
         return r1.q_2.i(JsonUtils.optString(item, "id"), (String)host);
      }
      case 2: {
         String line = (String)value;
         MainThread.runOnMain(new EventDispatcher(2, (j1.l_2)host, line));
         return Z0.e.c;
      }
      case 3: {
         Canvas canvas = (Canvas)value;
         CanvasDrawer.INSTANCE.drawFrame(canvas, 256.0F, 144.0F, 3.0, (RenderSettings)host, 0.6F, a1.p_2.b);
         return Z0.e.c;
      }
      case 4: {
         JSONObject item = (JSONObject)value;
         String id = JsonUtils.optString(item, "id");
         // True when the item's "id" string is a member of the captured set.
         return ((Set)host).contains(id);
      }
      case 5:
         // When the element is the host object itself, a placeholder is printed instead of
         // formatting it again, so a self-containing collection does not recurse forever.
         return value == (a1.d_2)host ? "(this Collection)" : String.valueOf(value);
      default:
         return ((i1.a_2)host).a();
      }
   }
}
