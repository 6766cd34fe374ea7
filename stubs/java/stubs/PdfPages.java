/*
 * Shadows PdfRenderer so that a test opens one page at a time and closes it before opening another
 * or closing the document. Both classes share the loaded PDDocument and its PDFRenderer through
 * the owner field. Any call after close throws IllegalStateException, and draw checks the bitmap,
 * clip, matrix and graphics mode before it touches a pixel.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.rendering.RenderDestination;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the platform's PDF page renderer (android.graphics.pdf.PdfRenderer and
 * PdfRenderer.Page, PDFium on a device), which Robolectric cannot run: its native PDF library is
 * not in android-all. This one reads the ParcelFileDescriptor's file with pdfbox-android, gives
 * the page count and each page's size in points (the crop box, turned by /Rotate), and renders a
 * page into the given ARGB_8888 bitmap with pdfbox-android's own renderer (PDFRenderer drawing on
 * an android.graphics.Canvas over that bitmap), honouring the clip and transform as the platform
 * does (no transform: the page is stretched over the clip, or the whole bitmap). Drawing needs
 * Robolectric's real graphics, @GraphicsMode(NATIVE): under the legacy graphics a Canvas keeps no
 * pixels, so render throws there instead of leaving the bitmap silently untouched. Registered for
 * every Robolectric run in src/test/resources/robolectric.properties (both classes).
 */
@Implements(PdfRenderer.class)
public class PdfPages {
    @RealObject private PdfRenderer real;

    private ParcelFileDescriptor input;
    private PDDocument document;
    private PDFRenderer renderer;
    private PdfRenderer.Page openPage;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        open(input, null);
    }

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input, LoadParams params) throws IOException {
        open(input, params == null ? null : params.getPassword());
    }

    private void open(ParcelFileDescriptor input, String password) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        this.input = input;
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        // Read the whole file from its start, as the platform does (it seeks, not streams).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        for (long position = 0; ; ) {
            buffer.clear();
            int n = channel.read(buffer, position);
            if (n < 0) break;
            bytes.write(buffer.array(), 0, n);
            position += n;
        }
        try {
            document = PDDocument.load(bytes.toByteArray(), password == null ? "" : password);
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password");
        } catch (IOException e) {
            throw new IOException("file not in PDF format or corrupted", e);
        }
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (openPage != null) throw new IllegalStateException("Current page not closed");
        closed = true;
        try {
            document.close();
        } catch (IOException e) {
            // nothing left to release
        }
        try {
            input.close();
        } catch (IOException e) {
            // the descriptor is the caller's no longer
        }
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected boolean shouldScaleForPrinting() {
        throwIfClosed();
        // Always true here, whereas the platform reports the document's own print-scaling
        // preference.
        return true;
    }

    @Implementation
    protected int getDocumentLinearizationType() {
        throwIfClosed();
        // Always non-linearized here, whereas the platform reports whether the file is linearized.
        return PdfRenderer.DOCUMENT_LINEARIZED_TYPE_NON_LINEARIZED;
    }

    @Implementation
    protected int getPdfFormType() {
        throwIfClosed();
        // Only AcroForm or none here; the XFA form types that the platform can return are never
        // reported.
        return document.getDocumentCatalog().getAcroForm() != null
                ? PdfRenderer.PDF_FORM_TYPE_ACRO_FORM : PdfRenderer.PDF_FORM_TYPE_NONE;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (openPage != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        openPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        return openPage;
    }

    private void throwIfClosed() {
        if (closed) throw new IllegalStateException("Already closed");
    }

    /** Stands in for PdfRenderer.Page: one open page of the document above. */
    @Implements(PdfRenderer.Page.class)
    public static class Page {
        @RealObject private PdfRenderer.Page real;

        private PdfPages owner;
        private int index;
        private int width;
        private int height;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer outer, int index) {
            this.owner = Shadow.extract(outer);
            this.index = index;
            PDPage page = owner.document.getPage(index);
            PDRectangle box = page.getCropBox();
            boolean turned = ((page.getRotation() % 360) + 360) % 180 == 90;
            width = Math.round(turned ? box.getHeight() : box.getWidth());
            height = Math.round(turned ? box.getWidth() : box.getHeight());
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
                throw new IllegalArgumentException("Unsupported render mode");
            }
            draw(destination, destClip, transform, renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
                    ? RenderDestination.PRINT : RenderDestination.VIEW);
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, RenderParams params) {
            draw(destination, destClip, transform, params.getRenderMode() == RenderParams.RENDER_MODE_FOR_PRINT
                    ? RenderDestination.PRINT : RenderDestination.VIEW);
        }

        private void draw(Bitmap destination, Rect destClip, Matrix transform, RenderDestination mode) {
            throwIfClosed();
            if (destination.getConfig() != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported pixel format");
            if (destClip != null && (destClip.left < 0 || destClip.top < 0
                    || destClip.right > destination.getWidth() || destClip.bottom > destination.getHeight())) {
                throw new IllegalArgumentException("destBounds not in destination");
            }
            if (transform != null && !transform.isAffine()) throw new IllegalArgumentException("transform not affine");
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
                throw new UnsupportedOperationException("the PdfRenderer stand-in draws only under @GraphicsMode(NATIVE)");
            }
            int left = destClip != null ? destClip.left : 0;
            int top = destClip != null ? destClip.top : 0;
            int right = destClip != null ? destClip.right : destination.getWidth();
            int bottom = destClip != null ? destClip.bottom : destination.getHeight();
            if (transform == null) {
                transform = new Matrix();
                transform.postScale((float) (right - left) / width, (float) (bottom - top) / height);
                transform.postTranslate(left, top);
            }
            Canvas canvas = new Canvas(destination);
            canvas.clipRect(left, top, right, bottom);
            canvas.concat(transform);
            try {
                owner.renderer.renderPageToGraphics(index, new Paint(), canvas, 1f, 1f, mode);
            } catch (IOException e) {
                throw new IllegalStateException("page " + index + " cannot be drawn", e);
            }
        }

        @Implementation
        protected void close() {
            throwIfClosed();
            closed = true;
            owner.openPage = null;
        }

        private void throwIfClosed() {
            if (closed || owner.closed) throw new IllegalStateException("Already closed");
        }
    }
}
