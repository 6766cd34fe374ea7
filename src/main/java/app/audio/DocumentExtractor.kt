/*
 * Converts a file into a book JSON object of title, author and chapters, choosing a reader by the
 * lower-cased extension in extractFile. PDF, DOCX, ODT, EPUB and DOC have their own readers that
 * pull out text and metadata. Plain text, Markdown, RTF, HTML and images go through shared
 * helpers, and scanned PDFs and images fall back to text recognition on bitmaps. The ZIP-based
 * formats share the ZipFile and DOM helpers at the bottom, and every path except EPUB ends in
 * buildDocument, which wraps the text in one untitled chapter. Failures surface as
 * IllegalStateException, and the DocumentExtractor object exposes the lists and the entry point to
 * Java callers.
 */
package app.audio

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.text.Html
import app.audio2.HtmlExtractor
import app.audio2.RtfToText
import app.audio2.TextExtractor
import app.audio2.jsonObjectOf
import app.audio2.toJsonArray
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.io.File
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.text.Normalizer
import java.util.HashMap
import java.util.HashSet
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import kotlin.math.max
import kotlin.math.min

/**
 * Extensions handled as documents. extractFile matches them after lower-casing, so a name like
 * REPORT.PDF is accepted too.
 */
val textExtensions = listOf("txt", "text", "md", "markdown", "docx", "doc", "odt", "rtf", "html", "htm", "pdf", "epub")
/**
 * Extensions sent to text recognition. extractFile reaches them only through its `in
 * imageExtensions` branch, after no document case has matched.
 */
val imageExtensions = listOf("png", "jpg", "jpeg", "heic", "heif", "bmp", "gif", "webp")

/**
 * Turns a document or an image into a one-chapter book: a JSON object with
 * "title", "author" and "chapters" (each chapter with "title" and "text").
 */
fun buildDocument(title: String, author: String, text: String): JSONObject {
    // The single chapter has an empty title and carries the whole text.
    val chapters = listOf(
        jsonObjectOf("title" to "", "text" to text),
    ).toJsonArray()
    return jsonObjectOf(
        "title" to title,
        "author" to author,
        "chapters" to chapters,
    )
}

/**
 * Dispatches on the text after the last dot, lower-cased: "Notes.v2.MD" gives ext "md" and stem
 * "Notes.v2". A name without a dot gives an empty extension and ends in the "type" exception.
 */
fun extractFile(file: File): JSONObject {
    val ext = file.name.substringAfterLast('.', "").lowercase()
    val stem = file.name.substringBeforeLast('.')
    return when (ext) {
        "pdf" -> extractPdf(file, stem)
        "epub" -> extractEpub(file, stem)
        "txt", "text" -> buildDocument(stem, "", readText(file))
        "md", "markdown" -> {
            // Markdown is not rendered. CRLF becomes LF, trailing whitespace is stripped from each
            // line, and the markup stays in the text.
            val raw = readText(file)
            buildDocument(stem, "", raw.replace("\r\n", "\n").split(*charArrayOf('\n')).joinToString("\n") { line ->
                line.trimEnd()
            })
        }
        "docx" -> extractDocx(file, stem)
        "odt" -> ZipFile(file).use { zip ->
            val content = zip.parseXml("content.xml") ?: throw IllegalStateException("")
            // Paragraphs and headings from content.xml are gathered in document order, and
            // collectParagraphs gives headings a "# " prefix.
            val parts = ArrayList<String>()
            collectParagraphs(parts, content.documentElement)
            var docTitle = ""
            var authorName = ""
            // meta.xml is optional. When it or its elements are absent, the title falls back to
            // the stem and the author stays empty.
            zip.parseXml("meta.xml")?.documentElement?.let { root ->
                docTitle = root.findElements("http://purl.org/dc/elements/1.1/", "title")
                    .firstOrNull()?.textContent?.trim().orEmpty()
                authorName = root.findElements("urn:oasis:names:tc:opendocument:xmlns:meta:1.0", "initial-creator")
                    .firstOrNull()?.textContent?.trim().orEmpty()
            }
            buildDocument(docTitle.ifEmpty { stem }, authorName, parts.joinToString("\n"))
        }
        "rtf" -> buildDocument(stem, "", RtfToText.toPlainText(file.readBytes()))
        "doc" -> extractDoc(file, stem)
        "html", "htm" -> {
            // parseHtml yields a pair of title and body text. A body that is only whitespace is
            // rejected rather than producing an empty book.
            val (docTitle, body) = HtmlExtractor.parseHtml(readText(file))
            if (body.isBlank()) throw IllegalStateException("empty")
            buildDocument(docTitle.ifEmpty { stem }, "", body)
        }
        in imageExtensions -> {
            // Any failure while loading or recognising the image becomes empty text, so the caller
            // sees only the single "no text" exception.
            val text = try {
                // loadRotatedBitmap may return null, which also leads to empty text.
                DownloadQueue.loadRotatedBitmap(file, 2600)?.let {
                    TextExtractor.recognizeText(it)
                } ?: ""
            } catch (e: Exception) { "" }
            if (text.isBlank()) throw IllegalStateException("no text")
            // The "scan" flag marks the book as coming from text recognition. put returns the same
            // JSONObject, so the flagged object is what the branch returns.
            buildDocument(stem, "", text).put("scan", true)
        }
        else -> throw IllegalStateException("type")
    }
}

/**
 * Reads embedded text page by page, falls back to rendering and recognising pages when too little
 * text comes out, then rebuilds paragraphs from the line-wrapped output. The title defaults to the
 * stem when the document information has none.
 */
private fun extractPdf(file: File, stem: String): JSONObject {
    // PDFBox on Android needs its resource loader set up with a context before a document is
    // loaded.
    PDFBoxResourceLoader.init(BookStore.context())
    val text = StringBuilder()
    var title = ""
    var author = ""
    var pageCount = 0
    PDDocument.load(file).use { doc ->
        pageCount = doc.numberOfPages
        try {
            title = doc.documentInformation.title.orEmpty()
            author = try { doc.documentInformation.author.orEmpty() } catch (e: Exception) { "" }
        } catch (e: Exception) {
            // Without a readable title the author is left empty as well.
        }
        // Sorting by position orders text by its place on the page. Each paragraph start emits a
        // newline, so paragraphs reach the joining loop below as separate lines.
        val stripper = PDFTextStripper().apply {
            setSortByPosition(true)
            setParagraphStart("\n")
            setParagraphEnd("")
        }
        // Each page is stripped alone and followed by a blank line. The joining loop treats that
        // blank line as a paragraph break, so lines from two pages are never merged.
        for (i in 1..pageCount) {
            stripper.startPage = i
            stripper.endPage = i
            text.append(stripper.getText(doc)).append("\n\n")
        }
    }
    // NFKC folds compatibility forms such as ligature characters into plain letters before the
    // length check and line analysis.
    var content = Normalizer.normalize(text.toString(), Normalizer.Form.NFKC)
    // Too little embedded text: render every page and run text recognition on it.
    if (content.trim().length < max(1, pageCount) * 40 / 2) {
        // The bar is pageCount * 40 / 2, which is 20 trimmed characters per page: a 10-page file
        // needs at least 200, and an empty document counts as one page. If rendering or
        // recognition throws, the embedded text is kept.
        content = try {
            val rendered = StringBuilder()
            android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY).use { fd -> PdfRenderer(fd).use { renderer ->
                for (p in 0 until renderer.pageCount) {
                    renderer.openPage(p).use { page ->
                        val scale = max(1.0f, min(3.0f, 2200.0f / max(page.width, page.height).toFloat()))
                        val width = (page.width * scale).toInt()
                        val height = (page.height * scale).toInt()
                        val bmp = android.graphics.Bitmap.createBitmap(width, height,
                            android.graphics.Bitmap.Config.ARGB_8888)
                        // A new ARGB_8888 bitmap starts transparent, so it is filled white first
                        // and areas the page leaves unpainted reach recognition as white.
                        bmp.eraseColor(android.graphics.Color.WHITE)
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        rendered.append(TextExtractor.recognizeText(bmp)).append("\n\n")
                    }
                }
            } }
            rendered.toString()
        } catch (e: Exception) { content }
    }
    val embeddedTitle = title.trim()
    val resolvedTitle = if (embeddedTitle.isNotEmpty()) embeddedTitle else stem

    // If the first word of an Arabic line is one of these words, the line counts as ordinary text,
    // not a heading.
    val arabicLeadWords = setOf("في", "من", "على", "إلى", "عن", "أن", "إن", "كان", "قال", "ثم", "هذا", "هذه", "الذي", "التي", "لكن", "لقد", "قد", "لا", "ما")
    // These small English words count as capitalised when judging title case, so "War and Peace"
    // scores three of three.
    val minorWords = setOf("a", "an", "the", "and", "or", "of", "in", "on", "at", "to", "for", "by", "with", "from", "as", "but")
    val output = StringBuilder()
    // current holds the paragraph being assembled from wrapped lines. flush writes it to output
    // with a separator and clears it.
    var current = ""

    // A line counts as finished when it ends with sentence punctuation, the Arabic question mark
    // or semicolon, an ellipsis, or a closing quote or parenthesis.
    fun endsSentence(line: String): Boolean =
        line.isNotEmpty() && ".!?:;\u061f\u061b\u2026\u00bb\"\u201d\u2019)".contains(line.last())

    // Does nothing when current is empty, so a run of blank lines yields a single paragraph break.
    fun flush(separator: String) {
        if (current.isNotEmpty()) {
            output.append(current)
            output.append(separator)
            current = ""
        }
    }

    // A short line without closing punctuation, mostly capitalised (or Arabic), is treated as a heading.
    fun looksLikeHeading(line: String): Boolean {
        val words = line.split(*charArrayOf(' ')).filter { it.isNotEmpty() }
        if (line.isEmpty() || line.length > 80 || words.size > 12 || endsSentence(line) ||
            line.endsWith(",") || line.endsWith("،")) {
            return false
        }
        // Any character in U+0600–U+06FF switches to the Arabic rule. The line may have at most
        // six words, and its first word must not be a listed word, nor longer than three
        // characters and starting with و or ف.
        for (c in line) {
            if ('\u0600' <= c && c < '\u0700') {
                val first = words.firstOrNull() ?: ""
                return !(words.size > 6 || arabicLeadWords.contains(first) ||
                    first.startsWith("و") && first.length > 3 || first.startsWith("ف") && first.length > 3)
            }
        }
        // Otherwise, a line of up to four words is always a heading. Longer lines need three
        // quarters of their words capitalised, numeric or minor: with 6 words the bar is 4.5, so 5
        // are needed.
        val capitalized = words.count {
            it[0].isUpperCase() || it[0].isDigit() || minorWords.contains(it.lowercase())
        }
        return !(words.size > 4 && capitalized < words.size * 0.75)
    }

    // Each line does one of four things: a blank line ends the paragraph, a digits-only line
    // (ASCII or Arabic-Indic) is dropped, a line may start a new output line, or it is appended to
    // current.
    for (line in content.replace("\r\n", "\n").split(*charArrayOf('\n'))) {
        // Only spaces and tabs are trimmed. Other whitespace stays on the line.
        val trimmed = line.trim(' ', '\t')
        if (trimmed.isEmpty()) {
            flush("\n\n")
        } else if (!"[\\d\\u0660-\\u0669]+".toRegex().matches(trimmed)) {
            when {
                current.isEmpty() -> current = trimmed
                // A heading in current is closed with a single newline, so it stays on its own
                // line above the following text.
                looksLikeHeading(current) -> {
                    flush("\n")
                    current = trimmed
                }
                endsSentence(current) && looksLikeHeading(trimmed) -> {
                    flush("\n")
                    current = trimmed
                }
                // When current is finished and both lines are short, they stay on separate lines.
                // For example, a 50-character sentence followed by a 70-character line is not
                // joined.
                endsSentence(current) && trimmed.length < 80 && current.length < 60 -> {
                    flush("\n")
                    current = trimmed
                }
                // Join wrapped lines, undoing hyphenation at the line end.
                else -> current = if (current.endsWith("-")) current.dropLast(1) + trimmed else "$current $trimmed"
            }
        }
    }
    // The last paragraph gets no separator, so the text has no trailing break.
    flush("")
    return buildDocument(resolvedTitle, author, output.toString())
}

/**
 * Follows container.xml to the OPF package file and maps manifest ids to paths. It then walks the
 * spine's itemref order, turning each chapter file into plain text titled by its first h1–h3.
 */
private fun extractEpub(file: File, stem: String): JSONObject {
    ZipFile(file).use { zip ->
        val containerEntry = zip.findEntry("META-INF/container.xml") ?: throw IllegalStateException("epub")
        val container = zip.getInputStream(containerEntry).bufferedReader().readText()
        // The OPF path is taken from the first full-path attribute found by regex in
        // container.xml.
        val opfPath = "full-path=\"([^\"]+)\"".toRegex().find(container)?.groupValues?.get(1)
            ?: throw IllegalStateException("epub")
        val opfEntry = zip.findEntry(opfPath) ?: throw IllegalStateException("")
        val opf = zip.getInputStream(opfEntry).bufferedReader().readText()
        // findFirstMatch strips tags and decodes entities. A missing title falls back to the stem.
        val title = findFirstMatch(opf, "<dc:title[^>]*>[^<]*</dc:title>") ?: stem
        val author = findFirstMatch(opf, "<dc:creator[^>]*>[^<]*</dc:creator>") ?: ""
        val manifest = HashMap<String, String>()
        for (item in "<item\\b[^>]*>".toRegex().findAll(opf)) {
            val id = matchGroup(item, "id")
            val href = matchGroup(item, "href")
            if (id != null && href != null) {
                // A literal '+' is escaped before URL-decoding, so it stays a plus instead of
                // becoming a space: "a+b%20c.xhtml" decodes to "a+b c.xhtml".
                manifest[id] = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8")
            }
        }
        // Manifest hrefs are relative to the OPF file's folder: for "OEBPS/content.opf" the prefix
        // is "OEBPS/".
        val prefix = if (opfPath.contains('/')) opfPath.substring(0, opfPath.lastIndexOf('/') + 1) else ""
        val chapterList = JSONArray()
        // Spine items are visited in reading order. Ids missing from the manifest and files
        // missing from the archive are skipped.
        for (itemref in "<itemref\\b[^>]*idref=\"([^\"]+)\"".toRegex().findAll(opf)) {
            val idref = itemref.groupValues[1]
            val href = manifest[idref] ?: continue
            // normalizePath resolves relative segments, so "OEBPS/../Text/ch1.xhtml" becomes
            // "Text/ch1.xhtml" before the lookup.
            val chapterEntry = zip.findEntry(normalizePath(prefix + href)) ?: continue
            val html = zip.getInputStream(chapterEntry).bufferedReader().readText()
            // The lazy match takes the first h1–h3 element, even one spanning lines, and stripping
            // its tags gives the chapter title.
            val headingMatch = "<h[1-3][^>]*>[\\s\\S]*?</h[1-3]>".toRegex().find(html)
            val headingTitle = headingMatch?.value?.replace("<[^>]+>".toRegex(), "")?.let {
                (if (it.contains('&')) Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() else it).trim()
            } ?: ""
            var chapterText = HtmlExtractor.htmlToText(html).trim()
            // When the body text begins with the heading, the heading is cut off so the title is
            // not repeated in the text.
            if (headingTitle.isNotEmpty() && chapterText.startsWith(headingTitle)) {
                chapterText = chapterText.substring(headingTitle.length).trim()
            }
            // Chapters with fewer than 40 characters of text are dropped, whatever their heading.
            if (chapterText.length < 40) continue
            chapterList.put(jsonObjectOf("title" to headingTitle, "text" to chapterText))
        }
        return jsonObjectOf("title" to title, "author" to author, "chapters" to chapterList)
    }
}

/**
 * Pulls text from a binary .doc by scanning it twice: once as 16-bit little-endian characters and
 * once as single windows-1252 bytes. It keeps whichever scan yields more letters.
 */
private fun extractDoc(file: File, stem: String): JSONObject {
    val bytes = file.readBytes()
    // The low byte comes first: bytes 0x48 0x00 give 'H'.
    val wordAligned = extractText(bytes, 2) {
        ((bytes[it + 1].toInt() and 0xFF) shl 8 or (bytes[it].toInt() and 0xFF)).toChar()
    }
    val charset = Charset.forName("windows-1252")
    val byteAligned = extractText(bytes, 1) { String(bytes, it, 1, charset)[0] }
    var wordText = wordAligned
    val wordLetters = wordText.count { it.isLetter() }
    val byteLetters = byteAligned.count { it.isLetter() }
    // On a tie in letter counts, the 16-bit reading is kept.
    if (wordLetters < byteLetters) wordText = byteAligned
    val compact = wordText.trim()
    // Fewer than 20 characters after trimming means no usable text was found.
    if (compact.length < 20) throw IllegalStateException("doc")
    // Any whitespace between two newlines collapses, so paragraphs end up separated by exactly one
    // blank line.
    val text = "\\n\\s*\\n".toRegex()
        .replace(compact, "\n\n")
    return buildDocument(stem, "", text)
}

/**
 * Decodes text by sniffing. A UTF-16 byte order mark selects UTF-16; otherwise strict UTF-8 is
 * tried and its BOM removed, and bytes that are not valid UTF-8 are read as windows-1256.
 */
fun readText(file: File): String {
    val data = file.readBytes()
    if (data.size >= 2) {
        if (data[0] == 0xFF.toByte() && data[1] == 0xFE.toByte() ||
            data[0] == 0xFE.toByte() && data[1] == 0xFF.toByte()) {
            // The UTF-16 charset reads the BOM to pick the byte order and drops it from the
            // result.
            return String(data, Charsets.UTF_16)
        }
    }
    return try {
        // A fresh decoder throws on malformed input, unlike String(bytes, UTF_8), which
        // substitutes replacement characters. That exception is what triggers the fallback below.
        val decoder = Charsets.UTF_8.newDecoder()
        val string = decoder.decode(ByteBuffer.wrap(data)).toString()
        string.trimStart('\uFEFF')
    } catch (e: Exception) {
        // If windows-1256 is unavailable, lenient UTF-8 with replacement characters is the last
        // resort.
        try { String(data, Charset.forName("windows-1256")) } catch (e: Exception) { String(data, Charsets.UTF_8) }
    }
}

/**
 * Collects heading styles and sizes from styles.xml, then each paragraph's text, largest run size
 * and bold/heading-style flags from document.xml, and hands them to joinDocxParagraphs. Title and
 * author come from core.xml.
 */
fun extractDocx(file: File, stem: String): JSONObject {
    ZipFile(file).use { zip ->
        val document = zip.parseXml("word/document.xml") ?: throw IllegalStateException("")
        val headingStyles = HashSet<String>()
        val styleSizes = HashMap<String, Double>()
        // This base size applies when styles.xml has no sz under docDefaults; a numeric value
        // found there replaces it.
        var defaultSize = 22.0
        val stylesDoc = zip.parseXml("word/styles.xml")
        stylesDoc?.documentElement?.let { root ->
            root.findElements("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "docDefaults")
                .firstOrNull()?.findElements("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sz")
                ?.firstOrNull()?.getAttributeNS("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")?.let {
                    it.toDoubleOrNull()?.let { size -> defaultSize = size }
                }
            for (style in root.findElements("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "style")) {
                val id = style.getAttributeNS("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "styleId")
                val name = style.findElements("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "name")
                    .firstOrNull()?.getAttributeNS("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")?.lowercase().orEmpty()
                // A style counts as a heading when its name is heading 1–3 or title, or its id is
                // Heading1–3 or Title, unless the name starts with toc.
                if (!name.startsWith("toc") && ("^heading ?[1-3]$".toRegex().matches(name) || name == "title" ||
                    "^(Heading[1-3]|Title)$".toRegex().matches(id))) {
                    headingStyles.add(id)
                }
                // A style's own rPr size is recorded by its id, and paragraphs using that style
                // take it as their base size.
                val size = style.findElements("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr")
                    .firstOrNull()?.findElements("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sz")
                    ?.firstOrNull()?.getAttributeNS("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")
                    ?.toDoubleOrNull()
                if (size != null) styleSizes[id] = size
            }
        }

        val namespace = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
        // Each paragraph: text, font size and (bold, heading style).
        val body = ArrayList<Triple<String, Double, Pair<Boolean, Boolean>>>()
        for (p in document.documentElement.findElements(namespace, "p")) {
            // The first pStyle in the paragraph names its style. An empty string means none, which
            // matches no heading style and falls back to the default size.
            val style = p.findElements(namespace, "pStyle").firstOrNull()
                ?.getAttributeNS(namespace, "val").orEmpty()
            val paragraphSize = styleSizes[style] ?: defaultSize
            val text = StringBuilder()
            var maxSize = 0.0
            var containsBold = false
            for (run in p.findElements(namespace, "r")) {
                var runHasText = false
                // Only the run's direct children are read: text, tabs as spaces, and breaks as
                // newlines.
                for (node in run.childNodeList()) {
                    val element = node as? org.w3c.dom.Element ?: continue
                    when (element.localName) {
                        "t" -> {
                            text.append(node.textContent)
                            if (!node.textContent.isBlank()) runHasText = true
                        }
                        "tab" -> text.append(' ')
                        "br", "cr" -> text.append('\n')
                    }
                }
                // Runs with only whitespace are left out of size and bold detection, so a large
                // empty run cannot make a paragraph look like a heading.
                if (!runHasText) continue
                val rPr = run.findElements(namespace, "rPr").firstOrNull()
                val size = rPr?.findElements(namespace, "sz")?.firstOrNull()
                    ?.getAttributeNS(namespace, "val")?.toDoubleOrNull()
                    ?: paragraphSize
                maxSize = max(maxSize, size)
                // A b element marks bold unless its val is "0" or "false". A missing val reads as
                // an empty string, which counts as bold.
                val bold = rPr?.findElements(namespace, "b")?.firstOrNull()?.let {
                    it.getAttributeNS(namespace, "val") !in listOf("0", "false")
                } == true
                if (bold) containsBold = true
            }
            // A paragraph with no sized text run takes the style or default size instead of 0.
            body.add(Triple(
                text.toString().trim(),
                if (maxSize != 0.0) maxSize else paragraphSize,
                Pair(containsBold, headingStyles.contains(style)),
            ))
        }

        var authorName = ""
        var docTitle = ""
        val core = zip.parseXml("docProps/core.xml")
        core?.documentElement?.let { root ->
            val dc = "http://purl.org/dc/elements/1.1/"
            docTitle = root.findElements(dc, "title").firstOrNull()?.textContent?.trim().orEmpty()
            authorName = root.findElements(dc, "creator").firstOrNull()?.textContent?.trim().orEmpty()
        }

        return buildDocument(if (docTitle.isEmpty()) stem else docTitle, authorName, joinDocxParagraphs(body))
    }
}

/** Joins docx paragraphs, marking headings with "# " relative to the median font size. */
fun joinDocxParagraphs(paragraphs: ArrayList<Triple<String, Double, Pair<Boolean, Boolean>>>): String {
    // The median is taken only over non-empty paragraphs, so blank ones don't pull it down. With
    // an even count the upper middle value is used: sizes 20, 22, 24, 28 give 24.
    val sized = paragraphs.filter { it.first.isNotEmpty() && it.second > 0.0 }
    val sizes = sized.map { it.second }.sorted()
    val median = if (sizes.isNotEmpty()) sizes[sizes.size / 2] else 0.0
    return paragraphs.joinToString("\n") { (text, size, flags) ->
        val (bold, headingStyle) = flags
        // A paragraph is a heading if it has a heading style; or it is bold, under 90 characters,
        // at most 16 words and without closing punctuation; or it is at least 1.25 times the
        // median and under 110 characters. With a median of 22, size 28 qualifies because 28 ≥
        // 27.5.
        val isHeading = text.isNotEmpty() && (headingStyle ||
            (bold && text.length < 90 && !text.last().run { ".!?:؟؛۔،,".contains(this) } && text.split(' ').size <= 16) ||
            (median > 0 && size >= median * 1.25 && text.length < 110))
        if (isHeading) {
            // Whitespace, including newlines from break elements, collapses to single spaces and a
            // trailing colon is dropped. A heading that is only ":" becomes an empty line.
            val clean = text.replace("\\s+".toRegex(), " ").replace(":$".toRegex(), "")
            if (clean.isEmpty()) "" else "# $clean"
        } else text.replace("\\s+".toRegex(), " ")
    }
}

/**
 * Matches all descendants, not just direct children, and casts each hit to Element.
 */
fun Element.findElements(namespace: String, localName: String): List<Element> {
    val nodes = getElementsByTagNameNS(namespace, localName)
    return (0 until nodes.length).map { nodes.item(it) as Element }
}

/**
 * Copies the DOM NodeList into a Kotlin list so it can be used in for loops.
 */
fun Node.childNodeList(): List<Node> =
    (0 until childNodes.length).map { childNodes.item(it) }

/**
 * An exact lookup runs first, then a case-insensitive scan of all entries, so
 * "meta-inf/container.xml" still finds "META-INF/container.xml".
 */
fun ZipFile.findEntry(name: String): ZipEntry? =
    getEntry(name) ?: entries().asSequence().firstOrNull { it.name.equals(name, ignoreCase = true) }

/**
 * Parses an entry into a namespace-aware DOM, or returns null when no entry has that exact name.
 * Parse errors propagate to the caller.
 */
fun ZipFile.parseXml(name: String): Document? {
    val entry = getEntry(name) ?: return null
    return getInputStream(entry).use { input ->
        val factory = DocumentBuilderFactory.newInstance()
        // The lookups by namespace URI and localName in this file depend on it; without it
        // localName is null.
        factory.isNamespaceAware = true
        try {
            // With this feature on, any file that declares a DOCTYPE fails to parse, so no
            // external entities are expanded.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        } catch (e: ParserConfigurationException) {
            // Parsers without this feature keep their own entity handling.
        }
        factory.newDocumentBuilder().parse(input)
    }
}

/**
 * Strips tags from the first match and decodes entities only when an ampersand is present:
 * "<dc:title>Salt &amp; Pepper</dc:title>" gives "Salt & Pepper".
 */
fun findFirstMatch(html: String, pattern: String): String? {
    val match = pattern.toRegex().find(html) ?: return null
    var raw = match.value.replace("<[^>]+>".toRegex(), "")
    if (raw.contains('&')) raw = Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY).toString()
    return raw.trim()
}

/** Reads the value of the attribute [name] from the tag matched by [match]. */
fun matchGroup(match: MatchResult, name: String): String? {
    // Searches the whole matched tag text for name="value": asking for "id" in <item href="x"
    // id="c1"> returns "c1".
    return Regex(name + "\\s*=\\s*\"([^\"]*)\"").find(match.value)?.groupValues?.get(1)
}

/**
 * Resolves backslashes, empty segments, "." and "..": "OEBPS/Text/../Images/./a.png" gives
 * "OEBPS/Images/a.png". A ".." with nothing before it is dropped, and a leading slash disappears.
 */
fun normalizePath(path: String): String {
    val parts = ArrayList<String>()
    for (part in path.replace('\\', '/').split(*charArrayOf('/'))) {
        when {
            part == ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
            part == "." || part.isEmpty() -> {}
            else -> parts.add(part)
        }
    }
    return parts.joinToString("/")
}

/**
 * Scans [data] in steps of [step] bytes for runs of printable characters and
 * keeps the runs that contain at least 20 letters.
 */
fun extractText(data: ByteArray, step: Int, charAt: (Int) -> Char): String {
    val out = StringBuilder()
    val clean = StringBuilder()
    var i = 0
    // The loop stops before a partial step, so with step 2 an odd trailing byte is ignored.
    while (i + step - 1 < data.size) {
        var c = charAt(i)
        // Accepted characters are line breaks, tabs, and non-control characters that are below
        // U+0250, in the Arabic block, or in U+2000–U+206F. Surrogates are rejected.
        val ok = c == '\r' || c == '\n' || c == '\t' ||
            c >= ' ' && !c.isISOControl() && c !in '\ud800'..'\udfff' &&
            (c < '\u0250' || '\u0600' <= c && c < '\u0700' || '\u2000' <= c && c < '\u2070')
        if (ok) {
            if (c == '\r') c = '\n' else if (c == '\t') c = ' '
            clean.append(c)
        } else {
            // A rejected character ends the run. The run is kept only if it has at least 20
            // letters, so short fragments between binary data are discarded.
            if (clean.count { it.isLetter() } >= 20) {
                out.append(clean)
                out.append('\n')
            }
            clean.setLength(0)
        }
        i += step
    }
    // The final run is checked the same way but gets no trailing newline.
    if (clean.count { it.isLetter() } >= 20) out.append(clean)
    return out.toString()
}

/**
 * Walks the tree depth-first. Each text:p or text:h element becomes one entry, read whole by
 * extractOdtText instead of being descended here.
 */
fun collectParagraphs(paragraphs: ArrayList<String>, node: Node) {
    for (child in node.childNodeList()) {
        if (child is Element &&
            child.namespaceURI == "urn:oasis:names:tc:opendocument:xmlns:text:1.0" &&
            (child.localName == "p" || child.localName == "h")) {
            var text = extractOdtText(child).trim()
            // Headings get a "# " prefix. Empty paragraphs stay as empty strings and turn into
            // blank lines when joined.
            if (child.localName == "h" && text.isNotEmpty()) text = "# $text"
            paragraphs.add(text)
        } else collectParagraphs(paragraphs, child)
    }
}

/**
 * Upper bound on the spaces produced by one text:s element.
 */
private const val MAX_SPACE_RUN = 1024

/**
 * Flattens an ODF paragraph. Text nodes are copied, text:s gives c spaces, tabs give one space and
 * line breaks a newline. Notes, annotations and non-element nodes other than text are skipped, and
 * any other element is read recursively.
 */
fun extractOdtText(node: Node): String {
    val out = StringBuilder()
    for (child in node.childNodeList()) {
        when {
            child.nodeType == Node.TEXT_NODE -> out.append(child.nodeValue)
            child is org.w3c.dom.Element && child.namespaceURI == "urn:oasis:names:tc:opendocument:xmlns:text:1.0" &&
                child.localName == "s" -> {
                // c="3" gives three spaces, a missing or non-numeric c gives one, and values are
                // clamped to 0..1024.
                val spaces = (child.getAttributeNS(
                    "urn:oasis:names:tc:opendocument:xmlns:text:1.0", "c").toIntOrNull() ?: 1)
                    .coerceIn(0, MAX_SPACE_RUN)
                out.append(" ".repeat(spaces))
            }
            child is org.w3c.dom.Element && child.namespaceURI == "urn:oasis:names:tc:opendocument:xmlns:text:1.0" &&
                child.localName == "tab" -> out.append(' ')
            child is org.w3c.dom.Element && child.namespaceURI == "urn:oasis:names:tc:opendocument:xmlns:text:1.0" &&
                child.localName == "line-break" -> out.append('\n')
            child !is org.w3c.dom.Element || listOf("note", "annotation").contains(child.localName) -> {}
            else -> out.append(extractOdtText(child))
        }
    }
    return out.toString()
}

/** The extractor as its Java and Kotlin callers name it: this file's lists and [extractFile]. */
object DocumentExtractor {
    @JvmField val textExtensions: List<String> = app.audio.textExtensions
    @JvmField val imageExtensions: List<String> = app.audio.imageExtensions
    /**
     * Document extensions come first, then image extensions.
     */
    @JvmField val supportedExtensions: List<String> = textExtensions + imageExtensions

    @JvmStatic fun extractFile(file: File): JSONObject = app.audio.extractFile(file)
}
