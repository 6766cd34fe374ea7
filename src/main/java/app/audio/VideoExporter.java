/*
 * Turns a narrated chapter into a captioned MP4. exportVideo renders and trims the audio and turns
 * the caption JSON into timed CaptionLine objects. It encodes the audio to AAC in memory, then
 * draws each frame with drawFrame, converts it with writeArgbToYuv and feeds an H.264 encoder; the
 * muxer combines that output with the stored audio. drawFrame stacks a backdrop (still image,
 * looping video frame or generated wallpaper), the title, a progress bar and the active caption,
 * and draws all text through drawTextLines. A CaptionStyle from styleFrom carries the settings;
 * exportVideo also sets its duration once and its videoFrame before every frame. The cancelled
 * flag, the lazily loaded typefaces and postProgress are shared static state.
 */
package app.audio;

import kotlin.ranges.RangesKt;
import kotlin.math.MathKt;
import app.core.ColorUtil;
import app.audio2.JsonExtensionsKt;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.audio2.AudioFiles;
import kotlin.io.CloseableKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class VideoExporter {
    public static Function1 listener;
    /**
     * Read on every pass of the video encoding loop. When another thread sets it, the loop ends
     * and the finally block stops and releases the encoder, muxer and retriever, and exportVideo
     * returns without throwing.
     */
    public static volatile boolean cancelled;
    public static boolean busy;
    /**
     * INSTANCE and instance refer to the same object, which callers need because drawFrame and
     * exportVideo are instance methods.
     */
    public static final VideoExporter INSTANCE = new VideoExporter();
    public static final VideoExporter instance = INSTANCE;
    /**
     * Built on the first getValue call. drawTextLines reads it as a map from Boolean (bold or not)
     * to Typeface.
     */
    public static final Lazy typefaces = LazyKt.lazy(AppTask.LOAD_FONTS);

    /**
     * The short side is 1080 when fullHd is set and 720 otherwise. "9:16" gives portrait, "1:1"
     * gives square, and every other string falls through to 16:9 landscape. For example, ("9:16",
     * false) gives 720x1280 and ("16:9", true) gives 1920x1080.
     */
    public static Pair parseSize(String ratio, boolean fullHd) {
        int base;
        if (fullHd) {
            base = 1080;
        } else {
            base = 720;
        }
        Pair size;
        if (ratio.equals("9:16")) {
            size = new Pair(base, base * 16 / 9);
        } else if (ratio.equals("1:1")) {
            size = new Pair(base, base);
        } else {
            size = new Pair(base * 16 / 9, base);
        }
        return size;
    }

    /**
     * Matches on the text after the last dot, in lower case. "clip.MOV" yields "mov" and counts as
     * video. A name with no dot is compared whole, so "mp4" alone also matches.
     */
    public static boolean isVideoFile(final String name) {
        List extensions = CollectionsKt.listOf(new String[]{"mp4", "mov", "m4v", "3gp", "webm"});
        String extension = StringsKt.substringAfterLast(name, '.', name).toLowerCase(Locale.ROOT);
        return extensions.contains(extension);
    }

    /**
     * Draws onto a black ARGB bitmap through the painter callback and saves it as a JPEG at
     * quality 85. Any exception while drawing, opening or writing makes it return false instead of
     * throwing.
     */
    public static boolean renderToFile(int width, int height, File file, Function1 painter) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            painter.invoke(canvas);
            // The stream is closed on both paths. On failure closeFinally closes it with the error
            // attached before the error is rethrown, and the outer catch turns that into false.
            final FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            } catch (Throwable t) {
                CloseableKt.closeFinally(fileOutputStream, t);
                throw t;
            }
            CloseableKt.closeFinally(fileOutputStream, null);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Missing or empty strings fall back to the design "aurora", the palette "tangerine" and the
     * caption mode "karaoke". The title and captions are shown unless the options turn them off.
     */
    public static CaptionStyle styleFrom(JSONObject options, String ratio) {
        CaptionStyle captionStyle = new CaptionStyle();
        String design = JsonExtensionsKt.getStringOrEmpty(options, "design");
        captionStyle.design = design.length() == 0 ? "aurora" : design;
        String theme = JsonExtensionsKt.getStringOrEmpty(options, "theme");
        captionStyle.palette = theme.length() == 0 ? "tangerine" : theme;
        captionStyle.title = JsonExtensionsKt.getStringOrEmpty(options, "title");
        captionStyle.subtitle = JsonExtensionsKt.getStringOrEmpty(options, "subtitle");
        captionStyle.showTitle = JsonExtensionsKt.getBooleanOr(options, "showTitle", true);
        captionStyle.showCaptions = JsonExtensionsKt.getBooleanOr(options, "captions", true);
        String capStyle = JsonExtensionsKt.getStringOrEmpty(options, "capStyle");
        captionStyle.captionMode = capStyle.length() == 0 ? "karaoke" : capStyle;
        // Portrait exports centre the captions and every other ratio puts them near the bottom.
        // drawFrame turns this value into a box offset.
        captionStyle.position = ratio.equals("9:16") ? "center" : "bottom";
        String cover = JsonExtensionsKt.getStringOrEmpty(options, "cover");
        if (cover.length() > 0) {
            captionStyle.coverBitmap = loadBitmap(cover);
        }
        String backdropPath = JsonExtensionsKt.getStringOrEmpty(options, "backdropPath");
        // Only a still image is loaded here. A video backdrop is left null so that exportVideo can
        // pull one frame per video frame through its own retriever.
        if (backdropPath.length() > 0 && !isVideoFile(backdropPath)) {
            captionStyle.backdropBitmap = loadBitmap(backdropPath);
        }
        return captionStyle;
    }

    /**
     * Images go through DownloadQueue.loadRotatedBitmap. For a video, the frame at 500000
     * microseconds (half a second) is used. Any failure while reading the video returns null, and
     * the retriever is released either way.
     */
    public static Bitmap loadBitmap(String path) {
        if (!isVideoFile(path)) {
            return DownloadQueue.loadRotatedBitmap(new File(path), 2048);
        }
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                return retriever.getFrameAtTime(500000L);
            } finally {
                retriever.release();
            }
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * exportVideo calls this only when the whole-number percentage changes, so a long export posts
     * at most about 101 progress events.
     */
    public static void postProgress(final JSONObject event) {
        MainThread.runOnMain(new ProjectTask(event, 6));
    }

    /**
     * Each Pair is (text, colour int). The parts are joined with single spaces into one centred,
     * wrapping layout, and the block is centred vertically inside bounds. When background is not
     * null, a rounded box is drawn behind the text first; padding widens it by padding on each
     * side and by 0.65 times padding above and below.
     */
    public static void drawTextLines(final Canvas canvas, final List<Pair> parts, final float textSize, final boolean bold, final RectF bounds, final boolean shadow, final Integer background, final float padding) {
        final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface((Typeface) ((Map) typefaces.getValue()).get(Boolean.valueOf(bold)));
        if (shadow) {
            textPaint.setShadowLayer(4.0f, 0.0f, 2.0f, ColorUtil.withAlpha(0.6d, Color.BLACK));
        }
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        int i = 0;
        for (final Pair part : parts) {
            String text = (String) part.getFirst();
            final int color = ((Number) part.getSecond()).intValue();
            final int length = spannableStringBuilder.length();
            // The space goes in front of every part but the first. Because the span starts at the
            // previous length, the space takes the colour of the word that follows it.
            if (i > 0) {
                text = Intrinsics.stringPlus(" ", text);
            }
            spannableStringBuilder.append(text);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(color), length, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            i++;
        }
        // The width is kept at 1 or more because StaticLayout cannot lay out into zero width, for
        // example when bounds is empty.
        final StaticLayout layout = StaticLayout.Builder.obtain(spannableStringBuilder, 0, spannableStringBuilder.length(), textPaint, Math.max(1, (int) bounds.width())).setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0.0f, 1.05f).build();
        // The 4 px of slack is there for the shadow. The height is capped at the box height, so
        // text that wraps to more lines than fit overflows the box. For a box 200 px high and a
        // layout 100 px high, textHeight is 104 and textTop is bounds.top + 48.
        final float textHeight = Math.min(bounds.height(), layout.getHeight() + 4.0f);
        final float textTop = bounds.top + ((bounds.height() - textHeight) / 2);
        if (background != null) {
            float widestLine = 0.0f;
            final int lineCount = layout.getLineCount();
            for (int line = 0; line < lineCount; line++) {
                widestLine = Math.max(widestLine, layout.getLineWidth(line));
            }
            // The box fits the widest wrapped line plus 2 px, never more than the bounds width.
            // Single short captions therefore get a tight pill instead of a full-width bar.
            final float backgroundWidth = Math.min(bounds.width(), widestLine + 2.0f);
            final float halfWidth = backgroundWidth / 2.0f;
            final RectF backgroundRect = new RectF(bounds.centerX() - halfWidth - padding, textTop - (0.65f * padding), bounds.centerX() + halfWidth + padding, textTop + textHeight + (padding * 0.65f));
            final float radius = textSize * 0.45f;
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(background.intValue());
            canvas.drawRoundRect(backgroundRect, radius, radius, paint);
        }
        canvas.save();
        // The clip reaches one text size past every edge of the box, so shadows and slight
        // overflow still show while a very long layout is cut off.
        canvas.clipRect(bounds.left - textSize, textTop - textSize, bounds.right + textSize, (textTop + textHeight) + textSize);
        canvas.translate(bounds.left, textTop);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Expects pixels in row-major order with a stride of width, and an image with three planes: Y,
     * then U, then V. Chroma is written at half resolution in both directions, so with an odd
     * width or height the last column or row gets luma only. All writes use absolute put, which
     * leaves the buffer positions unchanged.
     */
    public static void writeArgbToYuv(final int[] pixels, final int width, final int height, final Image image) {
        Image.Plane[] planes = image.getPlanes();
        final ByteBuffer yBuffer = planes[0].getBuffer();
        final int yRowStride = planes[0].getRowStride();
        final int yPixelStride = planes[0].getPixelStride();
        final ByteBuffer uBuffer = planes[1].getBuffer();
        final ByteBuffer vBuffer = planes[2].getBuffer();
        // The row and pixel strides of the U plane are also used to address the V plane, so both
        // chroma planes must share one layout.
        final int uvRowStride = planes[1].getRowStride();
        final int uvPixelStride = planes[1].getPixelStride();
        // Luma at full resolution
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int argb = pixels[(y * width) + x];
                // Red, green and blue weights 47, 157 and 16 are scaled by 256. The 4224 is 16*256
                // + 128: an offset of 16 plus rounding before the shift. A white pixel gives
                // (255*220 + 4224) >> 8 = 235, and a black pixel gives 4224 >> 8 = 16.
                yBuffer.put((x * yPixelStride) + (y * yRowStride), (byte) ((((((argb & 255) * 16) + (((argb >> 8) & 255) * 157)) + (((argb >> 16) & 255) * 47)) + 4224) >> 8));
            }
        }
        // Chroma from the sum of each 2x2 block
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int red = 0;
                int green = 0;
                int blue = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        // The four pixels of the block are summed without averaging. The later
                        // shift by 10 divides by 1024, which is the 4 pixels times the 256 scale
                        // of the weights.
                        final int argb = pixels[((((row * 2) + dy) * width) + (col * 2)) + dx];
                        red += (argb >> 16) & 255;
                        green += (argb >> 8) & 255;
                        blue += argb & 255;
                    }
                }
                final int offset = (col * uvPixelStride) + (row * uvRowStride);
                // The sums are clamped to 0..255 before the byte cast. A white block gives V =
                // (1020*(112-102-10) >> 10) + 128 = 128, and U = (-1020 >> 10) + 128 = 127,
                // because an arithmetic shift rounds down.
                uBuffer.put(offset, (byte) RangesKt.coerceIn(((((blue * 112) + ((red * (-26)) - (green * 87))) >> 10) + 128), 0, 255));
                vBuffer.put(offset, (byte) RangesKt.coerceIn(((((red * 112) - (green * 102)) - (blue * 10)) >> 10) + 128, 0, 255));
            }
        }
    }

    /**
     * Paints one complete frame at the given time in seconds. Level is the soundtrack peak for
     * that moment in 0..1, and it is passed only to the wallpaper designs. Lines must be ordered
     * so that the first line containing the time is the one to show. Layers go from back to front:
     * background, shade, title, progress bar, caption.
     */
    public final void drawFrame(Canvas canvas, float width, float height, double time, final CaptionStyle captionStyle, float level, final List<CaptionLine> lines) {
        WallpaperRenderer designs = WallpaperRenderer.INSTANCE;
        Map palettes = WallpaperRenderer.palettes;
        Theme palette = (Theme) palettes.get(captionStyle.palette);
        if (palette == null) {
            palette = (Theme) palettes.get("tangerine");
        }
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final Bitmap backdrop = captionStyle.backdropBitmap;
        // A still backdrop wins over the current video frame. With neither, the generated
        // wallpaper is drawn.
        Bitmap bitmap = backdrop;
        if (bitmap == null) {
            bitmap = captionStyle.videoFrame;
        }
        if (bitmap != null) {
            // A still backdrop zooms in slowly over the length of the video
            final float zoom = backdrop != null ? (float) (time / Math.max(1.0d, captionStyle.duration) * 0.06d + 1.06d) : 1.0f;
            // Scales so the image covers the whole canvas and is cropped evenly on the overflowing
            // side. A 1000x1000 image on 1920x1080 gives max(1.92, 1.08) = 1.92, drawn 1920x1920
            // with its top at -420. With a still backdrop the zoom grows from 1.06 at time 0 to
            // 1.12 at the end, for example 1.09 halfway through.
            final float coverScale = Math.max(width / bitmap.getWidth(), height / bitmap.getHeight()) * zoom;
            canvas.drawBitmap(bitmap, (Rect) null, new RectF((width - (bitmap.getWidth() * coverScale)) / 2, (height - (bitmap.getHeight() * coverScale)) / 2, ((bitmap.getWidth() * coverScale) + width) / 2, ((coverScale * bitmap.getHeight()) + height) / 2), paint);
        } else {
            canvas.save();
            // Flips the canvas vertically so drawWallpaper draws with y counting upward from the
            // bottom edge. The restore below undoes the flip for the text layers.
            canvas.translate(0.0f, height);
            canvas.scale(1.0f, -1.0f);
            designs.drawWallpaper(captionStyle.design, palette, canvas, width, height, time, level, captionStyle.coverBitmap);
            canvas.restore();
        }
        final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Dims photo and video backgrounds by 28% black so that light text stays readable.
        // Generated wallpapers are not dimmed.
        if (bitmap != null) {
            shadePaint.setColor(ColorUtil.withAlpha(0.28d, Color.BLACK));
            canvas.drawRect(0.0f, 0.0f, width, height, shadePaint);
        }
        final float shortSide = Math.min(width, height);
        // Counts as portrait only when the height is more than 1.2 times the width. A square 1:1
        // export uses the landscape text sizes.
        final boolean portrait = height > width * 1.2f;
        // The paper look applies only when there is no image behind it. It uses a fixed dark ink
        // and the palette background as the highlight, and it skips the shadows, vignettes and
        // title gradient.
        final boolean paper = Intrinsics.areEqual(captionStyle.design, "paper") && bitmap == null;
        final int textColor = paper ? WallpaperRenderer.rgbColor(0.2d, 0.14d, 0.1d, 1.0d) : palette.ink;
        final int highlight = paper ? palette.bgColor : palette.accent;
        if (captionStyle.showTitle && captionStyle.title.length() > 0 && !paper) {
            final float gradientHeight = 0.2f * height;
            shadePaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, gradientHeight, ColorUtil.withAlpha(0.34d, Color.BLACK), ColorUtil.withAlpha(0.0d, Color.BLACK), Shader.TileMode.CLAMP));
            canvas.drawRect(0.0f, 0.0f, width, gradientHeight, shadePaint);
            shadePaint.setShader(null);
        }
        if (captionStyle.showTitle && captionStyle.title.length() > 0) {
            // The large centred title stays fully opaque until 4.0 s and fades to nothing at 4.6
            // s. The small title fades in from 4.2 s and is fully shown from 4.8 s on. Between 4.2
            // and 4.6 s both are partly visible.
            double fadeIn = RangesKt.coerceIn((4.6d - time) / 0.6d, 0.0, 1.0);
            double fadeOut = RangesKt.coerceIn((time - 4.2d) / 0.6d, 0.0, 1.0);
            if (fadeIn > 0.0d) {
                if (!paper) {
                    shadePaint.setShader(new RadialGradient(width / 2, height * 0.38f, shortSide * 0.6f, ColorUtil.withAlpha(fadeIn * 0.32d, Color.BLACK), ColorUtil.withAlpha(0.0d, Color.BLACK), Shader.TileMode.CLAMP));
                    canvas.drawCircle(width / 2, height * 0.38f, shortSide * 0.6f, shadePaint);
                    shadePaint.setShader(null);
                }
                // The title box spans 8% to 92% of the width and 18% to 40% of the height. Its
                // text size is 7.5% of the short side in portrait and 6% otherwise.
                drawTextLines(canvas, CollectionsKt.listOf(new Pair(captionStyle.title, ColorUtil.withAlpha(fadeIn, textColor))), shortSide * (portrait ? 0.075f : 0.06f), true, new RectF(width * 0.08f, (height - (0.6f * height)) - (0.22f * height), (0.84f * width) + (width * 0.08f), height - (0.6f * height)), !paper, null, 0.0f);
                if (captionStyle.subtitle.length() > 0) {
                    // The subtitle sits just below the title, from 41% to 50% of the height, at
                    // 85% of the title's opacity.
                    drawTextLines(canvas, CollectionsKt.listOf(new Pair(captionStyle.subtitle, ColorUtil.withAlpha(fadeIn * 0.85d, textColor))), shortSide * (portrait ? 0.042f : 0.034f), false, new RectF(width * 0.1f, (height - (0.5f * height)) - (0.09f * height), (0.8f * width) + (width * 0.1f), height - (0.5f * height)), !paper, null, 0.0f);
                }
            }
            if (fadeOut > 0.0d) {
                // This box runs from 2% to 10% of the height in portrait (bottomRatio 0.9) and
                // from 3.5% to 11.5% otherwise. The title and subtitle are joined with a middle
                // dot.
                final float bottomRatio = portrait ? 0.9f : 0.885f;
                drawTextLines(canvas, CollectionsKt.listOf(new Pair(captionStyle.subtitle.length() == 0 ? captionStyle.title : captionStyle.title + "  \u00b7  " + captionStyle.subtitle, ColorUtil.withAlpha(fadeOut * 0.85d, textColor))), shortSide * (portrait ? 0.034f : 0.026f), true, new RectF(width * 0.06f, (height - (bottomRatio * height)) - (0.08f * height), (0.88f * width) + (width * 0.06f), height - (bottomRatio * height)), !paper, null, 0.0f);
            }
        }
        if (captionStyle.showProgress && captionStyle.duration > 0.0d) {
            // The bar is at least 3 px thick, otherwise 0.5% of the short side. Its track is the
            // text colour at 18% alpha, and the fill is capped at the full width once the time
            // passes the duration.
            final float barHeight = Math.max(3.0f, 0.005f * shortSide);
            shadePaint.setColor(ColorUtil.withAlpha(0.18d, textColor));
            canvas.drawRect(0.0f, height - barHeight, width, height, shadePaint);
            shadePaint.setColor(highlight);
            canvas.drawRect(0.0f, height - barHeight, width * ((float) Math.min(1.0d, time / captionStyle.duration)), height, shadePaint);
        }
        if (!captionStyle.showCaptions) {
            return;
        }
        CaptionLine captionLine = null;
        // Takes the first line whose half-open span [start, end) holds the time. With no such
        // line, nothing more is drawn for this frame.
        for (final CaptionLine line : lines) {
            if (time >= line.start && time < line.end) {
                captionLine = line;
                break;
            }
        }
        if (captionLine == null) {
            return;
        }
        // The "big" mode uses 10% of the short side in portrait and 8.5% otherwise. Every other
        // mode uses 6.4% or 5%.
        final float textSize = shortSide * (Intrinsics.areEqual(captionStyle.captionMode, "big") ? portrait ? 0.1f : 0.085f : portrait ? 0.064f : 0.05f);
        // For "center" the caption box ends 34% (portrait) or 36% above the bottom edge, and
        // otherwise 7% above it. The box is 86% of the width, starting at 7%.
        final float bottomOffset = Intrinsics.areEqual(captionStyle.position, "center") ? (portrait ? 0.34f : 0.36f) * height : height * 0.07f;
        // The box height is 26% of the height for "big", 30% in portrait and 22% otherwise. The
        // text is centred inside it.
        final RectF captionBox = new RectF(width * 0.07f, (height - bottomOffset) - (height * (Intrinsics.areEqual(captionStyle.captionMode, "big") ? 0.26f : portrait ? 0.3f : 0.22f)), (0.86f * width) + (width * 0.07f), height - bottomOffset);
        final List words = captionLine.words;
        if (Intrinsics.areEqual(captionStyle.captionMode, "big")) {
            int spokenIndex = -1;
            // Scans backwards for the last word whose start time (the Triple's second value) has
            // been reached. nextIndex after previous() is that word's index, and -1 means no word
            // has started yet.
            ListIterator listIterator = words.listIterator(words.size());
            while (listIterator.hasPrevious()) {
                if (((Number) ((Triple) listIterator.previous()).getSecond()).doubleValue() <= time) {
                    spokenIndex = listIterator.nextIndex();
                    break;
                }
            }
            final int currentIndex = Math.max(0, spokenIndex);
            // Show the words in groups of three
            final int groupStart = (currentIndex / 3) * 3;
            // A new group begins every third word. With currentIndex 7, groupStart is 6 and words
            // 6, 7 and 8 are shown with word 7 highlighted. Before any word starts, the first
            // group shows with word 0 highlighted.
            final List group = CollectionsKt.take(CollectionsKt.drop(words, groupStart), 3);
            List parts;
            // A line without word timings shows its whole text in the plain colour.
            if (group.isEmpty()) {
                parts = CollectionsKt.listOf(new Pair(captionLine.text, textColor));
            } else {
                final ArrayList groupParts = new ArrayList(CollectionsKt.collectionSizeOrDefault(group, 10));
                int index = 0;
                for (final Object word : group) {
                    groupParts.add(new Pair(((Triple) word).getFirst(), (index + groupStart) == currentIndex ? Integer.valueOf(highlight) : Integer.valueOf(textColor)));
                    index++;
                }
                parts = groupParts;
            }
            drawTextLines(canvas, parts, textSize, true, captionBox, !paper, null, 0.0f);
            return;
        }
        List parts;
        // Word-by-word colouring needs word timings and any mode other than "line". Otherwise the
        // whole text is drawn in one colour.
        if (!words.isEmpty() && !Intrinsics.areEqual(captionStyle.captionMode, "line")) {
            int spokenIndex = -1;
            ListIterator listIterator2 = words.listIterator(words.size());
            while (listIterator2.hasPrevious()) {
                if (((Number) ((Triple) listIterator2.previous()).getSecond()).doubleValue() <= time) {
                    spokenIndex = listIterator2.nextIndex();
                    break;
                }
            }
            final ArrayList wordParts = new ArrayList(CollectionsKt.collectionSizeOrDefault(words, 10));
            int index = 0;
            for (final Object word : words) {
                // Words already spoken use the text colour, the current word uses the highlight,
                // and later words use the text colour at 72% alpha. While spokenIndex is -1, every
                // word is dimmed.
                wordParts.add(new Pair(((Triple) word).getFirst(), index == spokenIndex ? Integer.valueOf(highlight) : index < spokenIndex ? Integer.valueOf(textColor) : Integer.valueOf(ColorUtil.withAlpha(0.72d, textColor))));
                index++;
            }
            parts = wordParts;
        } else {
            parts = CollectionsKt.listOf(new Pair(captionLine.text, textColor));
        }
        // These captions get a rounded backing box instead of a shadow: translucent white on
        // paper, black at 45% otherwise. Its padding is 0.55 times the text size.
        drawTextLines(canvas, parts, textSize, true, captionBox, false, paper ? ColorUtil.withAlpha(0.7d, Color.WHITE) : ColorUtil.withAlpha(0.45d, Color.BLACK), 0.55f * textSize);
    }

    /**
     * Renders only the first chapter. The steps must run in this order because each needs the one
     * before: audio and trim, caption timing, sizes, the backdrop retriever, level peaks, AAC
     * encoding, then video encoding and muxing. Any existing file is deleted once the video
     * encoder starts. Errors before the muxing loop propagate as exceptions.
     */
    public final void exportVideo(final JSONObject options, final File file) throws IOException {
        final Pair parsedOptions = AudioExporter.parseOptions(options);
        final EffectParams effectParams = (EffectParams) parsedOptions.getFirst();
        final List chapters = (List) parsedOptions.getSecond();
        if (chapters.isEmpty()) {
            throw new IllegalStateException("no chapter");
        }
        float[] music;
        String musicPath = effectParams.musicPath;
        if (musicPath != null) {
            try {
                // If the music track fails to load, the export goes ahead without music rather
                // than failing.
                music = AudioFiles.loadSamples(new File(musicPath), 44100.0d, 600.0d);
            } catch (Exception unused) {
                music = null;
            }
        } else {
            music = null;
        }
        // Returns the mixed mono samples at 44100 Hz and, for each item, its start time in
        // seconds. The caption offsets below are built from those start times.
        final Pair renderedChapter = AudioExporter.renderChapter((Chapter) chapters.get(0), effectParams, music, AppTask.VIDEO_CANCELLED);
        float[] audio = (float[]) renderedChapter.getFirst();
        final List itemOffsets = (List) renderedChapter.getSecond();
        final int totalLength = audio.length;
        final double clipFrom = JsonExtensionsKt.getDoubleOr(options, "clipFrom", 0.0d);
        final double clipTo = JsonExtensionsKt.getDoubleOr(options, "clipTo", 0.0d);
        // The clip bounds are given in seconds and converted to sample indexes. A clipFrom of 2.5
        // gives sample 110250, and a negative value is treated as 0.
        final int clipStart = (int) (Math.max(0.0d, clipFrom) * 44100.0d);
        int clipEnd;
        // When clipTo is not after clipFrom, including its default of 0, the clip runs to the end
        // of the audio. clipTo is also capped at the audio length.
        if (clipTo > clipFrom) {
            clipEnd = Math.min(totalLength, (int) (clipTo * 44100.0d));
        } else {
            clipEnd = totalLength;
        }
        // Throws when the clip holds no samples, for example when clipFrom lies past the end of
        // the audio.
        if (clipEnd <= clipStart) {
            throw new IllegalStateException("empty clip");
        }
        // Copies only when a trim is needed. The untrimmed array is used as is.
        if (clipStart != 0 || clipEnd != totalLength) {
            audio = ArraysKt.copyOfRange(audio, clipStart, clipEnd);
        }
        final double duration = audio.length / 44100.0d;
        final ArrayList<CaptionLine> captionLines = new ArrayList<>();
        // Caption times are given in the item's own time and stretched by the playback speed and
        // the line's own rate. Both are held at 0.25 or more. With speed 2 and rate 1, the factor
        // is 0.5, so a word at 4 s plays 2 s after its item starts.
        final double tempoScale = 1 / Math.max(0.25d, effectParams.speed);
        for (final JSONObject lineJson : (List<JSONObject>) JsonExtensionsKt.getObjectList(options, "captionLines")) {
            final int itemIndex = (int) JsonExtensionsKt.getDoubleOr(lineJson, "item", -1.0d);
            if (itemIndex >= 0 && itemIndex < itemOffsets.size()) {
                final double rate = tempoScale / Math.max(0.25d, JsonExtensionsKt.getDoubleOr(lineJson, "rate", 1.0d));
                // Subtracting clipFrom moves times to the clip's timeline. Lines before the clip
                // get negative times, and the check below drops the ones that end before 0.
                final double offset = ((Number) itemOffsets.get(itemIndex)).doubleValue() - clipFrom;
                final double begin = JsonExtensionsKt.getDoubleOr(lineJson, "b", 0.0d) * rate + offset;
                final double end = JsonExtensionsKt.getDoubleOr(lineJson, "e", 1.0d) * rate + offset;
                final ArrayList words = new ArrayList();
                final JSONArray wordsJson = lineJson.optJSONArray("words");
                if (wordsJson != null) {
                    final int wordCount = wordsJson.length();
                    for (int w = 0; w < wordCount; w++) {
                        final JSONArray wordJson = wordsJson.optJSONArray(w);
                        // Each word entry must be an array of at least three values: text, start
                        // and end. Shorter or non-array entries are skipped.
                        if (wordJson != null && wordJson.length() >= 3) {
                            words.add(new Triple(wordJson.optString(0), Double.valueOf((wordJson.optDouble(1) * rate) + offset), Double.valueOf((wordJson.optDouble(2) * rate) + offset)));
                        }
                    }
                }
                // Keeps lines that overlap the clip. Each kept line stays on screen 0.35 s past
                // its end.
                if (end > 0.0d && begin < duration) {
                    captionLines.add(new CaptionLine(begin, end + 0.35d, JsonExtensionsKt.getStringOrEmpty(lineJson, "text"), words));
                }
            }
        }
        if (captionLines.size() > 1) {
            // Sorted with FileSortComparator before the pass below, which compares each line with
            // the one after it in list order.
            Collections.sort(captionLines, new FileSortComparator(8));
        }
        final int lastIndex = captionLines.size() - 1;
        for (int i = 0; i < lastIndex; i++) {
            final CaptionLine captionLine = captionLines.get(i);
            final int next = i + 1;
            // Gaps under 0.7 s are closed by holding the line until the next one starts. Overlaps
            // count as negative gaps and are cut at the next start. Ends 10.2 and next 10.6 gives
            // 10.6, ends 11.0 and next 10.8 gives 10.8, and ends 10.2 and next 12.0 stays 10.2.
            captionLine.end = captionLines.get(next).start - captionLines.get(i).end < 0.7d ? captionLines.get(next).start : Math.min(captionLines.get(i).end, captionLines.get(next).start);
        }
        String ratio = JsonExtensionsKt.getStringOrEmpty(options, "size");
        if (ratio.length() == 0) {
            ratio = "16:9";
        }
        final String quality = JsonExtensionsKt.getStringOrEmpty(options, "quality");
        // An empty quality means "1080". Any value other than "1080" gives the 720-based size and
        // the lower bitrate.
        final boolean fullHd = (quality.length() == 0 ? "1080" : quality).equals("1080");
        final Pair videoSize = parseSize(ratio, fullHd);
        final int videoWidth = ((Number) videoSize.getFirst()).intValue();
        final int videoHeight = ((Number) videoSize.getSecond()).intValue();
        // Clips longer than 240 s are encoded at 24 fps instead of 30.
        final int frameRate = duration > 240.0d ? 24 : 30;
        final CaptionStyle captionStyle = styleFrom(options, ratio);
        // duration holds the clip length in seconds; drawFrame uses it for the backdrop zoom and the
        // progress bar.
        captionStyle.duration = duration;
        String backdropPath = JsonExtensionsKt.getStringOrEmpty(options, "backdropPath");
        // Only a backdrop that is a video gets a retriever here. A still backdrop was already
        // loaded by styleFrom.
        if (backdropPath.length() <= 0 || !isVideoFile(backdropPath)) {
            backdropPath = null;
        }
        MediaMetadataRetriever mediaMetadataRetriever;
        if (backdropPath != null) {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(backdropPath);
        } else {
            mediaMetadataRetriever = null;
        }
        long backdropDurationMs = 0L;
        if (mediaMetadataRetriever != null) {
            String durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is read in milliseconds. If it is missing or not a number it stays 0,
            // no frames are fetched, and drawFrame falls back to the wallpaper.
            Long parsedDuration = durationText != null ? StringsKt.toLongOrNull(durationText) : null;
            if (parsedDuration != null) {
                backdropDurationMs = parsedDuration;
            }
        }
        // Peak levels of the soundtrack, sampled 50 times a second
        final double levelRate = 50;
        // Each window is 882 samples (44100 / 50), matching the frame-time lookup of frameTime *
        // 50 below.
        final int levelWindow = (int) (44100.0d / levelRate);
        final ArrayList<Float> levels = new ArrayList<>();
        int windowStart = 0;
        while (windowStart < audio.length) {
            final int nextWindow = windowStart + levelWindow;
            final int windowEnd = Math.min(audio.length, nextWindow);
            float peak = 0.0f;
            for (int s = windowStart; s < windowEnd; s++) {
                peak = Math.max(peak, Math.abs(audio[s]));
            }
            // The peak is boosted by 2.2 and capped at 1. A peak of 0.3 gives 0.66, and 0.5 or
            // more gives 1.0.
            levels.add(Float.valueOf(Math.min(1.0f, peak * 2.2f)));
            windowStart = nextWindow;
        }
        // Encode the soundtrack to AAC up front; the samples are written once the muxer starts
        final int sampleRate = (int) 44100.0d;
        // Mono AAC-LC at 44100 Hz and 128 kbit/s. The whole track is encoded before the video so
        // that it can be written as soon as the muxer starts.
        final MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, 1);
        audioFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger("bitrate", 128000);
        audioFormat.setInteger("max-input-size", 65536);
        final MediaCodec audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioEncoder.start();
        final ArrayList<Pair> encodedAudio = new ArrayList<>();
        final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
        MediaFormat outputFormat = null;
        boolean audioInputDone = false;
        int queuedSamples = 0;
        while (true) {
            if (!audioInputDone) {
                // Feeding and draining take turns in one loop, with 10 ms waits, so the encoder
                // never stalls on full output buffers.
                final int inputIndex = audioEncoder.dequeueInputBuffer(10000L);
                if (inputIndex >= 0) {
                    final ByteBuffer inputBuffer = audioEncoder.getInputBuffer(inputIndex).order(ByteOrder.LITTLE_ENDIAN);
                    // Each input buffer takes as many 16-bit samples as fit, or whatever is left.
                    final int sampleCount = Math.min(inputBuffer.capacity() / 2, audio.length - queuedSamples);
                    for (int k = 0; k < sampleCount; k++) {
                        // Samples are clamped to -1..1 and scaled to signed 16-bit PCM in
                        // little-endian order.
                        inputBuffer.putShort((short) MathKt.roundToInt(RangesKt.coerceIn(audio[queuedSamples + k], -1.0f, 1.0f) * 32767));
                    }
                    // The timestamp comes from the samples queued so far. After 44100 samples the
                    // next buffer is stamped 1,000,000 us.
                    final long timeUs = (queuedSamples * 1000000L) / sampleRate;
                    queuedSamples += sampleCount;
                    // The last filled buffer carries the end-of-stream flag, so no separate empty
                    // buffer is needed.
                    audioEncoder.queueInputBuffer(inputIndex, 0, sampleCount * 2, timeUs, queuedSamples >= audio.length ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    if (queuedSamples >= audio.length) {
                        audioInputDone = true;
                    }
                }
            }
            final int outputIndex = audioEncoder.dequeueOutputBuffer(audioInfo, 10000L);
            // The output format is kept for the muxer's audio track. The muxer takes its codec
            // setup from this format, which is why config buffers are skipped below.
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = audioEncoder.getOutputFormat();
                continue;
            }
            if (outputIndex >= 0) {
                // The codec reuses its output buffer once it is released, so each encoded packet
                // is copied into its own direct buffer. Its BufferInfo is rebased to offset 0 for
                // the copy.
                if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && audioInfo.size > 0) {
                    final ByteBuffer outputBuffer = audioEncoder.getOutputBuffer(outputIndex);
                    ((Buffer) outputBuffer).position(audioInfo.offset);
                    ((Buffer) outputBuffer).limit(audioInfo.offset + audioInfo.size);
                    final ByteBuffer copy = ByteBuffer.allocateDirect(audioInfo.size);
                    copy.put(outputBuffer);
                    ((Buffer) copy).flip();
                    final MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
                    copyInfo.set(0, audioInfo.size, audioInfo.presentationTimeUs, audioInfo.flags);
                    encodedAudio.add(new Pair(copy, copyInfo));
                }
                audioEncoder.releaseOutputBuffer(outputIndex, false);
                if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
        audioEncoder.stop();
        audioEncoder.release();
        // Without an output format the muxer cannot add the audio track.
        if (outputFormat == null) {
            throw new IllegalStateException("aac");
        }
        final MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
        // The flexible YUV 4:2:0 format lets getInputImage expose Y, U and V planes for
        // writeArgbToYuv. The key-frame interval is given in seconds.
        videoFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        videoFormat.setInteger("bitrate", fullHd ? 6000000 : 3000000);
        videoFormat.setInteger("frame-rate", frameRate);
        videoFormat.setInteger("i-frame-interval", 2);
        final MediaCodec videoEncoder = MediaCodec.createEncoderByType("video/avc");
        videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        videoEncoder.start();
        // MediaMuxer writes to a path, so any earlier file is removed first.
        file.delete();
        final MediaMuxer mediaMuxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        final Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final int pixelCount = videoWidth * videoHeight;
        final int[] pixels = new int[pixelCount];
        final double fps = frameRate;
        // Adds one frame so the last frame lands on the end time. 10 s at 30 fps gives 301 frames,
        // the last at exactly 10.0 s.
        final int frameCount = (int) (duration * fps) + 1;
        final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
        int lastPercent = -1;
        int videoTrack = -1;
        boolean videoInputDone = false;
        int frameIndex = 0;
        boolean muxerStarted = false;
        try {
            // Each pass queues at most one frame and drains at most one output buffer.
            while (!cancelled) {
                if (!videoInputDone) {
                    final int videoInputIndex = videoEncoder.dequeueInputBuffer(10000L);
                    if (videoInputIndex >= 0) {
                        // After the last frame, an empty end-of-stream buffer is queued with the
                        // next timestamp.
                        if (frameIndex >= frameCount) {
                            videoEncoder.queueInputBuffer(videoInputIndex, 0, 0, (frameIndex * 1000000L) / frameRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            videoInputDone = true;
                        } else {
                            final double frameTime = frameIndex / fps;
                            Bitmap frameAtTime = null;
                            // The backdrop video is looped by taking the time modulo its length.
                            // With a 4000 ms backdrop, frame time 5.5 s maps to 1500 ms, which is
                            // requested as 1,500,000 us. With no usable video the frame is null,
                            // and drawFrame uses the still backdrop or the wallpaper.
                            if (mediaMetadataRetriever != null && backdropDurationMs > 0L) {
                                // Loop the backdrop video over the length of the export
                                frameAtTime = mediaMetadataRetriever.getFrameAtTime((long) (1000 * frameTime) % backdropDurationMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                            }
                            captionStyle.videoFrame = frameAtTime;
                            canvas.drawColor(Color.BLACK);
                            float level;
                            if (levels.isEmpty()) {
                                level = 0.0f;
                            } else {
                                // Picks the 50-per-second peak window for this frame and clamps it
                                // to the last window for the final frame.
                                level = levels.get(Math.min(levels.size() - 1, Math.max(0, (int) (frameTime * levelRate)))).floatValue();
                            }
                            drawFrame(canvas, videoWidth, videoHeight, frameTime, captionStyle, level, captionLines);
                            // Reads the bitmap back with a row stride of videoWidth, which is the
                            // layout writeArgbToYuv expects.
                            bitmap.getPixels(pixels, 0, videoWidth, 0, 0, videoWidth, videoHeight);
                            final Image inputImage = videoEncoder.getInputImage(videoInputIndex);
                            writeArgbToYuv(pixels, videoWidth, videoHeight, inputImage);
                            // Y plus two quarter-size chroma planes is 1.5 bytes per pixel. Frame
                            // 45 at 30 fps is stamped 1,500,000 us.
                            videoEncoder.queueInputBuffer(videoInputIndex, 0, pixelCount * 3 / 2, (frameIndex * 1000000L) / frameRate, 0);
                            frameIndex++;
                            // Computed after the increment, so the last frame reports 100.
                            final int percent = (frameIndex * 100) / frameCount;
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                postProgress(JsonExtensionsKt.jsonObjectOf(new Pair[]{new Pair("event", "video"), new Pair("state", "progress"), new Pair("progress", Double.valueOf(percent / 100.0d))}));
                            }
                        }
                    }
                }
                final int videoOutputIndex = videoEncoder.dequeueOutputBuffer(videoInfo, 10000L);
                if (videoOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can only start after the encoder's real output format is known,
                    // and both tracks must be added before start.
                    videoTrack = mediaMuxer.addTrack(videoEncoder.getOutputFormat());
                    final int audioTrack = mediaMuxer.addTrack(outputFormat);
                    mediaMuxer.start();
                    muxerStarted = true;
                    // The stored AAC packets are all written at once, in timestamp order, before
                    // any video sample.
                    for (final Pair encodedSample : encodedAudio) {
                        mediaMuxer.writeSampleData(audioTrack, (ByteBuffer) encodedSample.getFirst(), (MediaCodec.BufferInfo) encodedSample.getSecond());
                    }
                    continue;
                }
                // Other negative codes, such as try-again-later, just go on to the next pass.
                if (videoOutputIndex < 0) {
                    continue;
                }
                // Config buffers are left out because the track format already carries them.
                // Output that arrives before the muxer has started is released without being
                // written.
                if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && videoInfo.size > 0 && muxerStarted) {
                    final ByteBuffer videoOutput = videoEncoder.getOutputBuffer(videoOutputIndex);
                    mediaMuxer.writeSampleData(videoTrack, videoOutput, videoInfo);
                }
                // The buffer is released whether or not it was written, so the encoder always gets
                // its buffers back.
                videoEncoder.releaseOutputBuffer(videoOutputIndex, false);
                if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // The finished file is closed here, so a muxer that cannot finish it fails the
                    // export.
                    mediaMuxer.stop();
                    muxerStarted = false;
                    return;
                }
            }
        } finally {
            // Stop errors are swallowed so that release always runs. The muxer is stopped here only
            // if it started and was not stopped at the end, since MediaMuxer.stop throws otherwise.
            try {
                videoEncoder.stop();
            } catch (Exception ignored) {
            }
            videoEncoder.release();
            if (muxerStarted) {
                try {
                    mediaMuxer.stop();
                } catch (Exception ignored) {
                }
            }
            mediaMuxer.release();
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }
    }
}
