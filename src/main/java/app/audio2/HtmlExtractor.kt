/*
 * Downloads a document from a typed link and returns it as a JSON book with a title, an author and
 * chapters. fetchDocument opens the URL, rewriting Google Docs links to their plain-text export.
 * Responses that look like files are written to a cache file and handed to DocumentExtractor.
 * Anything else is decoded as an HTML page and cleaned by parseHtml. htmlToText and parseHtml both
 * rely on findFirst and decodeEntities, and they strip markup in the same order.
 */
package app.audio2

import android.text.Html
import app.audio.BookStore
import app.audio.DocumentExtractor
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object HtmlExtractor {
    /**
     * Returns the whole matched text, or null when nothing matches. The greedy `[\s\S]*` patterns
     * used with it run from the first opening tag to the last closing tag.
     */
    fun findFirst(pattern: String, input: String): String? {
        return Regex(pattern, RegexOption.IGNORE_CASE).find(input)?.value
    }

    /** Turns the character references of one line of text (`&amp;`, `&#8217;`, ...) into characters. */
    fun decodeEntities(text: String): String =
        if (text.contains('&')) Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString() else text

    /**
     * Converts a whole body to text, keeping paragraph breaks as blank lines; nothing is dropped
     * for being short.
     */
    fun htmlToText(html: String): String {
        // Without a `<body>` element the whole input is cleaned.
        val document = findFirst("<body[\\s\\S]*</body>", html) ?: html
        var cleaned = document
        for (tag in listOf("script", "style", "head")) {
            cleaned = cleaned.replace(Regex("<$tag\\b[\\s\\S]*?</$tag>", RegexOption.IGNORE_CASE), "")
        }
        cleaned = cleaned.replace(Regex("<!--[\\s\\S]*?-->"), "")
        cleaned = cleaned.replace(Regex("</(p|div|h[1-6]|li|blockquote|tr|section|header|footer|aside)>", RegexOption.IGNORE_CASE), "\n\n")
        cleaned = cleaned.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
        // Remaining tags are removed only after block and `<br>` tags have become newlines, so
        // paragraph structure survives.
        cleaned = cleaned.replace(Regex("<[^>]+>"), "")
        // Entities are decoded after tag removal, so a decoded `&lt;b&gt;` stays as visible text
        // instead of being stripped as a tag.
        cleaned = cleaned
            .split('\n')
            .joinToString("\n") { decodeEntities(it).trim() }
        // Drops soft hyphens, zero-width and direction marks, and byte-order marks, which would
        // otherwise end up inside words.
        cleaned = cleaned.replace(Regex("[\\u00ad\\u200b-\\u200f\\ufeff]"), "")
        cleaned = cleaned
            .split('\n')
            .joinToString("\n") { it.trimEnd() }
        // Collapses blank runs, e.g. "a\n\n\n\nb" becomes "a\n\nb".
        cleaned = cleaned.replace(Regex("\\n{3,}"), "\n\n")
        return cleaned.trim()
    }

    @JvmStatic
    fun fetchDocument(raw: String): JSONObject {
        val urlText = raw.trim()
        val normalized = if (urlText.startsWith("http", ignoreCase = true)) urlText else "https://$urlText"
        var url = URL(normalized)
        val host = url.host
        val docMatch = Regex("/document/d/([^/]+)").find(url.path)
        // Google Docs links are fetched through the plain-text export
        if (docMatch != null && host.contains("docs.google.com")) {
            url = URL("https://docs.google.com/document/d/${docMatch.groupValues[1]}/export?format=txt")
        }
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 30000
            readTimeout = 60000
            setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Mobile Safari/537.36"
            )
        }
        val code = connection.responseCode
        if (code !in 200..299) throw IllegalStateException("http")
        val bytes = connection.inputStream.use { it.readBytes() }
        if (bytes.isEmpty()) throw IllegalStateException("empty")
        val header = connection.contentType.orEmpty()
        val type = header.lowercase()
        // The Content-Type wins over the path. Otherwise the path extension is kept only if
        // DocumentExtractor supports it and it is not html/htm; e.g. "/book.pdf" served as
        // octet-stream gives "pdf", while "/index.html" gives "".
        val extension = url.path.substringAfterLast('.', "").lowercase()
            .let {
                when {
                    type.contains("pdf") -> "pdf"
                    type.contains("epub") -> "epub"
                    type.contains("wordprocessingml") -> "docx"
                    type.contains("opendocument.text") -> "odt"
                    it !in DocumentExtractor.supportedExtensions || it in listOf("html", "htm") -> ""
                    else -> it
                }
            }
        // A text/plain response takes this path even with an empty extension and is saved as
        // ".txt".
        if (extension.isNotEmpty() || type.startsWith("text/plain")) {
            val name = url.path.substringAfterLast('/', url.path).trim().ifEmpty { "Document" }
            // Google Docs export URLs end in "/export", which would make a poor file name.
            val targetName = if (name == "export") "Document" else name
            val tempFile = File(BookStore.context().cacheDir, "$targetName.${extension.ifEmpty { "txt" }}")
            tempFile.writeBytes(bytes)
            try {
                val result = DocumentExtractor.extractFile(tempFile)
                // Exported Docs carry no useful file name, so the first line of the first chapter,
                // cut to 80 characters, becomes the title.
                if (host.contains("docs.google.com")) {
                    val firstChapter = result.getObjectList("chapters").firstOrNull()
                        ?.getStringOrEmpty("text").orEmpty().split('\n').first().trim()
                    result.put("title", firstChapter.take(80))
                }
                return result
            } finally {
                // The temporary file is removed even when extraction throws.
                tempFile.delete()
            }
        }
        // The page is read in the charset its Content-Type names ("text/html; charset=windows-1256"), else UTF-8.
        val html = bytes.toString(runCatching { charset(Regex("charset=[\"']?([\\w.:-]+)", RegexOption.IGNORE_CASE).find(header)!!.groupValues[1]) }.getOrDefault(Charsets.UTF_8))
        val (pageTitle, text) = parseHtml(html)
        // A page yielding 40 characters or fewer is treated as a failure.
        if (text.length <= 40) throw IllegalStateException("short")
        return jsonObjectOf(
            "title" to pageTitle.ifEmpty { host },
            "author" to "",
            "chapters" to jsonArrayOf(
                listOf(
                    jsonObjectOf(
                        "title" to "",
                        "text" to text
                    )
                )
            )
        )
    }

    /**
     * Returns (title, text). Blocks are kept if they have at least four words or more than 30
     * characters, and headings are kept if they have at least two characters after "# ". For
     * example, "Read more" is dropped, while "# FAQ" is kept.
     */
    fun parseHtml(html: String): Pair<String, String> {
        var title = findFirst("<title[^>]*>[\\s\\S]*?</title>", html)
            ?.replace(Regex("<[^>]+>"), "")
            ?.let { if (it.contains('&')) Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() else it }
            ?.trim()
            .orEmpty()
        // og:title overrides `<title>` when present. substring(9) removes the nine characters of
        // `content="` and dropLast removes the closing quote.
        findFirst("<meta[^>]+property=[\"']og:title[\"'][^>]*>", html)
            ?.let { findFirst("content=[\"'][^\"']*[\"']", it)?.substring(9)?.dropLast(1) }
            ?.let { title = if (it.contains('&')) Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() else it }
        // Prefers `<article>`, then `<main>`, then `<body>`, then the whole page.
        val region = findFirst("<article[\\s\\S]*</article>", html)
            ?: findFirst("<main[\\s\\S]*</main>", html)
            ?: findFirst("<body[\\s\\S]*</body>", html)
            ?: html
        var cleaned = region
        for (tag in listOf("script", "style", "noscript", "nav", "header", "footer", "aside", "form", "svg", "figure", "button", "iframe")) {
            cleaned = cleaned.replace(Regex("<$tag\\b[\\s\\S]*?</$tag>", RegexOption.IGNORE_CASE), "")
        }
        cleaned = cleaned.replace(Regex("<!--[\\s\\S]*?-->"), "")
        // Each heading starts its own block with a "# " marker, which the final filter recognises.
        cleaned = cleaned.replace(Regex("<h[1-6][^>]*>", RegexOption.IGNORE_CASE), "\n\n# ")
        cleaned = cleaned.replace(Regex("</(p|div|h[1-6]|li|blockquote|tr|section)>", RegexOption.IGNORE_CASE), "\n\n")
        cleaned = cleaned.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
        cleaned = cleaned.replace(Regex("<[^>]+>"), "")
        cleaned = cleaned
            .split('\n')
            .joinToString("\n") { decodeEntities(it).trim() }
        cleaned = cleaned.replace(Regex("[\\u00ad\\u200b-\\u200f\\ufeff]"), "")
        // Removing "\r" turns CRLF line breaks into plain "\n" before the per-line trimming and
        // the blank-run collapsing.
        cleaned = cleaned.replace("\r", "")
        cleaned = cleaned
            .split('\n')
            .joinToString("\n") { it.replace(Regex("[ \\t]+"), " ").trim() }
        cleaned = cleaned.replace(Regex("\\n{3,}"), "\n\n")
        // Keep headings with text and blocks long enough to be prose
        val cleanedText = cleaned
            .split("\n\n")
            .filter { block ->
                if (block.startsWith("# ")) block.length > 3
                else block.split(' ').count { it.isNotEmpty() } >= 4 || block.length > 30
            }
            .joinToString("\n\n")
        return title.trim() to cleanedText
    }
}
