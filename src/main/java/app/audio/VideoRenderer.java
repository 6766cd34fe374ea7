/*
 * Turns a rendered narration clip into an MP4 video. exportVideo renders and trims the audio,
 * builds timed caption lines and a per-frame loudness table, then encodes AAC and AVC with
 * MediaCodec and writes both through MediaMuxer. Each video frame is drawn on one reused ARGB
 * bitmap by drawFrame, which layers a photo, a looping video frame or a themed wallpaper, then the
 * title intro and outro, a progress bar and the active caption, with text laid out by
 * drawTextBlock. argbToYuv then copies the bitmap's pixels into the encoder's YUV input image.
 * parseSettings turns the request JSON into the RenderOptions that drawFrame reads, and
 * exportVideo adds the duration and sets the current backdrop video frame before each draw.
 */
package app.audio;

import kotlin.ranges.RangesKt;
import kotlin.math.MathKt;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AudioDecoder;
import app.core.JsonUtils;
import app.core.ColorUtil;
import app.core.StreamUtil;
import app.functions.CallbackHolder;
import app.tuples.Pair;
import app.tuples.TypefaceCache;
import app.tuples.TripleTuple;
import app.collections.ArrayUtils;
import app.collections.ListOps;
import app.collections.ListUtils;
import app.collections.CollectionUtil;
import app.text.StringUtil;
import app.strings.Strings;
import app.strings.IntParser;
import app.checks.Preconditions;

public final class VideoRenderer {
   public static final VideoRenderer INSTANCE = new VideoRenderer();
   public static CallbackHolder callback = null;
   /**
    * Map from a Boolean bold flag to a Typeface, read by drawTextBlock through getValue.
    */
   public static final TypefaceCache typefaces;
   public static boolean enabled = false;
   /**
    * Volatile so that a cancel call from another thread is seen by the frame loop in exportVideo,
    * which checks it once per iteration; exportVideo resets it to false at its start, so a cancel
    * made before an export begins is discarded.
    */
   public static volatile boolean cancelled = false;

   public VideoRenderer() {
   }

   static {
      typefaces = new TypefaceCache(BackgroundTask.LOAD_FONTS);
   }

   public static void cancel() {
      // Only requests a stop: the frame loop ends without an exception, and its finally block
      // stops and releases the encoder and muxer.
      cancelled = true;
   }

   /**
    * The base edge is 1080 for hd, else 720. 9:16 gives base by base*16/9 (1080×1920), 1:1 gives a
    * square, and any other string, 16:9 included, gives base*16/9 by base (1280×720 when not hd).
    * The integer division is exact for both bases.
    */
   public static Pair resolutionFor(String aspect, boolean hd) {
      int base = hd ? 1080 : 720;

      Pair size;
      if (aspect.equals("9:16")) {
         Integer width = base;
         Integer height = base * 16 / 9;
         size = new Pair(width, height);
      } else if (aspect.equals("1:1")) {
         Integer width = base;
         Integer height = base;
         size = new Pair(width, height);
      } else {
         Integer width = base * 16 / 9;
         Integer height = base;
         size = new Pair(width, height);
      }

      return size;
   }

   public static boolean isVideoPath(String path) {
      List extensions = ListUtils.listOf(new String[]{"mp4", "mov", "m4v", "3gp", "webm"});
      // The text after the last dot, or the whole path when there is no dot, is lowercased and
      // matched against the five extensions, so "clip.MP4" counts as video and a bare "mp4" also
      // matches.
      String extension = Strings.substringAfterLast(path, '.', path).toLowerCase(Locale.ROOT);
      Preconditions.checkExpression("toLowerCase(...)", extension);
      return extensions.contains(extension);
   }

   /**
    * Draws one frame onto a black ARGB bitmap of the given size through the draw callback, which
    * receives the Canvas, and writes it as a JPEG at quality 85. Any Exception, whether from
    * allocation, drawing, the file or compression, gives false instead of propagating.
    */
   public static boolean saveFrameAsJpeg(int width, int height, File output, CallbackHolder draw) {
      try {
         Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
         Preconditions.checkExpression("createBitmap(...)", bitmap);
         Canvas canvas = new Canvas(bitmap);
         canvas.drawColor(-16777216);
         draw.call(canvas);
         FileOutputStream out = new FileOutputStream(output);

         try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
         } catch (Throwable error) {
            // On a failure during compression, the stream is closed with the error attached and
            // the error is rethrown, which ends in the false return when it is an Exception.
            StreamUtil.closeFinally(out, error);
            throw error;
         }

         StreamUtil.closeFinally(out, null);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Empty strings take defaults: design aurora, theme tangerine, capStyle karaoke. The JSON
    * design key lands in rs.theme, which drawFrame passes to the wallpaper renderer and tests for
    * paper. The theme key lands in rs.design, which names the palette.
    */
   public static RenderOptions parseSettings(JSONObject j, String aspect) {
      RenderOptions rs = new RenderOptions();
      String design = JsonUtils.getString(j, "design");
      if (design.length() == 0) {
         design = "aurora";
      }

      rs.theme = design;
      String theme = JsonUtils.getString(j, "theme");
      if (theme.length() == 0) {
         theme = "tangerine";
      }

      rs.design = theme;
      rs.title = JsonUtils.getString(j, "title");
      rs.subtitle = JsonUtils.getString(j, "subtitle");
      rs.showTitle = JsonUtils.getBoolean(j, "showTitle", true);
      rs.showSubtitle = JsonUtils.getBoolean(j, "captions", true);
      String capStyle = JsonUtils.getString(j, "capStyle");
      if (capStyle.length() == 0) {
         capStyle = "karaoke";
      }

      rs.animation = capStyle;
      // Captions sit near the middle for portrait 9:16 and near the bottom for every other aspect;
      // drawFrame turns these words into a vertical offset.
      rs.position = aspect.equals("9:16") ? "center" : "bottom";
      String cover = JsonUtils.getString(j, "cover");
      if (cover.length() <= 0) {
         cover = null;
      }

      if (cover != null) {
         rs.coverBitmap = loadBitmap(cover);
      }

      String backdrop = JsonUtils.getString(j, "backdropPath");
      // Only still-image backdrops become previewBitmap. A video backdrop is left to exportVideo,
      // which reads a frame from it for each time step into videoFrame.
      if (backdrop.length() <= 0 || isVideoPath(backdrop)) {
         backdrop = null;
      }

      if (backdrop != null) {
         rs.previewBitmap = loadBitmap(backdrop);
      }

      return rs;
   }

   /**
    * For a video path, the frame at 500000 microseconds (half a second) is returned, with null on
    * any error, and the retriever is released either way. Other paths go to
    * DownloadController.decodeOrientedBitmap with 2048.
    */
   public static Bitmap loadBitmap(String path) {
      if (isVideoPath(path)) {
         try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
               mmr.setDataSource(path);
               return mmr.getFrameAtTime(500000L);
            } finally {
               mmr.release();
            }
         } catch (Exception e) {
            return null;
         }
      } else {
         return DownloadController.decodeOrientedBitmap(new File(path), 2048);
      }
   }

   public static void sendEvent(JSONObject obj) {
      // exportVideo calls this each time its whole-number progress percent changes; the event
      // object is handed to the main thread inside an EventTask.
      MainThread.runOnMain(new EventTask(obj, 2));
   }

   /**
    * Lays out the coloured runs as one centred, wrapped paragraph inside box and draws it,
    * optionally with a drop shadow and a rounded background behind the text. Each run is a Pair of
    * text and an ARGB int. The block is centred vertically in the box, and its height is capped at
    * the box height.
    */
   public static void drawTextBlock(Canvas c, List runs, float fontSize, boolean bold, RectF box, boolean shadow, Integer bgColor, float pad) {
      // Flag 1 turns on anti-aliasing.
      TextPaint paint = new TextPaint(1);
      paint.setTextSize(fontSize);
      paint.setTypeface((Typeface)((Map)typefaces.getValue()).get(bold));
      if (shadow) {
         // The shadow is a 4 px blur shifted 2 px down, in 60 % opaque black.
         paint.setShadowLayer(4.0F, 0.0F, 2.0F, ColorUtil.withAlpha(0.6, -16777216));
      }

      SpannableStringBuilder sb = new SpannableStringBuilder();
      int index = 0;

      for (Iterator it = runs.iterator(); it.hasNext(); ++index) {
         Pair run = (Pair)it.next();
         String txt = (String)run.first;
         int color = ((Number)run.second).intValue();
         int start = sb.length();
         // The separating space goes in front of every run but the first. Because start was taken
         // before it, the space is coloured with that run.
         if (index > 0) {
            txt = StringUtil.concat(" ", txt);
         }

         sb.append(txt);
         // Flag 33 keeps the span from growing when text is inserted at either edge.
         sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), 33);
      }

      int width = (int)box.width();
      // StaticLayout needs a positive width, so a degenerate box still gets laid out.
      if (width < 1) {
         width = 1;
      }

      StaticLayout layout = StaticLayout.Builder.obtain(sb, 0, sb.length(), paint, width).setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0.0F, 1.05F).build();
      Preconditions.checkExpression("build(...)", layout);
      // The block height is the laid-out height plus 4 px, capped at the box height, and the block
      // is centred: a 200 px box with a 96 px layout gives blockH 100 and y0 = top + 50.
      float blockH = Math.min(box.height(), (float)layout.getHeight() + 4.0F);
      float y0 = box.top + (box.height() - blockH) / 2;
      if (bgColor != null) {
         float maxLine = 0.0F;

         for (int line = 0; line < layout.getLineCount(); ++line) {
            maxLine = Math.max(maxLine, layout.getLineWidth(line));
         }

         // The background width follows the widest actual line plus 2 px, capped at the box width,
         // so a short caption gets a snug pill rather than a full-width bar.
         float padX = Math.min(box.width(), maxLine + 2);
         // The padding is pad on each side horizontally and 0.65 × pad above and below the block;
         // the corner radius is 0.45 × fontSize.
         RectF rr = new RectF(box.centerX() - padX / 2 - pad, y0 - 0.65F * pad, box.centerX() + padX / 2 + pad, y0 + blockH + 0.65F * pad);
         Paint bgPaint = new Paint(1);
         bgPaint.setColor(bgColor);
         float radius = 0.45F * fontSize;
         c.drawRoundRect(rr, radius, radius, bgPaint);
      }

      c.save();
      // The clip reaches one fontSize beyond the box sides and beyond the block, so shadows and
      // glyph overhang are kept, while text taller than the capped block height is cut.
      c.clipRect(box.left - fontSize, y0 - fontSize, box.right + fontSize, y0 + blockH + fontSize);
      c.translate(box.left, y0);
      layout.draw(c);
      c.restore();
   }

   /**
    * Converts packed, row-major ARGB pixels into the three planes of a YUV 4:2:0 Image. Each
    * plane's row and pixel stride is honoured, so both planar and interleaved chroma layouts work.
    * The V plane is addressed with the U plane's strides, so the image must give both planes the
    * same layout. Alpha is ignored.
    */
   public static void argbToYuv(int[] argb, int width, int height, Image image) {
      Image.Plane[] planes = image.getPlanes();
      ByteBuffer yBuffer = planes[0].getBuffer();
      int yRowStride = planes[0].getRowStride();
      int yPixelStride = planes[0].getPixelStride();
      ByteBuffer uBuffer = planes[1].getBuffer();
      ByteBuffer vBuffer = planes[2].getBuffer();
      int uvRowStride = planes[1].getRowStride();
      int uvPixelStride = planes[1].getPixelStride();

      // Luma: one sample per pixel
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            int pixel = argb[y * width + x];
            // This is limited-range luma in 8.8 fixed point: 47R + 157G + 16B plus 4224 (16 × 256
            // for the offset and 128 for rounding), shifted right by 8. White gives (255 × 220 +
            // 4224) >> 8 = 235 and black gives 16, so no clamping is needed.
            yBuffer.put(x * yPixelStride + y * yRowStride,
                  (byte)((pixel & 0xff) * 16 + ((pixel >> 8 & 0xff) * 157 + (pixel >> 16 & 0xff) * 47) + 4224 >> 8));
         }
      }

      // Chroma: one sample per 2x2 block, from the summed block colours
      int halfHeight = height / 2;
      // With an odd width or height, the last column or row gets no chroma sample of its own; only
      // floor(width/2) × floor(height/2) chroma positions are written.
      for (int cy = 0; cy < halfHeight; cy++) {
         int halfWidth = width / 2;
         for (int cx = 0; cx < halfWidth; cx++) {
            int red = 0;
            int green = 0;
            int blue = 0;
            for (int dy = 0; dy < 2; dy++) {
               for (int dx = 0; dx < 2; dx++) {
                  // The block's top-left pixel is (2cx, 2cy), and dx and dy step to the other
                  // three pixels.
                  int pixel = argb[cx * 2 + (cy * 2 + dy) * width + dx];
                  red += pixel >> 16 & 0xff;
                  green += pixel >> 8 & 0xff;
                  blue += pixel & 0xff;
               }
            }

            int offset = cx * uvPixelStride + cy * uvRowStride;
            // Each channel is a sum of four pixels (0..1020), so the shift by 10 divides by 256
            // for the fixed-point coefficients and by 4 for the average. The coefficients sum to
            // about zero, so grey lands near 128: four white pixels give (1020 × 112 − 1020 × 26 −
            // 1020 × 87) >> 10 = −1, so U = 127.
            uBuffer.put(offset, (byte)RangesKt.coerceIn((blue * 112 + (red * -26 - green * 87) >> 10) + 128, 0, 255));
            // Four pure red pixels give (1020 × 112) >> 10 = 111, so V = 239; coerceIn keeps
            // extreme colours inside a byte.
            vBuffer.put(offset, (byte)RangesKt.coerceIn((red * 112 - green * 102 - blue * 10 >> 10) + 128, 0, 255));
         }
      }
   }

   /**
    * Paints one frame at time seconds onto c, which the caller has cleared: background, dimming,
    * title intro and outro, progress bar, then the caption whose time window contains time. level
    * is passed only to the wallpaper, and the order of lines matters because the first matching
    * cue wins.
    */
   public final void drawFrame(Canvas c, float w, float h, double time, RenderOptions settings, float level, List lines) {
      Preconditions.checkParameter("c", c);
      WallpaperRenderer wallpapers = WallpaperRenderer.INSTANCE;
      Map palettes = WallpaperRenderer.palettes;
      // settings.design names the palette; an unknown name falls back to the tangerine palette,
      // which must exist.
      Theme theme = (Theme)palettes.get(settings.design);
      if (theme == null) {
         Object fallback = palettes.get("tangerine");
         Preconditions.checkNotNull(fallback);
         theme = (Theme)fallback;
      }

      // Flag 2 turns on bitmap filtering for the scaled backdrop.
      Paint imp = new Paint(2);
      Bitmap backdrop = settings.previewBitmap;
      // A still backdrop takes priority over the current video frame; with neither, the themed
      // wallpaper is drawn.
      Bitmap subject = backdrop;
      if (subject == null) {
         subject = settings.videoFrame;
      }
      float zoom;
      float scale;
      if (subject != null) {
         if (backdrop != null) {
            double t = Math.max(1.0, settings.duration);
            // Only a still image gets a slow zoom, from 1.06 at the start to 1.12 at the end: a 60
            // s duration at time 30 s gives 1.09. The duration is floored at 1 s, so a zero
            // duration cannot divide by zero.
            zoom = (float)(time / t * 0.06 + 1.06);
         } else {
            zoom = 1.0F;
         }

         // This is a cover fit: the larger of the two ratios fills the frame and the overflow is
         // cropped evenly. A 1000×1000 image on 1080×1920 scales by 1.92 × zoom and is centred.
         scale = Math.max(w / (float)subject.getWidth(), h / (float)subject.getHeight()) * zoom;
         float dw = scale * (float)subject.getWidth();
         float dh = scale * (float)subject.getHeight();
         RectF rr = new RectF((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
         c.drawBitmap(subject, null, rr, imp);
      } else {
         // The wallpaper is drawn with the y axis flipped and the origin at the bottom edge; the
         // canvas state is restored so the text after it is drawn upright.
         c.save();
         c.translate(0.0F, h);
         c.scale(1.0F, -1.0F);
         wallpapers.drawWallpaper(settings.theme, theme, c, w, h, time, level, settings.coverBitmap);
         c.restore();
      }

      Paint paint = new Paint(1);
      if (subject != null) {
         // A 28 % black veil over a photo or video sits under the text drawn next.
         paint.setColor(ColorUtil.withAlpha(0.28, -16777216));
         c.drawRect(0.0F, 0.0F, w, h, paint);
      }

      float unit = Math.min(w, h);
      // The portrait layout applies when the height exceeds 1.2 × the width: 1080×1920 is vertical
      // and 1080×1080 is not.
      boolean vertical = h > w * 1.2F;
      // The paper look needs the paper wallpaper with no photo or video. It switches to fixed
      // dark-brown ink, uses the palette's primary colour as the highlight, and drops the shadows
      // and dark gradients.
      boolean paper = Preconditions.areEqual(settings.theme, "paper") && subject == null;
      int ink = paper ? WallpaperRenderer.rgba(0.2, 0.14, 0.1, 1.0) : theme.text;
      int hot = paper ? theme.primary : theme.accent;
      if (settings.showTitle && settings.title.length() > 0 && !paper) {
         // The top fifth of the frame darkens from 34 % black to clear, behind where the outro
         // title line is placed.
         paint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, h * 0.2F, ColorUtil.withAlpha(0.34, -16777216), ColorUtil.withAlpha(0.0, -16777216), Shader.TileMode.CLAMP));
         c.drawRect(0.0F, 0.0F, w, h * 0.2F, paint);
         paint.setShader(null);
      }

      if (settings.showTitle && settings.title.length() > 0) {
         // introA is 1 until 4.0 s and fades to 0 by 4.6 s; outroA is 0 until 4.2 s and reaches 1
         // at 4.8 s, so the two cross-fade. At 4.3 s, introA is 0.5 and outroA is about 0.17.
         double introA = RangesKt.coerceIn((4.6 - time) / 0.6, 0.0, 1.0);
         double outroA = RangesKt.coerceIn((time - 4.2) / 0.6, 0.0, 1.0);
         if (introA > 0.0) {
            if (!paper) {
               // A radial darkening centred at 38 % of the height, scaled by introA, sits behind
               // the large title.
               paint.setShader(new RadialGradient(w / 2, h * 0.38F, unit * 0.6F, ColorUtil.withAlpha(0.32 * introA, -16777216), ColorUtil.withAlpha(0.0, -16777216), Shader.TileMode.CLAMP));
               c.drawCircle(w / 2, h * 0.38F, unit * 0.6F, paint);
               paint.setShader(null);
            }

            List titleLines = ListUtils.singletonList(new Pair(settings.title, ColorUtil.withAlpha(introA, ink)));
            float titleSize = unit * (vertical ? 0.075F : 0.06F);
            // titleBottom is 0.4h, so the title box spans 0.18h to 0.4h across the middle 84 % of
            // the width; the subtitle box below it spans 0.41h to 0.5h.
            float titleBottom = h - 0.6F * h;
            RectF titleBox = new RectF(w * 0.08F, titleBottom - 0.22F * h, w * 0.08F + w * 0.84F, titleBottom);
            this.drawTextBlock(c, titleLines, titleSize, true, titleBox, !paper, null, 0.0F);
            if (settings.subtitle.length() > 0) {
               List subLines = ListUtils.singletonList(new Pair(settings.subtitle, ColorUtil.withAlpha(introA * 0.85, ink)));
               float subSize = unit * (vertical ? 0.042F : 0.034F);
               float subBottom = h - 0.5F * h;
               RectF subBox = new RectF(w * 0.1F, subBottom - 0.09F * h, w * 0.1F + w * 0.8F, subBottom);
               this.drawTextBlock(c, subLines, subSize, false, subBox, !paper, null, 0.0F);
            }
         }

         if (outroA > 0.0) {
            // After the intro, the title and subtitle join into one smaller line with a middle dot
            // between them. Its box ends 0.1h (portrait) or 0.115h below the top edge.
            String text = settings.subtitle.length() == 0 ? settings.title : settings.title + "  \u00b7  " + settings.subtitle;
            List capLines = ListUtils.singletonList(new Pair(text, ColorUtil.withAlpha(outroA * 0.85, ink)));
            float capSize = unit * (vertical ? 0.034F : 0.026F);
            float bottomMargin = vertical ? 0.9F : 0.885F;
            float capBottom = h - bottomMargin * h;
            RectF r = new RectF(w * 0.06F, capBottom - 0.08F * h, w * 0.06F + w * 0.88F, capBottom);
            this.drawTextBlock(c, capLines, capSize, true, r, !paper, null, 0.0F);
         }
      }

      if (settings.showLogo && settings.duration > 0.0) {
         // The progress bar runs along the bottom edge. It is at least 3 px tall, with a faint ink
         // track and a highlight fill proportional to time/duration, capped at full width.
         float progressH = Math.max(3.0F, 0.005F * unit);
         paint.setColor(ColorUtil.withAlpha(0.18, ink));
         c.drawRect(0.0F, h - progressH, w, h, paint);
         paint.setColor(hot);
         c.drawRect(0.0F, h - progressH, w * (float)Math.min(1.0, time / settings.duration), h, paint);
      }

      if (!settings.showSubtitle) {
         return;
      }

      CaptionLine cue = null;
      // This is a linear scan in which the first cue with start ≤ time < end wins, so overlapping
      // cues resolve to the earlier one in list order.
      for (Object element : lines) {
         CaptionLine candidate = (CaptionLine)element;
         if (time >= candidate.start && time < candidate.end) {
            cue = candidate;
            break;
         }
      }

      if (cue == null) {
         return;
      }

      boolean big = Preconditions.areEqual(settings.animation, "big");
      float sizeFactor;
      if (big) {
         sizeFactor = vertical ? 0.1F : 0.085F;
      } else {
         sizeFactor = vertical ? 0.064F : 0.05F;
      }

      float fontSize = unit * sizeFactor;
      float pos;
      if (Preconditions.areEqual(settings.position, "center")) {
         // pos is the gap from the caption box's bottom to the frame's bottom: centred captions
         // end at 0.66h (portrait) or 0.64h, and bottom captions end at 0.93h.
         pos = (vertical ? 0.34F : 0.36F) * h;
      } else {
         pos = h * 0.07F;
      }

      float x = w * 0.07F;
      float capW = w * 0.86F;
      float boxFrac;
      // The box height as a fraction of h is 0.26 for big, 0.3 in portrait, else 0.22;
      // drawTextBlock centres the text vertically within it.
      if (big) {
         boxFrac = 0.26F;
      } else if (vertical) {
         boxFrac = 0.3F;
      } else {
         boxFrac = 0.22F;
      }

      float btm = h - pos;
      RectF r = new RectF(x, btm - h * boxFrac, x + capW, btm);
      String line = cue.text;
      List words = cue.words;
      if (big) {
         int active = -1;
         // Scanning backward finds the last word whose start, the tuple's second value, is at or
         // before time; nextIndex right after previous gives that word's index. If no word has
         // started, active stays −1.
         ListIterator back = words.listIterator(words.size());
         while (back.hasPrevious()) {
            if (((Number)((TripleTuple)back.previous()).second).doubleValue() <= time) {
               active = back.nextIndex();
               break;
            }
         }

         // Before the first word starts, the first group is shown with its first word highlighted.
         active = Math.max(0, active);
         // Show the current word inside its group of three
         int s = active / 3 * 3;
         // Here active 7 gives s = 6, so words 6 to 8 are shown with word 7 in the highlight
         // colour; the final group may hold fewer than three words.
         List group = ListOps.take(ListOps.drop(words, s), 3);
         List loaded;
         if (group.isEmpty()) {
            // A cue without word timings shows its whole text in ink.
            loaded = ListUtils.singletonList(new Pair(line, ink));
         } else {
            ArrayList runs = new ArrayList(CollectionUtil.capacityFor(group));
            Iterator it = group.iterator();

            for (int i = 0; it.hasNext(); ++i) {
               Object word = ((TripleTuple)it.next()).first;
               Integer color = i + s == active ? hot : ink;
               runs.add(new Pair(word, color));
            }

            loaded = runs;
         }

         this.drawTextBlock(c, loaded, fontSize, true, r, !paper, null, 0.0F);
         return;
      }

      List textRuns;
      // Karaoke colouring applies whenever word timings exist and the style is not line.
      if (!words.isEmpty() && !Preconditions.areEqual(settings.animation, "line")) {
         int active = -1;
         ListIterator back = words.listIterator(words.size());
         while (back.hasPrevious()) {
            if (((Number)((TripleTuple)back.previous()).second).doubleValue() <= time) {
               active = back.nextIndex();
               break;
            }
         }

         ArrayList runs = new ArrayList(CollectionUtil.capacityFor(words));
         Iterator it = words.iterator();

         for (int i = 0; it.hasNext(); ++i) {
            Object word = ((TripleTuple)it.next()).first;
            Integer color;
            // Words already reached stay in full ink, the current word takes the highlight, and
            // later words are 72 % ink; with active −1, every word is dimmed.
            if (i == active) {
               color = hot;
            } else if (i < active) {
               color = ink;
            } else {
               color = ColorUtil.withAlpha(0.72, ink);
            }

            runs.add(new Pair(word, color));
         }

         textRuns = runs;
      } else {
         textRuns = ListUtils.singletonList(new Pair(line, ink));
      }

      double bgAlpha;
      int bgBase;
      // In this mode, captions sit on a rounded pill: 70 % white on paper and 45 % black
      // otherwise, padded by 0.55 × fontSize, with no text shadow.
      if (paper) {
         bgAlpha = 0.7;
         bgBase = -1;
      } else {
         bgAlpha = 0.45;
         bgBase = -16777216;
      }

      Integer bg = ColorUtil.withAlpha(bgAlpha, bgBase);
      this.drawTextBlock(c, textRuns, fontSize, true, r, false, bg, 0.55F * fontSize);
   }

   /**
    * Renders the first chapter of the request to audio, trims it to the clip range, and writes an
    * MP4 at output with an AAC track and a rendered AVC video track. The audio is fully encoded
    * and buffered first, because the muxer can start only after the video encoder reports its
    * format. Errors, including an empty clip, propagate unchanged, while a cancel ends the frame
    * loop and returns normally.
    */
   public final void exportVideo(JSONObject j, File output) {
      try {
         Pair request = AudioExporter.parseExportRequest(j);
         VoiceParams voice = (VoiceParams)request.first;
         List items = (List)request.second;
         // Only items.get(0) is rendered below, but an empty list is refused first.
         if (items.isEmpty()) {
            throw new IllegalStateException("no chapter");
         }

         // Both cancel flags are cleared, so a cancel left over from an earlier export does not
         // stop this one.
         AudioExporter.cancelled = false;
         cancelled = false;
         String voicePath = voice.musicPath;
         float[] voiceSamples;
         // A track at musicPath that cannot be decoded becomes null instead of failing the export.
         if (voicePath != null) {
            try {
               voiceSamples = AudioDecoder.decode(new File(voicePath), 44100.0, 0.0);
            } catch (Exception e) {
               voiceSamples = null;
            }
         } else {
            voiceSamples = null;
         }

         CallbackHolder exportCallback = AudioExporter.callback;
         Pair rendered = AudioExporter.renderAudiobook((Chapter)items.get(0), voice, voiceSamples);
         float[] full = (float[])rendered.first;
         List itemStarts = (List)rendered.second;
         double clipFrom = JsonUtils.getDouble(j, "clipFrom", 0.0);
         double clipTo = JsonUtils.getDouble(j, "clipTo", 0.0);
         // The clip bounds are in samples at 44100 Hz: clipFrom 2 s and clipTo 5 s give 88200 to
         // 220500. A clipTo at or below clipFrom means the end of the audio, and a clipTo beyond
         // the audio is capped at its length.
         int fs = (int)(Math.max(0.0, clipFrom) * 44100.0);
         int fe = clipTo > clipFrom ? Math.min(full.length, (int)(clipTo * 44100.0)) : full.length;
         if (fe <= fs) {
            throw new IllegalStateException("empty clip");
         }

         float[] samples = ArrayUtils.copyOfRange(full, fs, fe);
         double exportDur = (double)samples.length / 44100.0;
         List capLines = new ArrayList();
         // Caption times are multiplied by 1/tone and by 1/rate for each line, both floored at
         // 0.25: tone 1 and rate 1.25 give a scale of 0.8, so b = 10 becomes 8 plus the line's
         // offset.
         double speedFactor = 1 / Math.max(0.25, voice.tone);

         for (JSONObject o : (List<JSONObject>)JsonUtils.getObjectList(j, "captionLines")) {
            int item = (int)JsonUtils.getDouble(o, "item", -1.0);
            if (item >= 0 && item < itemStarts.size()) {
               double scale = speedFactor / Math.max(0.25, JsonUtils.getDouble(o, "rate", 1.0));
               // offset moves a time measured from its item's start in the full render onto the
               // trimmed clip, whose zero is clipFrom.
               double offset = ((Number)itemStarts.get(item)).doubleValue() - clipFrom;
               double b = JsonUtils.getDouble(o, "b", 0.0) * scale + offset;
               double e = JsonUtils.getDouble(o, "e", 1.0) * scale + offset;
               List ws = new ArrayList();
               JSONArray wordArray = o.optJSONArray("words");
               if (wordArray != null) {
                  int count = wordArray.length();

                  for (int k = 0; k < count; k++) {
                     JSONArray w = wordArray.optJSONArray(k);
                     // Each word entry must be an array holding at least text, start and end;
                     // shorter or non-array entries are skipped, and word times are scaled and
                     // offset like the line's.
                     if (w != null && w.length() >= 3) {
                        ws.add(new TripleTuple(w.optString(0), Double.valueOf(w.optDouble(1) * scale + offset), Double.valueOf(w.optDouble(2) * scale + offset)));
                     }
                  }
               }

               // A line is kept only if it overlaps the clip (it ends after 0 and starts before
               // exportDur), and its end is stretched by 0.35 s.
               if (e > 0.0 && b < exportDur) {
                  capLines.add(new CaptionLine(b, e + 0.35, JsonUtils.getString(o, "text"), ws));
               }
            }
         }

         if (capLines.size() > 1) {
            // drawFrame relies on this list order when cues overlap.
            Collections.sort(capLines, new CaptionComparator(6));
         }

         // Close short gaps to the next caption and cut overlaps
         int last = capLines.size() - 1;
         for (int k = 0; k < last; ++k) {
            CaptionLine current = (CaptionLine)capLines.get(k);
            // A gap under 0.7 s, or any overlap, moves the end to the next start: an end of 5.0
            // with the next start at 5.5 becomes 5.5, and an end of 6.0 with the next start at 5.5
            // also becomes 5.5. A wider gap keeps the end, and the last cue is never changed.
            current.end = ((CaptionLine)capLines.get(k + 1)).start - ((CaptionLine)capLines.get(k)).end < 0.7 ? ((CaptionLine)capLines.get(k + 1)).start : Math.min(((CaptionLine)capLines.get(k)).end, ((CaptionLine)capLines.get(k + 1)).start);
         }

         String szKey = JsonUtils.getString(j, "size");
         if (szKey.length() == 0) {
            szKey = "16:9";
         }

         String quality = JsonUtils.getString(j, "quality");
         // Quality defaults to 1080; any other non-empty value selects 720-line output.
         boolean hd = (quality.length() == 0 ? "1080" : quality).equals("1080");
         Pair res = resolutionFor(szKey, hd);
         int vw = ((Number)res.first).intValue();
         int vh = ((Number)res.second).intValue();
         // Exports longer than four minutes use 24 fps; all others use 30.
         int fps = exportDur > 240.0 ? 24 : 30;
         RenderOptions settings = parseSettings(j, szKey);
         settings.duration = exportDur;
         String backdrop = JsonUtils.getString(j, "backdropPath");
         // Only a video backdrop is opened here; still images were already loaded by
         // parseSettings.
         if (backdrop.length() <= 0 || !isVideoPath(backdrop)) {
            backdrop = null;
         }

         MediaMetadataRetriever retriever;
         if (backdrop != null) {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(backdrop);
         } else {
            retriever = null;
         }

         long vidDur = 0L;
         if (retriever != null) {
            // The value read with key 9 is parsed as a long and used as milliseconds in the frame
            // loop. An absent or unparsable value leaves 0, which turns off video frames.
            String durationText = retriever.extractMetadata(9);
            if (durationText != null) {
               Long parsed = IntParser.toLongOrNull(durationText);
               if (parsed != null) {
                  vidDur = parsed;
               }
            }
         }

         // Peak level per 1/50 s window
         double levelFps = (double)50;
         // The windows are 882 samples long. A window peak of 0.3 gives a level of 0.66, and any
         // peak from about 0.455 up saturates at 1.
         int window = (int)(44100.0 / levelFps);
         List levels = new ArrayList();

         int next;
         for (int these = 0; these < samples.length; these = next) {
            next = these + window;
            int stop = Math.min(samples.length, next);
            float pk = 0.0F;

            for (; these < stop; ++these) {
               pk = Math.max(pk, Math.abs(samples[these]));
            }

            levels.add(Float.valueOf(Math.min(1.0F, pk * 2.2F)));
         }

         int sampleRate = (int)44100.0;
         MediaFormat afmt = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, 1);
         afmt.setInteger("aac-profile", 2);
         afmt.setInteger("bitrate", 128000);
         afmt.setInteger("max-input-size", 65536);
         MediaCodec aenc = MediaCodec.createEncoderByType("audio/mp4a-latm");
         Preconditions.checkExpression("createEncoderByType(...)", aenc);
         // Flag 1 configures the codec as an encoder, here for mono AAC at 44100 Hz and 128 kbps.
         aenc.configure(afmt, null, null, 1);
         aenc.start();
         List auPackets = new ArrayList();
         MediaCodec.BufferInfo ainfo = new MediaCodec.BufferInfo();
         MediaFormat aout = null;
         int aoff = 0;
         boolean aeos = false;

         while (true) {
            if (!aeos) {
               int inIndex = aenc.dequeueInputBuffer(10000L);
               if (inIndex >= 0) {
                  ByteBuffer inputBuffer = aenc.getInputBuffer(inIndex);
                  Preconditions.checkNotNull(inputBuffer);
                  ByteBuffer buffer = inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
                  // The loop fills as many 16-bit little-endian samples as fit in the input buffer
                  // or remain, whichever is fewer.
                  int nIn = Math.min(buffer.capacity() / 2, samples.length - aoff);

                  for (int k = 0; k < nIn; ++k) {
                     // Samples are clamped to ±1 and scaled to ±32767 with rounding.
                     buffer.putShort((short)MathKt.roundToInt(RangesKt.coerceIn(samples[aoff + k], -1.0f, 1.0f) * 32767));
                  }

                  // This is the timestamp of the chunk's first sample, taken before aoff advances:
                  // aoff 44100 gives 1000000 µs.
                  long pts = aoff * 1000000L / sampleRate;
                  aoff += nIn;
                  // The chunk that takes the last sample carries the end-of-stream flag 4, after
                  // which no more input is queued.
                  aenc.queueInputBuffer(inIndex, 0, nIn * 2, pts, aoff >= samples.length ? 4 : 0);
                  if (aoff >= samples.length) {
                     aeos = true;
                  }
               }
            }

            int outIndex = aenc.dequeueOutputBuffer(ainfo, 10000L);
            // −2 reports the output format, which is kept to create the muxer's audio track.
            if (outIndex == -2) {
               aout = aenc.getOutputFormat();
            } else if (outIndex >= 0) {
               // Flag 2 marks codec config data, which is skipped here along with empty buffers.
               if ((ainfo.flags & 2) == 0 && ainfo.size > 0) {
                  ByteBuffer outputBuffer = aenc.getOutputBuffer(outIndex);
                  Preconditions.checkNotNull(outputBuffer);
                  outputBuffer.position(ainfo.offset);
                  outputBuffer.limit(ainfo.offset + ainfo.size);
                  // The bytes are copied into a fresh direct buffer because the codec reuses its
                  // output buffer once it is released; the copy's info therefore starts at offset
                  // 0.
                  ByteBuffer copy = ByteBuffer.allocateDirect(ainfo.size);
                  copy.put(outputBuffer);
                  copy.flip();
                  MediaCodec.BufferInfo packetInfo = new MediaCodec.BufferInfo();
                  packetInfo.set(0, ainfo.size, ainfo.presentationTimeUs, ainfo.flags);
                  auPackets.add(new Pair(copy, packetInfo));
               }

               aenc.releaseOutputBuffer(outIndex, false);
               // The audio loop ends only when the end-of-stream buffer comes out.
               if ((ainfo.flags & 4) != 0) {
                  break;
               }
            }
         }

         aenc.stop();
         aenc.release();
         // Without a reported format, no audio track can be added, so the export stops.
         if (aout == null) {
            throw new IllegalStateException("aac");
         }

         MediaFormat vfmt = MediaFormat.createVideoFormat("video/avc", vw, vh);
         vfmt.setInteger("color-format", 2135033992);
         vfmt.setInteger("bitrate", hd ? 6000000 : 3000000);
         vfmt.setInteger("frame-rate", fps);
         // This gives a key frame every 2 s, with a bitrate of 6 Mbps for 1080 and 3 Mbps for 720.
         vfmt.setInteger("i-frame-interval", 2);
         MediaCodec venc = MediaCodec.createEncoderByType("video/avc");
         Preconditions.checkExpression("createEncoderByType(...)", venc);
         venc.configure(vfmt, null, null, 1);
         venc.start();
         output.delete();
         // Any existing file is removed before the muxer creates a new one; format 0 writes
         // MPEG-4.
         MediaMuxer muxer = new MediaMuxer(output.getPath(), 0);
         // One bitmap, canvas and pixel array are reused for every frame.
         Bitmap bmp = Bitmap.createBitmap(vw, vh, Bitmap.Config.ARGB_8888);
         Preconditions.checkExpression("createBitmap(...)", bmp);
         Canvas c = new Canvas(bmp);
         int pixelCount = vw * vh;
         int[] px = new int[pixelCount];
         double frameRate = fps;
         // Frames run from time 0 to the full duration inclusive: 10 s at 30 fps gives 301 frames.
         int totalFrames = (int)(exportDur * frameRate) + 1;
         MediaCodec.BufferInfo vinfo = new MediaCodec.BufferInfo();
         int lastPercent = -1;
         int vid = -1;
         int fi = 0;
         boolean vEos = false;
         boolean muxReady = false;

         try {
            while (!cancelled) {
               if (!vEos) {
                  int inIndex = venc.dequeueInputBuffer(10000L);
                  if (inIndex >= 0) {
                     if (fi >= totalFrames) {
                        // After the last frame, an empty input buffer with flag 4 and the next
                        // timestamp signals the end of stream.
                        venc.queueInputBuffer(inIndex, 0, 0, fi * 1000000L / fps, 4);
                        vEos = true;
                     } else {
                        double t = fi / frameRate;
                        Bitmap frame;
                        if (retriever != null && vidDur > 0L) {
                           // The backdrop video loops: the time in milliseconds is taken modulo
                           // the clip's length and passed in microseconds, so with a 4000 ms clip,
                           // t = 5.5 s reads the frame at 1500000 µs.
                           frame = retriever.getFrameAtTime((long)(1000 * t) % vidDur * 1000, 3);
                        } else {
                           frame = null;
                        }

                        settings.videoFrame = frame;
                        // The bitmap is cleared to opaque black each frame because it still holds
                        // the previous frame's pixels.
                        c.drawColor(-16777216);
                        float frameLevel;
                        if (levels.isEmpty()) {
                           frameLevel = 0.0F;
                        } else {
                           // The level index is time × 50, clamped to the table, so t = 1.0 reads
                           // window 50.
                           Object value = levels.get(Math.min(levels.size() - 1, Math.max(0, (int)(t * levelFps))));
                           Preconditions.checkExpression("get(...)", value);
                           frameLevel = ((Number)value).floatValue();
                        }

                        this.drawFrame(c, (float)vw, (float)vh, t, settings, frameLevel, capLines);
                        bmp.getPixels(px, 0, vw, 0, 0, vw, vh);
                        Image inputImage = venc.getInputImage(inIndex);
                        Preconditions.checkNotNull(inputImage);
                        argbToYuv(px, vw, vh, inputImage);
                        // The size passed is the YUV 4:2:0 byte count, width × height × 3/2, and
                        // the timestamp is fi/fps in microseconds.
                        venc.queueInputBuffer(inIndex, 0, pixelCount * 3 / 2, fi * 1000000L / fps, 0);
                        fi++;
                        // Progress is sent only when the whole percent changes, which gives at
                        // most 101 events per export.
                        int percent = fi * 100 / totalFrames;
                        if (percent != lastPercent) {
                           Pair[] fields = new Pair[]{new Pair("event", "video"), new Pair("state", "progress"), new Pair("progress", percent / 100.0)};
                           sendEvent(JsonUtils.objectOf(fields));
                           lastPercent = percent;
                        }
                     }
                  }
               }

               int outIndex = venc.dequeueOutputBuffer(vinfo, 10000L);
               if (outIndex == -2) {
                  // The video format arrives once. Only then can both tracks be added and the
                  // muxer started, after which all buffered audio packets are written in a single
                  // pass.
                  vid = muxer.addTrack(venc.getOutputFormat());
                  int audioTrack = muxer.addTrack(aout);
                  muxer.start();
                  muxReady = true;

                  for (Object packet : auPackets) {
                     Pair entry = (Pair)packet;
                     muxer.writeSampleData(audioTrack, (ByteBuffer)entry.first, (MediaCodec.BufferInfo)entry.second);
                  }
               } else if (outIndex >= 0) {
                  // Video samples are written only after the muxer has started; config buffers and
                  // empty ones are skipped.
                  if ((vinfo.flags & 2) == 0 && vinfo.size > 0 && muxReady) {
                     ByteBuffer outputBuffer = venc.getOutputBuffer(outIndex);
                     Preconditions.checkNotNull(outputBuffer);
                     muxer.writeSampleData(vid, outputBuffer, vinfo);
                  }

                  venc.releaseOutputBuffer(outIndex, false);
                  if ((vinfo.flags & 4) != 0) {
                     // The finished file is closed here, so a muxer that cannot finish it fails
                     // the export.
                     muxer.stop();
                     muxReady = false;
                     break;
                  }
               }
            }
         } finally {
            try {
               // Errors from stop are ignored so that release still runs.
               venc.stop();
            } catch (Exception ignored) {
            }

            venc.release();
            // MediaMuxer.stop throws if start was never called, so it runs only after the track
            // setup, and only when the export ended before its last frame.
            if (muxReady) {
               try {
                  muxer.stop();
               } catch (Exception ignored) {
               }
            }

            muxer.release();
            if (retriever != null) {
               // The backdrop retriever is released whether the loop finished, was cancelled or
               // threw.
               retriever.release();
            }
         }
      } catch (Throwable error) {
         // Any Throwable, checked or not, leaves the method as it was thrown.
         throw sneakyThrow(error);
      }
   }

   // Rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so no throws clause is needed; the
      // cast is erased at run time, and the original Throwable is thrown unchanged. The return
      // type only lets callers write throw in front of the call.
      throw (T)thrown;
   }
}
