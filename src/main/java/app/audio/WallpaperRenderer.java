/*
 * Paints one frame of an animated background scene onto an Android Canvas, chosen by a string id
 * and colored from a Theme. drawWallpaper matches the id and runs that scene's drawing code, which
 * leans on the static helpers for gradients, glows, stars and solid fills, all sharing one Paint
 * created per frame. Each scene is a pure function of time: every random stream is re-created from
 * a fixed seed on each call, so particles keep their identity from frame to frame and only the
 * time terms move them. Lengths are scaled by the longer canvas side over 1080. Ground-based
 * shapes (buildings, dunes, trees, flames, waves) rise from y = 0 toward larger y.
 */
package app.audio;

import kotlin.ranges.RangesKt;
import kotlin.math.MathKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.ColorUtil;
import kotlin.Pair;

public final class WallpaperRenderer {
    /**
     * Shared instance; scene code passes it as the renderer argument of opaqueColor.
     */
    public static final WallpaperRenderer INSTANCE = new WallpaperRenderer();
    /**
     * Ids drawWallpaper knows, 18 in all; "minimal" has no case of its own and so gets the default
     * slanted gradient at the end of drawWallpaper.
     */
    public static final List wallpaperIds = CollectionsKt.listOf(new String[]{"aurora", "starry", "desert", "lanterns", "geometric", "fireplace", "rain", "snow", "bokeh", "fireflies", "skyline", "sunset", "waves", "dust", "paper", "pulse", "cover", "minimal"});
    /**
     * Same names, in the same order, as the keys of palettes below.
     */
    public static final List paletteIds = CollectionsKt.listOf(new String[]{"tangerine", "midnight", "forest", "rose", "ocean", "gold", "plum", "mono"});
    /**
     * Each palette is a Theme of five fully opaque colors given as 0–1 channel fractions and
     * converted by rgbColor; the fourth color is pure white in every palette.
     */
    public static final Map palettes = MapsKt.mapOf(new Pair("tangerine", new Theme(WallpaperRenderer.rgbColor(0.93, 0.4, 0.09, 1.0), WallpaperRenderer.rgbColor(0.45, 0.1, 0.2, 1.0), WallpaperRenderer.rgbColor(1.0, 0.75, 0.35, 1.0), WallpaperRenderer.rgbColor(1.0, 1.0, 1.0, 1.0), WallpaperRenderer.rgbColor(1.0, 0.8, 0.45, 1.0))), new Pair("midnight", new Theme(WallpaperRenderer.rgbColor(0.1, 0.12, 0.32, 1.0), WallpaperRenderer.rgbColor(0.02, 0.03, 0.1, 1.0), WallpaperRenderer.rgbColor(0.45, 0.55, 1.0, 1.0), WallpaperRenderer.rgbColor(1.0, 1.0, 1.0, 1.0), WallpaperRenderer.rgbColor(1.0, 0.82, 0.45, 1.0))), new Pair("forest", new Theme(WallpaperRenderer.rgbColor(0.08, 0.35, 0.25, 1.0), WallpaperRenderer.rgbColor(0.02, 0.1, 0.08, 1.0), WallpaperRenderer.rgbColor(0.55, 0.85, 0.55, 1.0), WallpaperRenderer.rgbColor(1.0, 1.0, 1.0, 1.0), WallpaperRenderer.rgbColor(0.95, 0.9, 0.55, 1.0))), new Pair("rose", new Theme(WallpaperRenderer.rgbColor(0.75, 0.25, 0.45, 1.0), WallpaperRenderer.rgbColor(0.2, 0.05, 0.18, 1.0), WallpaperRenderer.rgbColor(1.0, 0.65, 0.75, 1.0), WallpaperRenderer.rgbColor(1.0, 1.0, 1.0, 1.0), WallpaperRenderer.rgbColor(1.0, 0.85, 0.65, 1.0))), new Pair("ocean", new Theme(WallpaperRenderer.rgbColor(0.05, 0.45, 0.6, 1.0), WallpaperRenderer.rgbColor(0.01, 0.1, 0.2, 1.0), WallpaperRenderer.rgbColor(0.4, 0.85, 0.95, 1.0), WallpaperRenderer.rgbColor(1.0, 1.0, 1.0, 1.0), WallpaperRenderer.rgbColor(1.0, 0.85, 0.5, 1.0))), new Pair("gold", new Theme(WallpaperRenderer.rgbColor(0.62, 0.45, 0.12, 1.0), WallpaperRenderer.rgbColor(0.12, 0.08, 0.02, 1.0), WallpaperRenderer.rgbColor(1.0, 0.85, 0.45, 1.0), WallpaperRenderer.rgbColor(1.0, 1.0, 1.0, 1.0), WallpaperRenderer.rgbColor(1.0, 0.9, 0.6, 1.0))), new Pair("plum", new Theme(WallpaperRenderer.rgbColor(0.42, 0.18, 0.55, 1.0), WallpaperRenderer.rgbColor(0.08, 0.03, 0.12, 1.0), WallpaperRenderer.rgbColor(0.8, 0.55, 0.95, 1.0), WallpaperRenderer.rgbColor(1.0, 1.0, 1.0, 1.0), WallpaperRenderer.rgbColor(1.0, 0.78, 0.5, 1.0))), new Pair("mono", new Theme(WallpaperRenderer.rgbColor(0.3, 0.31, 0.34, 1.0), WallpaperRenderer.rgbColor(0.05, 0.05, 0.06, 1.0), WallpaperRenderer.rgbColor(0.8, 0.8, 0.82, 1.0), WallpaperRenderer.rgbColor(1.0, 1.0, 1.0, 1.0), WallpaperRenderer.rgbColor(0.98, 0.62, 0.3, 1.0))));

    /**
     * Renders a single frame; time drives all motion, amplitude only sets the bar heights of
     * "pulse", and cover is read only by "cover", which skips the artwork when it is null.
     */
    public final void drawWallpaper(String id, Theme theme, Canvas canvas, float width, float height, double time, float amplitude, Bitmap cover) {
        float size = Math.max(width, height);
        float t = (float) time;
        // Example: a 1080 x 2400 canvas gives size 2400 and scale 2400 / 1080 ≈ 2.22, so a 40-unit
        // length becomes about 89 px.
        float scale = size / 1080.0f;
        // Every helper below reuses this paint and resets its shader and style itself.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF bounds = new RectF(0.0f, 0.0f, width, height);
        // The hash picks a case and equals confirms it, so a colliding id breaks out of the switch
        // and gets the default gradient after it; every matched case returns before that.
        switch (id.hashCode()) {
            case -2132872043: {
                if (!id.equals("skyline")) break;
                // Skyline: sky gradient from textColor at y = height to bgColor at y = 0, tilted
                // slightly.
                WallpaperRenderer.drawVerticalGradient(height, width, paint, canvas, theme.getTextColor(), theme.getBgColor(), 0.1f);
                // Fixed seed so the same run of building widths and heights is rebuilt every
                // frame.
                long seed = 97L;
                for (int layer = 0; layer < 2; ++layer) {
                    float layerF = layer;
                    // Back layer (0) scrolls 3 units per time unit and front layer (1) 8, times
                    // scale; the modulo keeps scroll in [0, width) for non-negative time. Example:
                    // t = 10, scale 1, width 1080 gives 80 px for the front layer.
                    float scroll = (5 * layerF + 3) * t * scale % width;
                    float buildingWidth;
                    // Buildings are laid from -width to 2 * width, so after subtracting a scroll
                    // below width the visible span is still covered; each step adds the building
                    // width plus a 4 px gap.
                    for (float x = -width; x < 2 * width; x = buildingWidth + 4 + x) {
                        // 64-bit linear congruential steps; the upper bits give a value in [0, 1)
                        long next = seed * 6364136223846793005L + 1442695040888963407L;
                        long range = 100000;
                        // Width is 40 to 130 units times scale, from the first of two generator
                        // steps per building.
                        buildingWidth = (float) (((next >>> 33) % range / 100000.0 * 90 + 40) * scale);
                        seed = next * 6364136223846793005L + 1442695040888963407L;
                        // The second step feeds the height roll; both steps run whether or not the
                        // building is visible, so the sequence stays aligned with x.
                        double heightRoll = (seed >>> 33) % range / 100000.0;
                        double layerD = layerF;
                        // Height is 0.15 to 0.50 of the canvas height for the back layer and 0.15
                        // to 0.38 for the front.
                        float buildingHeight = (float) (((0.35 - layerD * 0.12) * heightRoll + 0.15) * height);
                        float left = x - scroll;
                        float right = left + buildingWidth;
                        // Only buildings overlapping [0, width) are drawn.
                        if (right > 0.0f && left < width) {
                            // Near-black fill at alpha 0.7 for the back layer and 0.95 for the
                            // front.
                            WallpaperRenderer.setSolidColor(paint, ColorUtil.withAlpha(layerD * 0.25 + 0.7, WallpaperRenderer.opaqueColor(this, 0.02, 0.02, 0.04)));
                            canvas.drawRect(left, 0.0f, right, buildingHeight, paint);
                            // Only the front layer, drawn last, gets windows: rows every 18 units
                            // from 10% of the building height, columns every 14 units from 15% of
                            // its width.
                            if (layer == 1) {
                                for (float windowY = buildingHeight * 0.1f; windowY < buildingHeight - 12; windowY = 18 * scale + windowY) {
                                    for (float windowOffset = buildingWidth * 0.15f; windowOffset < buildingWidth - 8; windowOffset = 14 * scale + windowOffset) {
                                        float windowX = left + windowOffset;
                                        // Lit windows depend only on their place in the unscrolled
                                        // skyline and slowly changing time, so the pattern holds
                                        // steady from frame to frame.
                                        if (Math.sin(t * 0.15 + (windowY * 1.3 + (x + windowOffset) * 0.7)) > 0.35) {
                                            // Lit windows are accent at 55% alpha, each 5 by 7
                                            // units.
                                            WallpaperRenderer.setSolidColor(paint, ColorUtil.withAlpha(0.55, theme.getAccent()));
                                            canvas.drawRect(windowX, windowY, 5 * scale + windowX, 7 * scale + windowY, paint);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
            case -1602043987: {
                if (!id.equals("lanterns")) break;
                // Lanterns: sky gradient blended halfway toward bgColor at y = 0, plus 120 stars
                // placed only above 30% of the height.
                WallpaperRenderer.drawSkyGradient(height, theme, width, paint, canvas, 0.5);
                WallpaperRenderer.drawStars(width, height, scale, t, canvas, paint, 120, 61L, 0.3f);
                // Same seed as the stars above, though this is a separate stream; each lantern
                // takes five rolls in this order.
                SeededRandom random = new SeededRandom(61L);
                for (int i = 0; i < 24; ++i) {
                    double baseX = random.nextDouble() * width;
                    double speed = random.nextDouble() * 26 + 16;
                    double scaleD = scale;
                    double sizeRoll = random.nextDouble();
                    // Size is 14 to 54 units times scale; multiplying two rolls makes small
                    // lanterns more common than large ones.
                    double lanternSize = scaleD * (random.nextDouble() * sizeRoll * 40 + 14);
                    // Each lantern cycles over height plus four sizes, starting two sizes below y
                    // = 0 and leaving two sizes past height, so it enters and exits off screen.
                    // Example: size 20, height 2400 gives travel 2480 and y from -40 up to 2440.
                    double travel = 4 * lanternSize + height;
                    double offset = random.nextDouble() * travel;
                    double timeD = t;
                    float y = (float) ((speed * scaleD * timeD + offset) % travel - 2 * lanternSize);
                    // Sideways sway of 14 units around the base x, phased by that x so lanterns do
                    // not move in step.
                    float x = (float) (Math.sin(timeD * 0.5 + baseX) * (14 * scale) + baseX);
                    // Flicker runs from 0.70 to 1.00, giving a glow alpha of about 0.20 to 0.28.
                    double flicker = Math.sin(timeD * 2.3 + baseX) * 0.15 + 0.85;
                    float sizeF = (float) lanternSize;
                    WallpaperRenderer.drawGlow(paint, canvas, x, y, sizeF * 3.2f, theme.getAccent(), flicker * 0.28);
                    float halfWidth = sizeF * 0.42f;
                    float halfHeight = sizeF * 0.6f;
                    float top = y - halfHeight;
                    float bottom = y + halfHeight;
                    // Body is 0.84 sizes wide and 1.2 sizes tall, centered on (x, y).
                    RectF body = new RectF(x - halfWidth, top, halfWidth + x, bottom);
                    canvas.save();
                    Path path = new Path();
                    float corner = sizeF * 0.32f;
                    path.addRoundRect(body, corner, corner, Path.Direction.CW);
                    // Clipping to the rounded rect makes the rectangular gradient below take the
                    // lantern's shape; restore drops the clip before the next lantern.
                    canvas.clipPath(path);
                    // Pale cream at the body's top edge through accent at 45% to accent half
                    // blended with bgColor at the bottom.
                    WallpaperRenderer.drawGradientRect(paint, canvas, x, top, x, bottom, new int[]{WallpaperRenderer.opaqueColor(INSTANCE, 1.0, 0.95, 0.75), theme.getAccent(), WallpaperRenderer.blendColor(theme.getAccent(), theme.getBgColor(), 0.5)}, new float[]{0.0f, 0.45f, 1.0f}, body);
                    canvas.restore();
                }
                return;
            }
            case -1406381216: {
                if (!id.equals("aurora")) break;
                // Aurora: sky gradient plus 160 stars over the full height.
                WallpaperRenderer.drawSkyGradient(height, theme, width, paint, canvas, 0.25);
                WallpaperRenderer.drawStars(width, height, scale, t, canvas, paint, 160, 5L, 0.0f);
                for (int band = 0; band < 3; ++band) {
                    float bandF = band;
                    // The three bands sit at 0.42, 0.52 and 0.62 of the height with depths 0.28,
                    // 0.34 and 0.40.
                    float baseY = (bandF * 0.1f + 0.42f) * height;
                    float depth = (bandF * 0.06f + 0.28f) * height;
                    ArrayList points = new ArrayList<>();
                    // The upper edge is sampled every 16 px from 20 px left of the canvas to 20 px
                    // past its right side, so the band has no visible ends.
                    for (float x = -20.0f; x <= 20 + width; x += (float) 16) {
                        Float xValue = x;
                        float u = x / width;
                        // A broad slow wave of 7% of the height; the band index shifts both its
                        // speed and its phase.
                        float wave = height * 0.07f * (float) Math.sin(2.1f * bandF + ((bandF * 0.05f + 0.18f) * t + 5.2f * u)) + baseY;
                        // A finer ripple of 2.5% of the height moving the other way is added to
                        // give each point's y.
                        points.add(TuplesKt.to(xValue, Float.valueOf(0.025f * height * (float) Math.sin(u * 13 - t * 0.4f + bandF) + wave)));
                    }
                    Path path = new Path();
                    // The first point is visited again by the loop below; lineTo onto the current
                    // point adds nothing visible.
                    path.moveTo(((Number) ((Pair) points.get(0)).getFirst()).floatValue(), ((Number) ((Pair) points.get(0)).getSecond()).floatValue());
                    for (Pair point : (ArrayList<Pair>) points) {
                        path.lineTo(((Number) point.getFirst()).floatValue(), ((Number) point.getSecond()).floatValue());
                    }
                    // Walk back along the band to close its lower edge
                    int index = points.size() - 1;
                    if (index >= 0) {
                        while (true) {
                            int previous = index - 1;
                            float pointX = ((Number) ((Pair) points.get(index)).getFirst()).floatValue();
                            float pointY = ((Number) ((Pair) points.get(index)).getSecond()).floatValue();
                            // Lower edge lies 0.6 to 1.0 depths past the upper edge at the same x,
                            // varying along x and with time.
                            path.lineTo(pointX, ((float) Math.sin(t * 0.3f + ((Number) ((Pair) points.get(index)).getFirst()).floatValue() / width * 3) * 0.2f + 0.8f) * depth + pointY);
                            // Stops after index 0, so every point gets a lower partner and close()
                            // joins back to the start.
                            if (previous < 0) break;
                            index = previous;
                        }
                    }
                    path.close();
                    // The middle band uses lineColor; the outer two use lineColor half blended
                    // with accent.
                    int color = band == 1 ? theme.getLineColor() : WallpaperRenderer.blendColor(theme.getLineColor(), theme.getAccent(), 0.5);
                    canvas.save();
                    canvas.clipPath(path);
                    // Fade from 0.55, 0.45 or 0.35 alpha at 10% of the height before baseY to
                    // clear at the band's full depth; the fill covers the whole canvas but only
                    // shows inside the clipped band.
                    WallpaperRenderer.drawGradientRect(paint, canvas, 0.0f, baseY - height * 0.1f, 0.0f, baseY + depth, new int[]{ColorUtil.withAlpha(0.55 - bandF * 0.1, color), ColorUtil.withAlpha(0.18, color), ColorUtil.withAlpha(0.0, color)}, new float[]{0.0f, 0.35f, 1.0f}, bounds);
                    canvas.restore();
                }
                return;
            }
            case -1335249899: {
                if (!id.equals("desert")) break;
                // Desert: sky gradient plus 180 stars kept above 40% of the height.
                WallpaperRenderer.drawSkyGradient(height, theme, width, paint, canvas, 0.45);
                WallpaperRenderer.drawStars(width, height, scale, t, canvas, paint, 180, 53L, 0.4f);
                // Moon radius is 6.5% of the longer side, centered at 76% of width and height.
                float moonRadius = size * 0.065f;
                float moonX = width * 0.76f;
                float moonY = height * 0.76f;
                // Halo reaches five moon radii.
                WallpaperRenderer.drawGlow(paint, canvas, moonX, moonY, moonRadius * 5, theme.getAccent(), 0.22);
                canvas.save();
                Path path = new Path();
                float left = moonX - moonRadius;
                float top = moonY - moonRadius;
                float right = moonX + moonRadius;
                float bottom = moonY + moonRadius;
                RectF moon = new RectF(left, top, right, bottom);
                Path.Direction direction = Path.Direction.CW;
                path.addOval(moon, direction);
                // Clip to the moon disc so only the disc part of the crescent shape below is
                // painted.
                canvas.clipPath(path);
                // Crescent: the moon disc minus an offset circle
                Path crescent = new Path();
                // EVEN_ODD leaves out the area the square and the circle share, so the fill is the
                // square minus the circle.
                crescent.setFillType(Path.FillType.EVEN_ODD);
                crescent.addRect(new RectF(left, top, right, bottom), direction);
                float cutLeft = moonX - 0.45f * moonRadius;
                float cutTop = moonY - 0.85f * moonRadius;
                float cutSize = moonRadius * 1.9f;
                // The cut circle has its center at 0.5 radii right and 0.1 radii past moonY with
                // radius 0.95, so the lit sliver is on the left of the disc.
                crescent.addOval(new RectF(cutLeft, cutTop, cutLeft + cutSize, cutSize + cutTop), direction);
                WallpaperRenderer.setSolidColor(paint, WallpaperRenderer.opaqueColor(this, 1.0, 0.93, 0.75));
                canvas.drawPath(crescent, paint);
                canvas.restore();
                for (int i = 0; i < 3; ++i) {
                    float dune = i;
                    // Dunes 0, 1 and 2 have crests near 0.30, 0.21 and 0.12 of the height,
                    // amplitudes 0.05, 0.07 and 0.09, and scroll speeds 4, 10 and 16; later dunes
                    // are drawn over earlier ones.
                    float baseY = (0.3f - 0.09f * dune) * height;
                    float duneAmplitude = (0.02f * dune + 0.05f) * height;
                    float speed = 6 * dune + 4;
                    Path dunePath = new Path();
                    // The outline runs from the ground at x = 0 along the surface and back to the
                    // ground at width, enclosing everything between y = 0 and the crest line.
                    dunePath.moveTo(0.0f, 0.0f);
                    for (float x = 0.0f; x <= width + 10; x += 10) {
                        // Time slides the wave horizontally; nearer dunes slide faster.
                        float u = (t * speed * scale + x) / width;
                        float y = (float) Math.sin(2 * dune + (dune * 0.3f + 0.8f) * (6.28f * u)) * duneAmplitude + baseY;
                        // A small ripple of 40% of the dune's amplitude rides on the main wave.
                        dunePath.lineTo(x, duneAmplitude * 0.4f * (float) Math.sin(u * 17 + dune) + y);
                    }
                    dunePath.lineTo(width, 0.0f);
                    dunePath.close();
                    int[] colors = new int[2];
                    int textColor = theme.getTextColor();
                    double duneD = dune;
                    // Dunes are pulled 45%, 63% and 81% toward black, so later dunes are darker.
                    int shade = WallpaperRenderer.blendColor(textColor, Color.BLACK, duneD * 0.18 + 0.45);
                    // Crest color is the shade pulled toward bgColor by 0.25, 0.18 and 0.11, so
                    // farther dunes pick up more sky tint.
                    colors[0] = WallpaperRenderer.blendColor(shade, theme.getBgColor(), 0.25 - duneD * 0.07);
                    colors[1] = shade;
                    canvas.save();
                    canvas.clipPath(dunePath);
                    // Null positions spread the two colors evenly from the crest height down to y
                    // = 0.
                    WallpaperRenderer.drawGradientRect(paint, canvas, 0.0f, baseY + duneAmplitude, 0.0f, 0.0f, colors, null, bounds);
                    canvas.restore();
                }
                return;
            }
            case -892483559: {
                if (!id.equals("starry")) break;
                // Starry: sky gradient, 320 stars over the full height and a wide faint glow in
                // lineColor.
                WallpaperRenderer.drawSkyGradient(height, theme, width, paint, canvas, 0.3);
                WallpaperRenderer.drawStars(width, height, scale, t, canvas, paint, 320, 7L, 0.0f);
                WallpaperRenderer.drawGlow(paint, canvas, width * 0.72f, height * 0.7f, size * 0.4f, theme.getLineColor(), 0.12);
                // A shooting star crosses during the first 0.8 time units of every 9
                float progress = t % 9 / 0.8f;
                // Outside that window progress is at least 1 and no meteor is drawn.
                if (progress < 1.0f) {
                    float length = 0.25f * size;
                    // The head moves one length right and 0.4 lengths toward y = 0 over the pass.
                    float headX = 0.25f * width + length * progress;
                    float headY = 0.85f * height - 0.4f * length * progress;
                    Paint trail = new Paint(Paint.ANTI_ALIAS_FLAG);
                    trail.setStyle(Paint.Style.STROKE);
                    trail.setStrokeWidth(2.5f * scale);
                    trail.setStrokeCap(Paint.Cap.ROUND);
                    // Tail point trails 0.35 lengths behind the head and 0.14 lengths higher in y.
                    float tailX = headX - 0.35f * length;
                    float tailY = length * 0.14f + headY;
                    // Gradient from clear at the tail to white at the head; the head's alpha falls
                    // from 0.8 to 0 as the pass ends. Example: t = 9.4 gives progress 0.5 and head
                    // alpha 0.4.
                    trail.setShader(new LinearGradient(tailX, tailY, headX, headY, new int[]{ColorUtil.withAlpha(0.0, Color.WHITE), ColorUtil.withAlpha((1 - progress) * 0.8, Color.WHITE)}, null, Shader.TileMode.CLAMP));
                    canvas.drawLine(tailX, tailY, headX, headY, trail);
                }
                return;
            }
            case -891172202: {
                if (!id.equals("sunset")) break;
                // Sunset: sky gradient from lineColor at y = height to bgColor at y = 0.
                WallpaperRenderer.drawVerticalGradient(height, width, paint, canvas, theme.getLineColor(), theme.getBgColor(), 0.02f);
                // Horizon line at 38% of the height; the sun's glow centers 6% of size past it.
                float horizon = height * 0.38f;
                float centerX = width * 0.5f;
                WallpaperRenderer.drawGlow(paint, canvas, centerX, size * 0.06f + horizon, size * 0.5f, theme.getAccent(), 0.55);
                WallpaperRenderer.setSolidColor(paint, ColorUtil.withAlpha(0.95, theme.getAccent()));
                float sunHalfWidth = size * 0.09f;
                // The sun oval spans from 3% of size below the horizon to 15% above it.
                canvas.drawOval(new RectF(centerX - sunHalfWidth, horizon - size * 0.03f, centerX + sunHalfWidth, size * 0.15f + horizon), paint);
                WallpaperRenderer.setSolidColor(paint, theme.getTextColor());
                // Filling 0 to horizon with textColor hides the part of the sun below the horizon,
                // leaving a setting disc.
                canvas.drawRect(0.0f, 0.0f, width, horizon, paint);
                long seed = 101L;
                // Forty reflection streaks, one per row, stepping from the horizon toward y = 0 in
                // steps of horizon / 40.
                for (int i = 0; i < 40; ++i) {
                    float y = horizon - i * horizon / 40;
                    double sizeD = size;
                    // 64-bit linear congruential steps; the upper bits give a value in [0, 1)
                    long next = seed * 6364136223846793005L + 1442695040888963407L;
                    long range = 100000;
                    // Streak width is 2% to 14% of size, from the first of two generator steps per
                    // row.
                    double streakWidth = ((next >>> 33) % range / 100000.0 * 0.12 + 0.02) * sizeD;
                    double row = i;
                    seed = next * 6364136223846793005L + 1442695040888963407L;
                    // The second step sets a sway speed of 0.6 to 1.6; the streak center drifts 5%
                    // of size around the middle of the canvas.
                    float x = (float) (Math.sin(((seed >>> 33) % range / 100000.0 + 0.6) * t + row) * (sizeD * 0.05) + width * 0.5);
                    // Alpha falls from 0.5 at the horizon row to 0.0125 at row 39.
                    WallpaperRenderer.setSolidColor(paint, ColorUtil.withAlpha((1 - row / 40.0) * 0.5, theme.getAccent()));
                    // Width shrinks with distance from the horizon, to 22% at row 39, and each
                    // streak is 2 units thick.
                    float halfStreak = (float) (streakWidth * (1 - row / 50.0)) / 2;
                    canvas.drawRect(x - halfStreak, y, x + halfStreak, 2 * scale + y, paint);
                }
                return;
            }
            case -280000549: {
                if (!id.equals("fireflies")) break;
                // Fireflies: dim sky with 60 stars kept above 55% of the height.
                WallpaperRenderer.drawSkyGradient(height, theme, width, paint, canvas, 0.2);
                WallpaperRenderer.drawStars(width, height, scale, t, canvas, paint, 60, 84L, 0.55f);
                // One stream serves trees then fireflies; the tree loop's roll count depends on
                // width and scale, so firefly positions also depend on canvas size.
                SeededRandom random = new SeededRandom(83L);
                for (int layer = 0; layer < 2; ++layer) {
                    // Back layer is textColor 75% toward black, front layer 90%.
                    WallpaperRenderer.setSolidColor(paint, WallpaperRenderer.blendColor(theme.getTextColor(), Color.BLACK, layer * 0.15 + 0.75));
                    float treeWidth;
                    // Each step advances 50% to 90% of the current tree's width, so neighbors
                    // overlap; every tree takes three rolls: width, height and step.
                    for (float x = -40.0f; x < 40 + width; x += treeWidth * (float) (random.nextDouble() * 0.4 + 0.5)) {
                        treeWidth = (float) ((random.nextDouble() * 60 + 40) * scale);
                        // Height is 0.18 to 0.40 of the canvas height, times 1.2 for the back
                        // layer and 0.8 for the front.
                        float treeHeight = (float) ((random.nextDouble() * 0.22 + 0.18) * height * (layer == 0 ? 1.2 : 0.8));
                        Path path = new Path();
                        // Triangle standing on y = 0 with its apex at mid-width.
                        path.moveTo(x, 0.0f);
                        path.lineTo(treeWidth / 2 + x, treeHeight);
                        path.lineTo(x + treeWidth, 0.0f);
                        path.close();
                        canvas.drawPath(path, paint);
                    }
                }
                for (int i = 0; i < 40; ++i) {
                    double baseX = random.nextDouble() * width;
                    double baseY = (random.nextDouble() * 0.6 + 0.1) * height;
                    double phase = random.nextDouble() * 6.28;
                    double timeD = t;
                    // Each firefly loops on a Lissajous path 60 units wide and 40 tall around its
                    // base point.
                    float x = (float) (Math.sin(timeD * 0.3 + phase) * (60 * scale) + baseX);
                    float y = (float) (Math.cos(1.3 * phase + timeD * 0.23) * (40 * scale) + baseY);
                    // Brightness pulses between 0.4 and 1.0 at its own phase, setting both glow
                    // and dot alpha.
                    double glow = (Math.sin(t * 2 + phase) * 0.5 + 0.5) * 0.6 + 0.4;
                    WallpaperRenderer.drawGlow(paint, canvas, x, y, 16 * scale, theme.getAccent(), glow * 0.7);
                    WallpaperRenderer.setSolidColor(paint, ColorUtil.withAlpha(glow, WallpaperRenderer.opaqueColor(INSTANCE, 1.0, 1.0, 0.85)));
                    float dotRadius = 2 * scale;
                    canvas.drawOval(new RectF(x - dotRadius, y - dotRadius, x + dotRadius, y + dotRadius), paint);
                }
                return;
            }
            case -270773103: {
                if (!id.equals("fireplace")) break;
                // Fireplace: background is textColor 70% toward a very dark brown.
                WallpaperRenderer.setSolidColor(paint, WallpaperRenderer.blendColor(theme.getTextColor(), WallpaperRenderer.opaqueColor(this, 0.06, 0.02, 0.01), 0.7));
                canvas.drawRect(bounds, paint);
                // Flicker stays between 0.87 and 0.97; a second, faster wave adds up to 0.03 more
                // to the glow scale.
                float flicker = (float) Math.sin(t * 1.7f) * 0.05f + 0.92f;
                float glowScale = (float) Math.sin(t * 2.9f + 1) * 0.03f + flicker;
                int emberColor = WallpaperRenderer.opaqueColor(this, 1.0, 0.45, 0.12);
                float centerX = width * 0.5f;
                // A large ember glow centered on the ground line and a smaller brighter one just
                // above it.
                WallpaperRenderer.drawGlow(paint, canvas, centerX, 0.0f, size * 0.6f * glowScale, emberColor, 0.32);
                WallpaperRenderer.drawGlow(paint, canvas, centerX, height * 0.06f, 0.22f * size * glowScale, WallpaperRenderer.opaqueColor(this, 1.0, 0.75, 0.3), 0.4);
                for (int i = 0; i < 7; ++i) {
                    float flame = i;
                    // Seven flames spaced 5% of the width apart, from 35% to 65%.
                    float flameX = (flame * 0.05f + 0.35f) * width;
                    // Each flame's ceiling is fixed at 0.26 to 0.42 of the height, from its index
                    // alone.
                    float maxHeight = (Math.abs((float) Math.sin(1.7f * flame + 0.6f)) * 0.16f + 0.26f) * height;
                    // Live height moves between 0.76 and 1.00 of that ceiling, at a speed that
                    // grows with the index.
                    float flameHeight = ((float) Math.sin((flame * 0.2f + 1.3f) * t + flame) * 0.12f + 0.88f) * maxHeight;
                    float halfWidth = size * 0.065f;
                    // The tip sways up to half the half-width; the control points move by half the
                    // sway, so the base stays put.
                    float sway = halfWidth * 0.5f * (float) Math.sin((flame * 0.15f + 1.1f) * t + flame);
                    Path path = new Path();
                    path.moveTo(flameX - halfWidth, 0.0f);
                    float controlOffset = 0.9f * halfWidth;
                    float halfSway = sway * 0.5f;
                    float controlY = flameHeight * 0.55f;
                    // Two quadratic curves run from the left base up to the tip and down to the
                    // right base, giving a teardrop.
                    path.quadTo(flameX - controlOffset + halfSway, controlY, sway + flameX, flameHeight);
                    path.quadTo(controlOffset + flameX + halfSway, controlY, flameX + halfWidth, 0.0f);
                    path.close();
                    canvas.save();
                    canvas.clipPath(path);
                    // Inside the flame the color runs from pale yellow near the ground to orange
                    // at 45% and clear at the tip; the fill rect is at least 1 px tall.
                    WallpaperRenderer.drawGradientRect(paint, canvas, 0.0f, 0.0f, 0.0f, flameHeight, new int[]{WallpaperRenderer.rgbColor(1.0, 0.92, 0.6, 0.95), WallpaperRenderer.rgbColor(1.0, 0.6, 0.15, 0.8), WallpaperRenderer.rgbColor(0.85, 0.22, 0.05, 0.0)}, new float[]{0.0f, 0.45f, 1.0f}, new RectF(0.0f, 0.0f, width, Math.max(1.0f, flameHeight)));
                    canvas.restore();
                }
                // Each spark takes five rolls in a fixed order (x, speed, offset, green, size),
                // keeping the same sparks every frame.
                SeededRandom random = new SeededRandom(41L);
                for (int i = 0; i < 60; ++i) {
                    // Sparks start in the middle 40% of the width and climb 40 to 110 units per
                    // time unit.
                    double baseX = (random.nextDouble() * 0.4 + 0.3) * width;
                    double speed = random.nextDouble() * 70 + 40;
                    double scaleD = scale;
                    double riseHeight = height * 0.75;
                    double offset = random.nextDouble() * riseHeight;
                    double timeD = t;
                    // Height wraps within 75% of the canvas, so each spark climbs from the ground
                    // and then starts again.
                    double y = (speed * scaleD * timeD + offset) % riseHeight;
                    double x = Math.sin(y / (50 * scale) + timeD * 1.2) * (22 * scale) + baseX;
                    // Alpha falls from 0.9 at the ground to 0 at the top of the climb; green
                    // varies from 0.70 to 0.95 for yellow-orange tints.
                    WallpaperRenderer.setSolidColor(paint, ColorUtil.withAlpha((1 - y / riseHeight) * 0.9, WallpaperRenderer.opaqueColor(INSTANCE, 1.0, random.nextDouble() * 0.25 + 0.7, 0.3)));
                    double sparkSize = (random.nextDouble() * 2.5 + 2) * scaleD;
                    // Spark oval has its corner, not its center, at (x, y).
                    canvas.drawOval(new RectF((float) x, (float) y, (float) (x + sparkSize), (float) (y + sparkSize)), paint);
                }
                return;
            }
            case 3095218: {
                if (!id.equals("dust")) break;
                // Dust: strongly slanted background gradient.
                WallpaperRenderer.drawVerticalGradient(height, width, paint, canvas, theme.getTextColor(), theme.getBgColor(), 0.7f);
                // All beams swing together by up to 0.03 radians.
                float beamSway = (float) Math.sin(t * 0.15f) * 0.03f;
                for (int i = 0; i < 4; ++i) {
                    int[] colors = new int[3];
                    float beam = i;
                    // Half-width is 3% to 9% of size, fixed per beam.
                    float halfWidth = ((float) Math.sin(2.3f * beam) * 0.03f + 0.06f) * size;
                    canvas.save();
                    // Beam origins sit at 5%, 17%, 29% and 41% of the width, just past the top
                    // edge at 1.05 of the height.
                    canvas.translate((0.12f * beam + 0.05f) * width, 1.05f * height);
                    // Tilt is about -0.62 radians plus 0.07 per beam, converted because
                    // Canvas.rotate takes degrees.
                    canvas.rotate((float) Math.toDegrees(beam * 0.07f + (beamSway + -0.62f)));
                    // In rotated space the beam reaches 1.6 sizes from the origin toward negative
                    // y, long enough to cross the canvas.
                    RectF beamRect = new RectF(-halfWidth, -(size * 1.6f), halfWidth, 0.0f);
                    canvas.clipRect(beamRect);
                    colors[0] = ColorUtil.withAlpha(0.0, theme.getAccent());
                    int accent = theme.getAccent();
                    colors[1] = ColorUtil.withAlpha(Math.sin(t * 0.4 + beam) * 0.06 + 0.26, accent);
                    colors[2] = ColorUtil.withAlpha(0.0, theme.getAccent());
                    // A horizontal gradient across the beam, clear at both edges and peaking at
                    // 0.20 to 0.32 alpha in the middle.
                    WallpaperRenderer.drawGradientRect(paint, canvas, -halfWidth, 0.0f, halfWidth, 0.0f, colors, new float[]{0.0f, 0.5f, 1.0f}, beamRect);
                    canvas.restore();
                }
                float hazeHeight = height * 0.6f;
                // Haze from textColor at 0.55 alpha along y = 0 fading out by 60% of the height.
                WallpaperRenderer.drawGradientRect(paint, canvas, 0.0f, 0.0f, 0.0f, hazeHeight, new int[]{ColorUtil.withAlpha(0.55, theme.getTextColor()), ColorUtil.withAlpha(0.0, theme.getTextColor())}, null, new RectF(0.0f, 0.0f, width, hazeHeight));
                SeededRandom random = new SeededRandom(113L);
                // 140 motes, each taking four rolls, drift 30 units on a slow loop and pulse
                // between 0.25 and 0.70 alpha.
                for (int i = 0; i < 140; ++i) {
                    double baseX = random.nextDouble() * width;
                    double baseY = random.nextDouble() * height;
                    double phase = random.nextDouble() * 6.28;
                    double moteSize = (random.nextDouble() * 2.5 + 1.2) * scale;
                    double drift = 30 * scale;
                    double timeD = t;
                    float x = (float) (Math.sin(timeD * 0.15 + phase) * drift + baseX);
                    float y = (float) (Math.cos(timeD * 0.12 + phase) * drift + baseY);
                    int accent = theme.getAccent();
                    WallpaperRenderer.setSolidColor(paint, ColorUtil.withAlpha((Math.sin(timeD + phase) * 0.5 + 0.5) * 0.45 + 0.25, accent));
                    float moteSizeF = (float) moteSize;
                    canvas.drawOval(new RectF(x, y, x + moteSizeF, moteSizeF + y), paint);
                }
                return;
            }
            case 3492756: {
                if (!id.equals("rain")) break;
                // Rain: dim sky gradient and a faint wide glow in lineColor.
                WallpaperRenderer.drawSkyGradient(height, theme, width, paint, canvas, 0.15);
                WallpaperRenderer.drawGlow(paint, canvas, width * 0.3f, height * 0.9f, size * 0.6f, theme.getLineColor(), 0.08);
                SeededRandom random = new SeededRandom(11L);
                // Drops use their own stroke paint, leaving the shared fill paint unchanged for
                // the mist below.
                Paint dropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                dropPaint.setStyle(Paint.Style.STROKE);
                dropPaint.setStrokeCap(Paint.Cap.ROUND);
                for (int layer = 0; layer < 2; ++layer) {
                    // 140 far drops and 70 near ones; near drops are faster, longer, thicker and
                    // brighter.
                    int count = layer == 0 ? 140 : 70;
                    for (int i = 0; i < count; ++i) {
                        double xRoll = random.nextDouble();
                        double heightD = height;
                        // x spans the width plus 20% of the height, covering the leftward slant of
                        // up to 12% of the height applied below.
                        double x = (heightD * 0.2 + width) * xRoll;
                        // Speed factor is 0.7 to 1.2 for far drops and 0.98 to 1.68 for near ones.
                        double speed = (random.nextDouble() * 0.5 + 0.7) * (layer == 0 ? 1.0 : 1.4);
                        double lengthBase;
                        if (layer == 0) {
                            // Far drops are 18 to 40 units long, near drops 34 to 64.
                            lengthBase = random.nextDouble() * 22 + 18;
                        } else {
                            lengthBase = 34 + random.nextDouble() * 30;
                        }
                        double scaleD = scale;
                        double length = lengthBase * scaleD;
                        // Falls 900 units times speed per time unit and wraps over height plus two
                        // lengths, so y runs from height + length down to -length and each drop
                        // enters and leaves off screen.
                        double y = heightD - (900 * t * speed * scaleD + random.nextDouble() * heightD) % (2 * length + heightD) + length;
                        int dropColor = WallpaperRenderer.opaqueColor(INSTANCE, 0.85, 0.9, 1.0);
                        double baseAlpha = layer == 0 ? 0.18 : 0.32;
                        // Alpha is 0.18 to 0.30 for far drops and 0.32 to 0.44 for near ones.
                        dropPaint.setColor(ColorUtil.withAlpha(random.nextDouble() * 0.12 + baseAlpha, dropColor));
                        dropPaint.setStrokeWidth((layer == 0 ? 1.2f : 2.0f) * scale);
                        // A drop drifts left by 12% of the distance it has fallen, and each streak
                        // leans by the same 12%.
                        double slantedX = x - (heightD - y) * 0.12;
                        canvas.drawLine((float) slantedX, (float) y, (float) (slantedX - length * 0.12), (float) (y - length), dropPaint);
                    }
                }
                float mistHeight = height * 0.3f;
                // Pale blue mist at 0.18 alpha along y = 0 fading out by 30% of the height.
                WallpaperRenderer.drawGradientRect(paint, canvas, 0.0f, 0.0f, 0.0f, mistHeight, new int[]{ColorUtil.withAlpha(0.18, WallpaperRenderer.opaqueColor(this, 0.8, 0.85, 0.95)), ColorUtil.withAlpha(0.0, WallpaperRenderer.opaqueColor(this, 0.8, 0.85, 0.95))}, null, new RectF(0.0f, 0.0f, width, mistHeight));
                return;
            }
            case 3535235: {
                if (!id.equals("snow")) break;
                // Snow: sky gradient then three layers drawn far to near.
                WallpaperRenderer.drawSkyGradient(height, theme, width, paint, canvas, 0.3);
                SeededRandom random = new SeededRandom(71L);
                for (int layer = 0; layer < 3; ++layer) {
                    float layerF = layer;
                    // 90, 70 and 50 flakes; nearer layers have fewer, larger flakes.
                    int count = 90 - layer * 20;
                    for (int i = 0; i < count; ++i) {
                        double baseX = random.nextDouble() * width;
                        double speedRoll = random.nextDouble();
                        double layerD = layerF;
                        double scaleD = scale;
                        // Diameter is 2 to 4 units plus 2.5 per layer, times scale, so the front
                        // layer is 7 to 9.
                        double flakeSize = (layerD * 2.5 + (random.nextDouble() * 2.0 + 2.0)) * scaleD;
                        double heightD = height;
                        double offsetRoll = random.nextDouble();
                        double travel = 4 * flakeSize + heightD;
                        double timeD = t;
                        // Falls at 18 to 40 units per time unit, faster by 60% per layer, from
                        // height + size downward; wrapping over height plus four sizes takes it
                        // past y = 0 before it reappears.
                        double y = heightD + flakeSize - ((layerD * 0.6 + 1) * (speedRoll * 22 + 18) * scaleD * timeD + offsetRoll * travel) % travel;
                        // Sideways sway of 18, 28 or 38 units, phased by the flake's base x.
                        double x = Math.sin(0.013 * baseX + (layerD * 0.2 + 0.5) * timeD) * ((10 * layerF + 18) * scale) + baseX;
                        // Alpha rises with the layer, from 0.5 to 0.7 for the back.
                        double alpha = random.nextDouble() * 0.2 + (layerD * 0.18 + 0.5);
                        if (layer == 2) {
                            // Only front-layer flakes get a soft glow; -1 is opaque white as an
                            // ARGB int.
                            WallpaperRenderer.drawGlow(paint, canvas, (float) x, (float) y, (float) (2.2 * flakeSize), -1, alpha * 0.35);
                        }
                        WallpaperRenderer.setSolidColor(paint, ColorUtil.withAlpha(alpha, Color.WHITE));
                        double radius = flakeSize / 2.0;
                        canvas.drawOval(new RectF((float) (x - radius), (float) (y - radius), (float) (x + radius), (float) (y + radius)), paint);
                    }
                }
                return;
            }
            case 93917921: {
                if (!id.equals("bokeh")) break;
                // Bokeh: gentle slanted background gradient then 34 soft discs.
                WallpaperRenderer.drawVerticalGradient(height, width, paint, canvas, theme.getTextColor(), theme.getBgColor(), 0.9f);
                SeededRandom random = new SeededRandom(23L);
                for (int i = 0; i < 34; ++i) {
                    double baseX = random.nextDouble() * width;
                    double yRoll = random.nextDouble();
                    double heightD = height;
                    double baseY = yRoll * heightD;
                    double radiusRoll = random.nextDouble();
                    double scaleD = scale;
                    // Radius is 30 to 140 units times scale.
                    double radius = (radiusRoll * 110 + 30.0) * scaleD;
                    double speedRoll = random.nextDouble();
                    double timeD = t;
                    // Arguments are evaluated left to right, so the color coin flip takes its roll
                    // before the alpha roll (0.20 to 0.35); discs rise 6 to 22 units per time
                    // unit, wrapping over height plus two radii from -radius, while swaying 30 px
                    // regardless of scale.
                    WallpaperRenderer.drawGlow(paint, canvas, (float) (Math.sin(timeD * 0.3 + baseY) * 30.0 + baseX), (float) (((speedRoll * 16 + 6) * timeD * scaleD + baseY) % (2 * radius + heightD) - radius), (float) radius, random.nextDouble() > 0.5 ? theme.getLineColor() : theme.getAccent(), random.nextDouble() * 0.15 + 0.2);
                }
                return;
            }
            case 94852023: {
                if (!id.equals("cover")) break;
                WallpaperRenderer.drawVerticalGradient(height, width, paint, canvas, theme.getTextColor(), theme.getBgColor(), 0.9f);
                // With no cover only the background gradient is drawn.
                if (cover != null) {
                    // Zoom breathes between 1.10 and 1.20.
                    float zoom = (float) Math.sin(t * 0.05f) * 0.05f + 1.15f;
                    // The larger fit ratio makes the artwork cover the whole canvas. Example: a
                    // 1000 x 1000 cover on 1080 x 2400 gives max(1.08, 2.4) = 2.4, times 1.15 =
                    // 2.76, a 2760 px square.
                    float coverScale = Math.max(width / cover.getWidth(), height / cover.getHeight()) * zoom;
                    // Centered on the canvas, so the overflow splits evenly on both sides.
                    RectF backdrop = new RectF((width - cover.getWidth() * coverScale) / 2, (height - cover.getHeight() * coverScale) / 2, (cover.getWidth() * coverScale + width) / 2, (cover.getHeight() * coverScale + height) / 2);
                    Paint backdropPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    // 89.25 rounds to 89 of 255, about 35% opacity for the blurred-looking
                    // backdrop.
                    backdropPaint.setAlpha(MathKt.roundToInt(89.25));
                    WallpaperRenderer.drawFlippedBitmap(canvas, cover, backdrop, backdropPaint);
                    // A 35% black layer dims the backdrop so the sharp artwork stands out.
                    WallpaperRenderer.setSolidColor(paint, ColorUtil.withAlpha(0.35, Color.BLACK));
                    canvas.drawRect(bounds, paint);
                    // The artwork square is 42% of the shorter side, horizontally centered; its
                    // top edge is at 52% of the height in portrait and 40% otherwise.
                    float artSize = Math.min(width, height) * 0.42f;
                    float artTop = height * (height > width ? 0.52f : 0.4f);
                    RectF art = new RectF((width - artSize) / 2, artTop, (width + artSize) / 2, artTop + artSize);
                    float shadowOffset = 0.03f * artSize;
                    // The shadow is the same rect shifted by 3% of the art size toward smaller y,
                    // softened by a blur of 8% of the art size.
                    RectF shadow = new RectF(art.left, art.top - shadowOffset, art.right, art.bottom - shadowOffset);
                    float corner = 0.04f * artSize;
                    Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    shadowPaint.setColor(ColorUtil.withAlpha(0.5, Color.BLACK));
                    shadowPaint.setMaskFilter(new BlurMaskFilter(artSize * 0.08f, BlurMaskFilter.Blur.NORMAL));
                    canvas.drawRoundRect(shadow, corner, corner, shadowPaint);
                    canvas.save();
                    Path path = new Path();
                    path.addRoundRect(art, corner, corner, Path.Direction.CW);
                    // Clip to rounded corners, 4% of the art size, before drawing the artwork.
                    canvas.clipPath(path);
                    WallpaperRenderer.drawFlippedBitmap(canvas, cover, art, new Paint(Paint.FILTER_BITMAP_FLAG));
                    canvas.restore();
                }
                return;
            }
            case 106434956: {
                if (!id.equals("paper")) break;
                // Paper: cream fill and a broad warm glow drifting between 30% and 70% of the
                // width.
                WallpaperRenderer.setSolidColor(paint, WallpaperRenderer.opaqueColor(this, 0.97, 0.94, 0.87));
                canvas.drawRect(bounds, paint);
                WallpaperRenderer.drawGlow(paint, canvas, ((float) Math.sin(t * 0.07f) * 0.2f + 0.5f) * width, height * 0.6f, size * 0.7f, WallpaperRenderer.opaqueColor(this, 1.0, 0.99, 0.94), 0.6);
                SeededRandom random = new SeededRandom(31L);
                // 900 grain specks, each taking three rolls (alpha, x, y), at 0.03 to 0.08 alpha.
                for (int i = 0; i < 900; ++i) {
                    int grainColor = WallpaperRenderer.opaqueColor(INSTANCE, 0.45, 0.35, 0.25);
                    WallpaperRenderer.setSolidColor(paint, ColorUtil.withAlpha(random.nextDouble() * 0.05 + 0.03, grainColor));
                    float x = (float) (random.nextDouble() * width);
                    float y = (float) (random.nextDouble() * height);
                    float grainSize = 1.5f * scale;
                    canvas.drawRect(x, y, x + grainSize, y + grainSize, paint);
                }
                // Vignette: clear inside 55% of a radius of 0.75 sizes from the center, darkening
                // to 0.16 alpha brown at the radius and beyond.
                paint.setShader(new RadialGradient(width / 2, height / 2, size * 0.75f, new int[]{ColorUtil.withAlpha(0.0, WallpaperRenderer.opaqueColor(this, 0.4, 0.3, 0.2)), ColorUtil.withAlpha(0.16, WallpaperRenderer.opaqueColor(this, 0.4, 0.3, 0.2))}, new float[]{0.55f, 1.0f}, Shader.TileMode.CLAMP));
                canvas.drawRect(bounds, paint);
                // Clearing the shader keeps the vignette off anything the shared paint draws
                // afterward.
                paint.setShader(null);
                Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(3 * scale);
                borderPaint.setColor(ColorUtil.withAlpha(0.55, theme.getBgColor()));
                // Border inset by 3.5% of each side, stroked in bgColor.
                canvas.drawRect(width * 0.035f, height * 0.035f, 0.965f * width, 0.965f * height, borderPaint);
                return;
            }
            case 107027353: {
                if (!id.equals("pulse")) break;
                WallpaperRenderer.drawVerticalGradient(height, width, paint, canvas, theme.getTextColor(), theme.getBgColor(), 0.9f);
                // Pulse: 48 equal slots across the width, each bar 55% of its slot and centered in
                // it.
                float barCount = 48;
                float slotWidth = width / barCount;
                float barWidth = 0.55f * slotWidth;
                for (int i = 0; i < 48; ++i) {
                    float u = i / barCount;
                    // Level is a travelling sine in 0 to 1, times 30% of amplitude, so silence
                    // leaves only the base height.
                    float level = ((float) Math.sin(6 * t + 9 * u) * 0.5f + 0.5f) * (amplitude * 0.3f);
                    // Middle bars get the full level and the edges 30% of it, plus a 4% base.
                    // Example: amplitude 1 at the center peaks at 0.34 of the height.
                    float barHeight = ((1 - Math.abs(u - 0.5f) * 1.4f) * level + 0.04f) * height;
                    WallpaperRenderer.setSolidColor(paint, ColorUtil.withAlpha(0.75, i % 2 == 0 ? theme.getAccent() : theme.getLineColor()));
                    float left = (slotWidth - barWidth) / 2 + width * u;
                    // Bars are centered on the half-height line; the bottom is clamped to at least
                    // 4 px below the top, and corners of half the bar width round the ends.
                    float top = height * 0.5f - barHeight / 2;
                    RectF bar = new RectF(left, top, left + barWidth, Math.max(4.0f, barHeight) + top);
                    float corner = barWidth / 2;
                    canvas.drawRoundRect(bar, corner, corner, paint);
                }
                return;
            }
            case 112905370: {
                if (!id.equals("waves")) break;
                // Waves: slightly slanted background gradient.
                WallpaperRenderer.drawVerticalGradient(height, width, paint, canvas, theme.getTextColor(), theme.getBgColor(), 0.2f);
                for (int i = 0; i < 5; ++i) {
                    float wave = i;
                    // Five bands with baselines from 0.18 to 0.70 of the height and amplitudes
                    // growing 30% per band from 3.5% of the height.
                    float baseY = (0.13f * wave + 0.18f) * height;
                    float waveAmplitude = (wave * 0.3f + 1) * (height * 0.035f);
                    Path path = new Path();
                    // Each band is filled from y = 0 up to its wavy edge; later, higher bands are
                    // drawn over earlier ones.
                    path.moveTo(0.0f, 0.0f);
                    for (float x = 0.0f; x <= width + 8; x += 8) {
                        path.lineTo(x, (float) Math.sin((wave * 0.15f + 0.5f) * t + (wave * 0.2f + 1.2f) * (x / width * 6.28f) + wave) * waveAmplitude + baseY);
                    }
                    path.lineTo(width, 0.0f);
                    path.close();
                    // Translucent fills from 0.10 to 0.26 alpha, alternating lineColor and
                    // bgColor, so overlaps layer visibly.
                    WallpaperRenderer.setSolidColor(paint, ColorUtil.withAlpha(wave * 0.04 + 0.1, i % 2 == 0 ? theme.getLineColor() : theme.getBgColor()));
                    canvas.drawPath(path, paint);
                }
                return;
            }
            case 1392051265: {
                if (!id.equals("geometric")) break;
                WallpaperRenderer.drawVerticalGradient(height, width, paint, canvas, theme.getTextColor(), theme.getBgColor(), 0.5f);
                // Six cells across the longer side; the pattern turns 0.05 radians per time unit.
                float cell = size / 6;
                float angle = t * 0.05f;
                Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                outlinePaint.setStyle(Paint.Style.STROKE);
                outlinePaint.setStrokeWidth(2 * scale);
                outlinePaint.setColor(ColorUtil.withAlpha(0.22, theme.getLineColor()));
                // Horizontal drift of 8 units per time unit wraps at one cell, so shifting the
                // grid never opens a gap.
                float offset = t * 8 * scale % cell;
                float start = -cell;
                // Starting one cell before the canvas and running one cell past it keeps the edges
                // covered while offsets stay within a cell.
                for (float y = start; y < height + cell; y += cell) {
                    for (float x = start; x < width + cell; x += cell) {
                        float centerX = x + offset;
                        // The vertical drift, at half the speed, wraps at one cell as well.
                        float centerY = t * 4 * scale % cell + y;
                        // Two squares rotated 45 degrees apart form a star
                        float[] angles = {angle, 0.7853982f + angle};
                        for (int i = 0; i < 2; ++i) {
                            float rotation = angles[i];
                            canvas.save();
                            canvas.translate(centerX, centerY);
                            canvas.rotate((float) Math.toDegrees(rotation));
                            // start is -cell, so each square is 0.6 cells wide and centered on the
                            // translated origin.
                            float low = start * 0.3f;
                            float high = cell * 0.3f;
                            canvas.drawRect(low, low, high, high, outlinePaint);
                            canvas.restore();
                        }
                    }
                }
                // A central glow over the grid softens the middle.
                WallpaperRenderer.drawGlow(paint, canvas, width / 2, height / 2, size * 0.6f, theme.getLineColor(), 0.18);
                return;
            }
            default: {
                break;
            }
        }
        // Default, including "minimal": bgColor to textColor, with a slant that swings between 0.4
        // and 0.8.
        WallpaperRenderer.drawVerticalGradient(height, width, paint, canvas, theme.getBgColor(), theme.getTextColor(), (float) Math.sin(t * 0.05f) * 0.2f + 0.6f);
    }

    /**
     * Interpolates each channel linearly and drops alpha, since Color.rgb yields an opaque color.
     * Example: (200, 100, 0) toward black at 0.6 gives (80, 40, 0).
     */
    public static int blendColor(int from, int to, double fraction) {
        double red = Color.red(from);
        int blendedRed = MathKt.roundToInt((Color.red(to) - Color.red(from)) * fraction + red);
        double green = Color.green(from);
        int blendedGreen = MathKt.roundToInt((Color.green(to) - Color.green(from)) * fraction + green);
        double blue = Color.blue(from);
        return Color.rgb(blendedRed, blendedGreen, MathKt.roundToInt((Color.blue(to) - Color.blue(from)) * fraction + blue));
    }

    // Draws the bitmap into the rect, flipped vertically
    public static void drawFlippedBitmap(Canvas canvas, Bitmap bitmap, RectF rect, Paint paint) {
        // Translating to the bottom-left corner and scaling y by -1 maps the target rect onto the
        // given rect with the bitmap's first row at rect.bottom; restore undoes the transform.
        canvas.save();
        canvas.translate(rect.left, rect.bottom);
        canvas.scale(1.0f, -1.0f);
        RectF target = new RectF(0.0f, 0.0f, rect.width(), rect.height());
        // A null source rect draws the whole bitmap, stretched to the target.
        canvas.drawBitmap(bitmap, null, target, paint);
        canvas.restore();
    }

    /**
     * Radial fade from color at the given alpha in the center to clear at the radius, then clears
     * the shader.
     */
    public static final void drawGlow(Paint paint, Canvas canvas, float centerX, float centerY, float radius, int color, double alpha) {
        // A radial gradient needs a positive radius, so zero or negative sizes draw nothing.
        if (radius <= 0.0f) {
            return;
        }
        int[] colors = new int[]{ColorUtil.withAlpha(alpha, color), ColorUtil.withAlpha(0.0, color)};
        paint.setShader(new RadialGradient(centerX, centerY, radius, colors, null, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setShader(null);
    }

    /**
     * Fills rect with a linear gradient between two points; null positions spread the colors
     * evenly, and CLAMP extends the end colors past the points, which fills rects larger than the
     * gradient span.
     */
    public static final void drawGradientRect(Paint paint, Canvas canvas, float x0, float y0, float x1, float y1, int[] colors, float[] positions, RectF rect) {
        paint.setShader(new LinearGradient(x0, y0, x1, y1, colors, positions, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);
        // Clearing the shader keeps later solid-color draws with this paint unshaded.
        paint.setShader(null);
    }

    /**
     * Runs from y = height to y = 0: accent 60% toward black, accent itself at 55% (y = 0.45
     * height), then accent blended toward bgColor by horizonBlend.
     */
    public static final void drawSkyGradient(float height, Theme theme, float width, Paint paint, Canvas canvas, double horizonBlend) {
        int[] colors = new int[3];
        int accent = theme.accent;
        colors[0] = WallpaperRenderer.blendColor(accent, Color.BLACK, 0.6);
        colors[1] = accent;
        colors[2] = WallpaperRenderer.blendColor(accent, theme.bgColor, horizonBlend);
        WallpaperRenderer.drawGradientRect(paint, canvas, 0.0f, height, 0.0f, 0.0f, colors, new float[]{0.0f, 0.55f, 1.0f}, new RectF(0.0f, 0.0f, width, height));
    }

    /**
     * Each star takes six rolls in a fixed order, so a given seed yields the same stars every
     * frame; y is kept between minHeight and 1 of the height.
     */
    public static final void drawStars(float width, float height, float scale, float time, Canvas canvas, Paint paint, int count, long seed, float minHeight) {
        SeededRandom random = new SeededRandom(seed);
        for (int i = 0; i < count; ++i) {
            double x = random.nextDouble() * width;
            double y = (random.nextDouble() * (1 - minHeight) + minHeight) * height;
            double sizeRoll = random.nextDouble();
            // Size factor is 0.8 to 4.0; multiplying two rolls makes small stars most common.
            double sizeFactor = random.nextDouble() * sizeRoll * 3.2 + 0.8;
            double scaleD = scale;
            double radius = sizeFactor * scaleD;
            double phase = random.nextDouble() * 6.28;
            // Twinkle runs from 0.35 to 1.00 at a speed of 0.3 to 1.5 per star, taking the sixth
            // roll.
            double twinkle = (Math.sin(time * (random.nextDouble() * 1.2 + 0.3) + phase) * 0.5 + 0.5) * 0.65 + 0.35;
            WallpaperRenderer.setSolidColor(paint, ColorUtil.withAlpha(twinkle * 0.95, WallpaperRenderer.rgbColor(1.0, 0.98, 0.92, 1.0)));
            canvas.drawOval(new RectF((float) (x - radius), (float) (y - radius), (float) (x + radius), (float) (y + radius)), paint);
            // Only stars with radius over 2.4 units get a halo, five radii wide.
            if (radius > scaleD * 2.4) {
                WallpaperRenderer.drawGlow(paint, canvas, (float) x, (float) y, (float) (radius * 5), WallpaperRenderer.rgbColor(1.0, 0.95, 0.85, 1.0), twinkle * 0.18);
            }
        }
    }

    /**
     * Gradient from startColor at the bottom-left (0, height) to endColor at (width * slant, 0);
     * slant 0 is purely vertical and larger values tilt it.
     */
    public static final void drawVerticalGradient(float height, float width, Paint paint, Canvas canvas, int startColor, int endColor, float slant) {
        WallpaperRenderer.drawGradientRect(paint, canvas, 0.0f, height, width * slant, 0.0f, new int[]{startColor, endColor}, null, new RectF(0.0f, 0.0f, width, height));
    }

    /**
     * The shader goes first because a paint with a shader ignores its color.
     */
    public static final void setSolidColor(Paint paint, int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    /**
     * Clamps each channel to 0–1 and rounds it to 0–255. Example: 0.93 gives 237.15, stored as
     * 237.
     */
    public static int rgbColor(double red, double green, double blue, double alpha) {
        double clampedAlpha = RangesKt.coerceIn(alpha, 0.0, 1.0);
        int max = 255;
        int alphaValue = MathKt.roundToInt(clampedAlpha * (double) max);
        int redValue = MathKt.roundToInt(RangesKt.coerceIn(red, 0.0, 1.0) * (double) max);
        int greenValue = MathKt.roundToInt(RangesKt.coerceIn(green, 0.0, 1.0) * (double) max);
        int blueValue = MathKt.roundToInt(RangesKt.coerceIn(blue, 0.0, 1.0) * (double) max);
        return Color.argb(alphaValue, redValue, greenValue, blueValue);
    }

    /**
     * Same as rgbColor at full alpha.
     */
    public static int opaqueColor(WallpaperRenderer renderer, double red, double green, double blue) {
        return WallpaperRenderer.rgbColor(red, green, blue, 1.0);
    }
}
