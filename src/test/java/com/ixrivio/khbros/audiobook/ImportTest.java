/*
 * Tests document import by building fixture files and feeding them either through the app's bridge
 * or straight to DocumentExtractor.extractFile. Fixtures include UTF-8 text files, zip-based DOCX,
 * ODT and EPUB archives, PNGs of printed lines, hand-built PDF strings and a local HTTP server for
 * links. Bridge tests post an op on an AppHarness and wait for its reply by op id with await,
 * answering any file picker with the given files. Events are waited for with awaitEvent, which
 * rescans app.output. The PDF builders keep every character to one byte under ISO-8859-1, so the
 * string lengths they record work as byte offsets in the cross-reference table.
 */
package com.ixrivio.khbros.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import app.audio.BookStore;
import app.audio.DocumentExtractor;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job J05 (importPath, importDoc, importDocs, importLink), entry E1 (shared text and files) and the extractor they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class ImportTest {
    /**
     * A fresh folder for each test; every fixture is written under its root, which is why
     * unreadableFilesFailWithTheirOwnErrors can find its files again by bare name.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The WordprocessingML namespace bound to the w: prefix in both document.xml and styles.xml of
     * the docx fixture.
     */
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    /**
     * Writes text as UTF-8 under the temporary root, replacing any file of that name, so helpers
     * that reuse a name overwrite the earlier fixture.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Entries come as name/content pairs; an odd count makes entries[i + 1] throw once the last
     * name has no content.
     */
    private File zip(String name, String... entries) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * The document has three paragraphs: one styled Heading1, one split over two runs whose first
     * keeps its trailing space through xml:space="preserve", and one that is only bold. Title and
     * author come from the core properties part.
     */
    private File docx(String name) throws Exception {
        return zip(name,
                "word/document.xml", "<w:document xmlns:w=\"" + W + "\"><w:body>"
                        + "<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>Chapter One</w:t></w:r></w:p>"
                        + "<w:p><w:r><w:t xml:space=\"preserve\">It was a bright cold day, </w:t></w:r><w:r><w:t>and the clocks struck.</w:t></w:r></w:p>"
                        + "<w:p><w:r><w:rPr><w:b/></w:rPr><w:t>A Bold Line</w:t></w:r></w:p>"
                        + "</w:body></w:document>",
                "word/styles.xml", "<w:styles xmlns:w=\"" + W + "\"><w:style w:styleId=\"Heading1\"><w:name w:val=\"heading 1\"/></w:style></w:styles>",
                "docProps/core.xml", "<cp:coreProperties xmlns:cp=\"x\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                        + "<dc:title>Docx Novel</dc:title><dc:creator>Ann Writer</dc:creator></cp:coreProperties>");
    }

    /** A PNG of large printed lines, one string a line, blank strings leaving a gap. */
    private File png(String name, String... lines) throws Exception {
        // Each printed line takes 70 px and the image has 60 px of margin; for example four lines
        // give 900 by 340 px.
        BufferedImage image = new BufferedImage(900, 70 * lines.length + 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 40));
        // Baselines fall at 80 + 70i, so blank strings draw nothing but still push later lines
        // down: page1.png prints at y 80 and y 290, a 210 px gap.
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 40, 80 + 70 * i);
        g.dispose();
        File file = new File(tmp.getRoot(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Idles the app until op id has its reply, answering its picker with pick. */
    private static JSONObject await(AppHarness app, int id, List<File> pick) throws Exception {
        // Waits up to 30 s; a null answer means no reply came, and the test fails with the whole
        // output log to show what did arrive.
        if (app.awaitReply(id, 30000, pick) == null) fail("no reply to " + id + ": " + app.output);
        return new JSONObject(app.reply(id));
    }

    /** Idles the app until an event with this key and value has come. */
    private static JSONObject awaitEvent(AppHarness app, String key, String value) throws Exception {
        // Each pass rescans all of app.output from its start, so an event already logged before
        // the call also matches. A second call with the same key and value returns that first
        // match, not a newer one.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (String line : app.output) {
                if (!line.startsWith("event ")) continue;
                JSONObject event = new JSONObject(line.substring(6));
                if (value.equals(event.optString(key))) return event;
            }
            // Lets the app run for 100 ms between scans so that background jobs can post their
            // events.
            app.settle(100, new ArrayList<>());
        }
        fail("no event " + key + "=" + value + ": " + app.output);
        // Never reached, because fail throws; it only satisfies the compiler.
        return null;
    }

    private static String text(JSONObject doc, int chapter) throws Exception {
        return doc.getJSONArray("chapters").getJSONObject(chapter).getString("text");
    }

    /**
     * Imports a DOCX by path and checks its title, author, file name and chapter text.
     */
    @Test
    public void importPathReadsADocumentIntoTitleAuthorAndHeadings() throws Exception {
        AppHarness app = new AppHarness();
        app.post("ready", null);
        File file = docx("novel.docx");
        // post returns the op id that await matches the reply against; the list is empty because
        // importPath names its file and opens no picker.
        JSONObject reply = await(app, app.post("importPath", new JSONObject().put("path", file.getPath())), new ArrayList<>());
        assertTrue(reply.getBoolean("ok"));
        assertEquals("Docx Novel", reply.getString("title"));
        assertEquals("Ann Writer", reply.getString("author"));
        assertEquals("novel.docx", reply.getString("file"));
        // The Heading1 paragraph and the bold-only paragraph both come out as "# " lines. The two
        // runs join into one line, and paragraphs are separated by single newlines.
        assertEquals("# Chapter One\nIt was a bright cold day, and the clocks struck.\n# A Bold Line", text(reply, 0));
        // The importing event carries the file name and is matched as an exact logged line, so its
        // key order matters.
        assertTrue(app.output.contains("event {\"event\":\"importing\",\"name\":\"novel.docx\"}"));
    }

    /** The first chapter's text of an RTF file imported through importPath. */
    private String importRtf(AppHarness app, String rtf) throws Exception {
        // Every call writes the same garden.rtf, so one test can import several RTF bodies in
        // turn.
        File file = write("garden.rtf", rtf);
        JSONObject reply = await(app, app.post("importPath", new JSONObject().put("path", file.getPath())), new ArrayList<>());
        assertTrue(reply.getBoolean("ok"));
        return text(reply, 0);
    }

    /**
     * Three RTF bodies. In the first, each \par gives a trailing newline, and the \fs48 in the
     * middle of a line keeps that line plain text. In the second, a backslash-newline breaks the
     * paragraph, two in a row leave a blank line, and there is no trailing newline because no
     * break closes the text. In the third, control words become curly quotes and an em dash, and
     * the space after a control word is taken as its delimiter: "\rquote s" gives "’s", and the
     * two spaces after \rdblquote leave one.
     */
    @Test
    public void importPathReadsRtfParagraphsTheirStylesAndSpecialCharacters() throws Exception {
        AppHarness app = new AppHarness();
        app.post("ready", null);
        // bold and size come from a paragraph's start, not from a change in its middle
        assertEquals("# The Garden\nThe roses grew along the wall, and one was red\nIn spring every bed was full of flowers.\n",
                importRtf(app, "{\\rtf1\\ansi\\fs24 \\b The Garden\\b0\\par\n"
                        + "\\fs24 The roses grew along the wall, and one was \\fs48 red\\par\n"
                        + "\\fs24 In spring every bed was full of flowers.\\par}"));
        // paragraphs as a plain text editor saves them: a backslash before each line break
        assertEquals("The roses grew along the garden wall.\nIn spring every bed was full of flowers.\n\nThe gardener came each morning.",
                importRtf(app, "{\\rtf1\\ansi\\f0\\fs24 The roses grew along the garden wall.\\\n"
                        + "In spring every bed was full of flowers.\\\n\\\nThe gardener came each morning.}"));
        // quotes and dashes written as control words
        assertEquals("It\u2019s late\u2014the \u201croses\u201d are gone.\n",
                importRtf(app, "{\\rtf1\\ansi\\fs24 It\\rquote s late\\emdash the \\ldblquote roses\\rdblquote  are gone.\\par}"));
    }

    /**
     * importDoc sorts the picked files by name regardless of case, giving alpha, Beta, page1 and
     * page2, even though plain code-point order would put "Beta" before "alpha". Each text file
     * becomes its own chapter, and the two scanned pages join into one last chapter.
     */
    @Test
    public void importDocJoinsSeveralFilesInNameOrderAndScansIntoOneChapter() throws Exception {
        AppHarness app = new AppHarness();
        app.post("ready", null);
        List<File> pick = Arrays.asList(
                png("page2.png", "The second page ends here."),
                write("Beta.md", "# Beta\n\nThe second text, which has its own heading."),
                png("page1.png", "The first page of the scan,", "", "", "and a new paragraph."),
                write("alpha.txt", "The first text, without a heading of its own."));
        JSONObject reply = await(app, app.post("importDoc", new JSONObject()), pick);
        assertTrue(reply.getBoolean("ok"));
        // The book title comes from the first file after sorting; alpha.txt has no heading, so its
        // chapter gets "# alpha" from its file name.
        assertEquals("alpha", reply.getString("title"));
        JSONArray chapters = reply.getJSONArray("chapters");
        assertEquals(3, chapters.length());
        assertEquals("# alpha\n\nThe first text, without a heading of its own.", text(reply, 0));
        assertEquals("# Beta\n\nThe second text, which has its own heading.", text(reply, 1));
        // The comparison ignores bars and single curly quotes in the recognized text; the 210 px
        // gap on page1 must come out as a blank line.
        String scan = text(reply, 2).replaceAll("[|‘’]", "");
        assertEquals("The first page of the scan,\n\nand a new paragraph.\n\nThe second page ends here.", scan);
        // paths lists all four picked files, including both scans merged into one chapter.
        assertEquals(4, reply.getJSONArray("paths").length());
    }

    /**
     * importDocs answers in pick order, one entry per file. The unsupported .xyz file gets ok
     * false but still names its file, and this does not stop the text file beside it from
     * importing.
     */
    @Test
    public void importDocsAnswersEachFileOnItsOwn() throws Exception {
        AppHarness app = new AppHarness();
        app.post("ready", null);
        List<File> pick = Arrays.asList(write("story.txt", "A short story about a cat."), write("data.xyz", "?"));
        JSONArray docs = await(app, app.post("importDocs", new JSONObject()), pick).getJSONArray("docs");
        assertEquals(2, docs.length());
        assertTrue(docs.getJSONObject(0).getBoolean("ok"));
        assertEquals("story", docs.getJSONObject(0).getString("title"));
        assertFalse(docs.getJSONObject(1).getBoolean("ok"));
        assertEquals("data.xyz", docs.getJSONObject(1).getString("file"));
    }

    private HttpServer serve(String path, String type, byte[] body) throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(path);
            exchange.getResponseHeaders().add("Content-Type", type);
            // Only the exact path gets 200 with the body; any other path gets 404, with length -1
            // meaning no body is sent. Both carry the given Content-Type.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The title comes from og:title, with &amp; decoded, rather than from <title>. The nav, the
     * script and the short "Ok." paragraph are left out, and the h1 becomes a heading followed by
     * a blank line. A 404 page answers ok false.
     */
    @Test
    public void importLinkReadsAPageAndFailsOnAMissingOne() throws Exception {
        String page = "<html><head><title>Site</title><meta property=\"og:title\" content=\"A Walk &amp; a Rest\"></head><body>"
                + "<nav>Home | About</nav><main><h1>The Hills</h1><p>The path climbed slowly through the pine woods above the valley.</p>"
                + "<script>var x = 1;</script><p>Ok.</p></main></body></html>";
        HttpServer server = serve("/walk.html", "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            AppHarness app = new AppHarness();
            app.post("ready", null);
            JSONObject reply = await(app, app.post("importLink", new JSONObject().put("url", base + "/walk.html")), new ArrayList<>());
            assertTrue(reply.getBoolean("ok"));
            assertEquals(base + "/walk.html", reply.getString("link"));
            assertEquals("A Walk & a Rest", reply.getString("title"));
            assertEquals("# The Hills\n\nThe path climbed slowly through the pine woods above the valley.", text(reply, 0));
            JSONObject missing = await(app, app.post("importLink", new JSONObject().put("url", base + "/gone.html")), new ArrayList<>());
            assertFalse(missing.getBoolean("ok"));
        } finally {
            // Stops at once and runs even when an assertion failed, so no server outlives its
            // test.
            server.stop(0);
        }
    }

    /**
     * The page bytes are ISO-8859-1 and the header names that charset; reading them as UTF-8 would
     * garble é, è and ô, so an exact match shows the header was used.
     */
    @Test
    public void importLinkReadsAPageInTheCharsetItsServerNames() throws Exception {
        String page = "<html><body><p>Le café du village ouvre très tôt chaque matin.</p></body></html>";
        HttpServer server = serve("/cafe.html", "text/html; charset=ISO-8859-1", page.getBytes(StandardCharsets.ISO_8859_1));
        try {
            AppHarness app = new AppHarness();
            app.post("ready", null);
            JSONObject reply = await(app, app.post("importLink", new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/cafe.html")), new ArrayList<>());
            assertEquals("Le café du village ouvre très tôt chaque matin.", text(reply, 0));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Shares are delivered as intents. A share that comes before ready is held until ready, then
     * emitted as an event.
     */
    @Test
    public void sharedTextLinksAndFilesArriveAsEventsOnceReady() throws Exception {
        String page = "<html><body><article><p>Linked text long enough to be read as prose from the page.</p></article></body></html>";
        HttpServer server = serve("/shared.html", "text/html", page.getBytes(StandardCharsets.UTF_8));
        try {
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/shared.html";
            AppHarness app = new AppHarness();
            Intent text = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  Two links http://a.example/x and http://b.example/y  ")
                    .putExtra(Intent.EXTRA_SUBJECT, "Note");
            app.controller.newIntent(text);
            app.settle(100, new ArrayList<>());
            // Nothing may be imported while the page has not yet posted ready.
            assertFalse(app.output.toString().contains("imported"));
            app.post("ready", null);
            // The subject becomes the title, and the surrounding spaces are trimmed from the text.
            // A share with words and two links is kept as text, not fetched.
            JSONObject shared = awaitEvent(app, "title", "Note");
            assertEquals("Two links http://a.example/x and http://b.example/y", text(shared, 0));

            app.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Read this: " + link));
            // A share of "Read this: " and one link is fetched: an importing event named by the
            // link comes first, then an imported event whose link field is the URL.
            assertEquals("importing", awaitEvent(app, "name", link).getString("event"));
            JSONObject linked = awaitEvent(app, "link", link);
            assertEquals("imported", linked.getString("event"));
            assertEquals("Linked text long enough to be read as prose from the page.", text(linked, 0));

            // A shared file stream imports like a picked file, and its event names the file.
            app.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(write("sent.txt", "A file sent from another app."))));
            assertEquals("imported", awaitEvent(app, "file", "sent.txt").getString("event"));
            // Viewing an mp3 gives a droppedFile event with its extension instead of an import;
            // the file's three bytes are never read as audio here.
            app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("song.mp3", "id3"))));
            assertEquals("mp3", awaitEvent(app, "event", "droppedFile").getString("ext"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Calls the extractor directly, with no AppHarness, one format at a time.
     */
    @Test
    public void eachFormatGivesItsTitleAuthorAndChapters() throws Exception {
        // Trailing spaces and CRLF endings are normalized to "\n", and the title falls back to the
        // file name without its extension.
        JSONObject md = DocumentExtractor.extractFile(write("notes.md", "# Morning   \r\nThe sun rose.  \r\n"));
        assertEquals("notes", md.getString("title"));
        assertEquals("# Morning\nThe sun rose.\n", text(md, 0));

        // In ODT, t:s with c="2" gives two spaces, t:tab gives one space and the note text is
        // dropped. Title and author come from meta.xml, the author from initial-creator.
        JSONObject odt = DocumentExtractor.extractFile(zip("tales.odt",
                "content.xml", "<o:document-content xmlns:o=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" "
                        + "xmlns:t=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"><o:body><o:text><t:h>First Part</t:h>"
                        + "<t:p>Rain<t:s t:c=\"2\"/>fell<t:tab/>all night<t:note>a note</t:note>.</t:p></o:text></o:body></o:document-content>",
                "meta.xml", "<o:document-meta xmlns:o=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" "
                        + "xmlns:m=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                        + "<o:meta><dc:title>Harbour Tales</dc:title><m:initial-creator>Bo Sailor</m:initial-creator></o:meta></o:document-meta>"));
        assertEquals("Harbour Tales", odt.getString("title"));
        assertEquals("Bo Sailor", odt.getString("author"));
        assertEquals("# First Part\nRain  fell all night.", text(odt, 0));

        // The font table group is skipped, and \'e9 is read as byte 0xE9, giving é under \ansi.
        JSONObject rtf = DocumentExtractor.extractFile(write("letter.rtf", "{\\rtf1\\ansi{\\fonttbl{\\f0 Times;}}\\f0 Dear friend,\\par caf\\'e9 tables.\\par}"));
        assertEquals("letter", rtf.getString("title"));
        assertTrue(text(rtf, 0), text(rtf, 0).startsWith("Dear friend,\ncafé tables."));

        // Entities in the title are decoded, and the style, nav and comment are dropped. &nbsp;
        // may come out as U+00A0, which the assertion maps back to a space.
        JSONObject htm = DocumentExtractor.extractFile(write("page.htm", "<html><head><title>Travel &amp; Notes</title><style>p{}</style></head><body>"
                + "<nav>Home</nav><h2>Arrival</h2><!-- a comment --><p>The village was small,&nbsp;white and quiet above the bay.</p></body></html>"));
        assertEquals("Travel & Notes", htm.getString("title"));
        assertEquals("# Arrival\n\nThe village was small, white and quiet above the bay.", text(htm, 0).replace('\u00a0', ' '));

        // The extractor follows container.xml to the package file and reads the spine in order.
        // Hrefs are percent-decoded ("ch%201" opens "ch 1.xhtml") while "+" stays literal, and the
        // first chapter takes its title from its h1.
        JSONObject epub = DocumentExtractor.extractFile(zip("stories.epub",
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>",
                "OEBPS/content.opf", "<package><metadata><dc:title>Epub Stories</dc:title><dc:creator>Cy Teller</dc:creator></metadata><manifest>"
                        + "<item id=\"c1\" href=\"text/ch%201.xhtml\"/><item id=\"c2\" href=\"text/c+2.xhtml\"/></manifest>"
                        + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
                "OEBPS/text/ch 1.xhtml", "<html><body><h1>The Forest</h1><p>Deep in the forest there lived an old woodcutter and his children.</p></body></html>",
                "OEBPS/text/c+2.xhtml", "<html><body><h2>The River</h2><p>At the edge of the forest ran a wide river &amp; a narrow bridge.</p></body></html>"));
        assertEquals("Epub Stories", epub.getString("title"));
        assertEquals("Cy Teller", epub.getString("author"));
        assertEquals("The Forest", epub.getJSONArray("chapters").getJSONObject(0).getString("title"));
        assertEquals("Deep in the forest there lived an old woodcutter and his children.", text(epub, 0));
        assertEquals("At the edge of the forest ran a wide river & a narrow bridge.", text(epub, 1));

        File doc = new File(tmp.getRoot(), "old.doc");
        // \r\r is the paragraph break in this text, and it comes out as a blank line.
        byte[] words = "Once upon a time there was a little old house.\r\rIt had a red door.".getBytes(StandardCharsets.UTF_16LE);
        byte[] data = new byte[600 + words.length];
        // The UTF-16LE text sits at offset 300 inside 600 bytes of zeros besides it, so the
        // extractor has to find text runs inside binary data.
        System.arraycopy(words, 0, data, 300, words.length);
        Files.write(doc.toPath(), data);
        assertEquals("Once upon a time there was a little old house.\n\nIt had a red door.", text(DocumentExtractor.extractFile(doc), 0));
    }

    /**
     * Each case names a file and the exact IllegalStateException message expected. The fail inside
     * the try throws an AssertionError, which this catch does not take, so a file that extracts
     * without error fails the test.
     */
    @Test
    public void unreadableFilesFailWithTheirOwnErrors() throws Exception {
        String[][] cases = {
                {"data.xyz", "type"},
                {"empty.html", "empty"},
                {"blank.png", "no text"},
                {"short.doc", "doc"},
        };
        write("data.xyz", "?");
        write("empty.html", "<html><body><script>x()</script></body></html>");
        // One empty string gives a 900 by 130 px white image with nothing printed on it.
        png("blank.png", "");
        // Four bytes, far shorter than the 600-byte doc fixture that reads successfully.
        write("short.doc", "tiny");
        for (String[] c : cases) {
            try {
                DocumentExtractor.extractFile(new File(tmp.getRoot(), c[0]));
                fail(c[0]);
            } catch (IllegalStateException e) {
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }

    @Test
    public void pdfTextIsReadPageByPageWithHeadingsAndJoinedLines() throws Exception {
        // No AppHarness is made here, so the static context is set by hand before the direct
        // extractor call.
        BookStore.appContext = RuntimeEnvironment.getApplication();
        String pdf = pdf(
                "BT /F1 20 Tf 72 720 Td (Getting Started) Tj ET "
                        + "BT /F1 12 Tf 72 690 Td (This guide explains how to plant a small vegetable garden, and why the) Tj ET "
                        + "BT /F1 12 Tf 72 675 Td (soil must be dug deeply before you sow any seed in it at all.) Tj ET "
                        + "BT /F1 12 Tf 300 60 Td (1) Tj ET",
                "BT /F1 12 Tf 72 720 Td (Water the young plants every morning while the weather stays dry.) Tj ET");
        File file = new File(tmp.getRoot(), "guide.pdf");
        // ISO-8859-1 writes each character as one byte, which keeps the xref offsets counted in
        // characters correct.
        Files.write(file.toPath(), pdf.getBytes(StandardCharsets.ISO_8859_1));
        JSONObject doc = DocumentExtractor.extractFile(file);
        // Title and author come from the info dictionary, not the file name.
        assertEquals("Pdf Guide", doc.getString("title"));
        assertEquals("Dee Author", doc.getString("author"));
        assertEquals("Getting Started\n\n"
                + "This guide explains how to plant a small vegetable garden, and why the soil must be dug deeply before you sow any seed in it at all.\n\n"
                + "Water the young plants every morning while the weather stays dry.", text(doc, 0).trim());
    }

    /**
     * NATIVE graphics mode makes Bitmap and Canvas draw real pixels, so there is something to
     * recognize.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scannedPdfIsRenderedAndReadByTextRecognition() throws Exception {
        AppHarness app = new AppHarness();
        app.post("ready", null);
        // A page that is only a picture of printed lines, with no text layer at all.
        Bitmap scan = Bitmap.createBitmap(1400, 260, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scan);
        canvas.drawColor(android.graphics.Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(android.graphics.Color.BLACK);
        ink.setTextSize(56);
        ink.setTypeface(Typeface.SERIF);
        canvas.drawText("The lighthouse keeper rowed home", 40, 100, ink);
        canvas.drawText("across the bay at dawn.", 40, 200, ink);
        File file = new File(tmp.getRoot(), "scan.pdf");
        Files.write(file.toPath(), imagePdf(scan).getBytes(StandardCharsets.ISO_8859_1));
        // With no /Font in the file, the page has no text layer, and any text must come from
        // recognition.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("/Font"));

        JSONObject reply = await(app, app.post("importPath", new JSONObject().put("path", file.getPath())), new ArrayList<>());
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals("scan", reply.getString("title"));
        // The two printed lines join into a single sentence, and the title falls back to the file
        // name.
        assertEquals("The lighthouse keeper rowed home across the bay at dawn.", text(reply, 0).trim());
    }

    /** A one-page PDF (Letter) whose only content is this bitmap, as an 8-bit grey Flate image near the top. */
    private static String imagePdf(Bitmap image) throws Exception {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(samples)) {
            // Grey is (30R + 59G + 11B) / 100, which keeps white at 255 and black at 0. The pixels
            // are written row by row from the top, the order the image XObject expects.
            for (int p : pixels) out.write((((p >> 16) & 0xFF) * 30 + ((p >> 8) & 0xFF) * 59 + (p & 0xFF) * 11) / 100);
        }
        // ISO-8859-1 maps each compressed byte to one character, so data.length() is the byte
        // count that /Length needs.
        String data = new String(samples.toByteArray(), StandardCharsets.ISO_8859_1);
        float width = 540;
        float height = width * h / w;
        // The image is 540 pt wide, 612 minus two 36 pt margins, with height scaled to match. For
        // the 1400 by 260 scan that gives about 100.3 pt, placed at x 36 with its bottom at 792 -
        // 36 - 100.3, about 655.7. The cm matrix stretches the unit image square to that box.
        String content = "q " + width + " 0 0 " + height + " 36 " + (792 - 36 - height) + " cm /Im1 Do Q";
        // Object numbers follow array order from 1, so the references 2 0 R, 3 0 R, 4 0 R and 5 0
        // R depend on this order.
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /XObject << /Im1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h + " /ColorSpace /DeviceGray /BitsPerComponent 8"
                        + " /Filter /FlateDecode /Length " + data.length() + " >>\nstream\n" + data + "\nendstream",
        };
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            // The offset is taken before each "n 0 obj" header; it equals a byte offset because
            // every character written is a single byte.
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        // The table starts at object 0, the free entry with generation 65535, so it has one more
        // entry than there are objects.
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        // Each entry is a 10-digit offset, a 5-digit generation and "n", padded to the fixed width
        // the format uses.
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        // startxref points back at the "xref" keyword recorded just before the table was written.
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString();
    }

    /** A minimal PDF with one Helvetica page per content stream and an info dictionary. */
    private static String pdf(String... pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        // A placeholder keeps the Pages dictionary at object 2; it is filled in once the page
        // numbers are known.
        objects.add(null);
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        objects.add("<< /Title (Pdf Guide) /Author (Dee Author) >>");
        for (String content : pages) {
            // Object numbers are one more than list indexes, and each page's content stream is the
            // next object. With two pages, the pages are 5 and 7 and their contents are 6 and 8.
            int page = objects.size() + 1;
            kids.append(page).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (page + 1) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.length + " >>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        // /Info 4 0 R points at the dictionary added fourth, which holds the title and author the
        // test expects.
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info 4 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString();
    }
}
