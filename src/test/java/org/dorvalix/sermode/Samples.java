/*
 * Builds in-memory fixtures for the reader and pack tests: zip archives, blank PDFs, minimal DOCX
 * and EPUB files, and a study package JSON. Most builders go through zip, so each document is
 * simply the entries its reader opens. The study package is internally consistent, and tests break
 * one link at a time to check that validation refuses it.
 */
package org.dorvalix.sermode;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;

/** Inputs that the tests make for themselves. */
final class Samples {
    /**
     * Creates the folder first, so callers may pass a path that does not exist yet.
     */
    static File write(File folder, String name, byte[] bytes) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A zip of name and content pairs, each content text or bytes. */
    static byte[] zip(Object... pairs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate name then content; an odd count throws
            // ArrayIndexOutOfBoundsException on the missing content.
            for (int i = 0; i < pairs.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) pairs[i]));
                zip.write(pairs[i + 1] instanceof byte[] content ? content : ((String) pairs[i + 1]).getBytes(UTF_8));
            }
        }
        // Runs after try-with-resources has closed the stream; closing writes the zip's central
        // directory, without which the bytes are not a readable archive.
        return bytes.toByteArray();
    }

    /**
     * Makes a PDF of the given number of blank pages.
     */
    static byte[] pdf(int pages) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) document.addPage(new PDPage());
            document.save(bytes);
            return bytes.toByteArray();
        }
    }

    /**
     * Only word/document.xml is written, with no numbering or other parts.
     */
    static byte[] docx(String paragraphs) throws Exception {
        return zip("word/document.xml", "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
                + "<w:body>" + paragraphs + "</w:body></w:document>");
    }

    /**
     * The text is inserted unescaped, so callers can pass markup or entity references such as &e;.
     */
    static String paragraph(String text) { return "<w:p><w:r><w:t>" + text + "</w:t></w:r></w:p>"; }

    /**
     * The container points at OEBPS/content.opf, and the manifest href is resolved from that
     * folder to OEBPS/text/ch1.xhtml; the page also holds a script element.
     */
    static byte[] epub(String text) throws Exception {
        return zip("META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>",
                "OEBPS/content.opf", "<package><manifest><item id=\"c1\" href=\"text/ch1.xhtml\"/></manifest>"
                        + "<spine><itemref idref=\"c1\"/></spine></package>",
                "OEBPS/text/ch1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1>Title</h1><p>" + text
                        + "</p><script>hidden()</script></body></html>");
    }

    /** A one-page study package whose block holds text and whose index points John 3:16 at it. */
    static JSONObject study(String text) {
        // The ref covers characters 0 to 1 of the text and names note n1 on page 1, which the note
        // below defines.
        JSONObject block = new JSONObject().put("id", "b1").put("type", "paragraph").put("text", text)
                .put("refs", new JSONArray().put(new JSONObject().put("start", 0).put("end", 1)
                        .put("notePage", 1).put("noteId", "n1").put("label", "1")));
        JSONObject note = new JSONObject().put("id", "n1").put("page", 1).put("label", "1").put("text", "A note on mercy")
                .put("source", new JSONArray().put(new JSONObject().put("page", 1)));
        JSONObject page = new JSONObject().put("number", 1).put("label", "i").put("blocks", new JSONArray().put(block))
                .put("notes", new JSONArray().put(note)).put("noteLinks", new JSONArray());
        // meta.source.pages is 1 to match the single page, and the index entry points John 3:16 at
        // block b1 on that page; changing any of these breaks validation.
        return new JSONObject().put("format", "sermode-study").put("schema", 1)
                .put("meta", new JSONObject().put("title", "Study").put("workId", "work.one")
                        .put("source", new JSONObject().put("sha256", "a".repeat(64)).put("pages", 1).put("bytes", 100)))
                .put("pages", new JSONArray().put(page))
                .put("index", new JSONArray().put(new JSONObject().put("book", "JHN").put("chapter", 3).put("verse", 16)
                        .put("end", 16).put("page", 1).put("blockId", "b1").put("label", "John 3:16")));
    }
}
