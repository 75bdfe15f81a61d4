/*
 * Imports sample files from Samples through one shared core process and checks what the import
 * jobs return. Each test first writes its files into a temporary inputs folder. PDFs are stored
 * under their hash with a page count, DOCX and EPUB come back as text and HTML, and study packages
 * are installed and then read by page and searched. Manuscript import takes up to ten paths and
 * reports failures per file, and a connected study source is checked, located, rendered to PNG and
 * forgotten.
 */
package org.dorvalix.sermode;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.dorvalix.sermode.Samples.paragraph;
import static org.dorvalix.sermode.Samples.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportJobsTest {
    @TempDir static File folder;
    static Core core;
    /**
     * Folder that Samples.write is given for the files each test imports.
     */
    static File inputs;

    @BeforeAll static void start() throws Exception {
        core = new Core(new File(folder, "data"));
        inputs = new File(folder, "inputs");
    }

    @AfterAll static void stop() throws Exception { core.close(); }

    /**
     * A resource import stores the file in the data folder, and the reply names the stored file,
     * which checkFiles then finds.
     */
    JSONObject importResource(String name, byte[] bytes) throws Exception {
        return core.object("importFile", "path", write(inputs, name, bytes).getPath(), "kind", "resource");
    }

    @Test void importFileStoresAPdfUnderItsHashAndCountsItsPages() throws Exception {
        byte[] pdf = Samples.pdf(3);
        JSONObject reply = importResource("book.pdf", pdf);
        assertEquals(3, reply.getInt("pages"));
        assertEquals(reply.getString("hash") + ".pdf", reply.getString("file"));
        assertTrue(core.object("checkFiles", "files", new JSONArray().put(reply.getString("file"))).getBoolean(reply.getString("file")));
    }

    @Test void importFileReadsDocxAndEpubToTextAndHtml() throws Exception {
        JSONObject docx = importResource("sermon.docx", Samples.docx(paragraph("Grace &amp; peace")));
        // The escaped ampersand in the DOCX XML is decoded in text and escaped again in html; text
        // is trimmed because the text form may carry surrounding whitespace.
        assertEquals("Grace & peace", docx.getString("text").trim());
        assertEquals("<p>Grace &amp; peace</p>", docx.getString("html"));
        JSONObject epub = importResource("book.epub", Samples.epub("Amazing grace"));
        assertEquals("<h1>Title</h1><p>Amazing grace</p>", epub.getString("html"));
        // The EPUB sample has a Title heading, and in text every block is followed by a blank
        // line.
        assertEquals("Title\n\nAmazing grace\n\n", epub.getString("text"));
        // A numbering with numId 0 gives a plain paragraph, not a list item.
        assertEquals("<p>Unnumbered</p>", importResource("unnumbered.docx", Samples.docx(
                "<w:p><w:pPr><w:numPr><w:numId w:val=\"0\"/></w:numPr></w:pPr><w:r><w:t>Unnumbered</w:t></w:r></w:p>")).getString("html"));
        // The markup closes the paragraph early, so the bare div between the paragraphs still
        // becomes a text block of its own.
        JSONObject bare = importResource("bare.epub", Samples.epub("Amazing</p><div>Bare grace</div><p>Amen"));
        assertEquals("Title\n\nAmazing\n\nBare grace\n\nAmen\n\n", bare.getString("text"));
    }

    @Test void importFileInstallsAStudyPackageThatCanBeReadAndSearched() throws Exception {
        JSONObject reply = importResource("notes.sermode-study", Samples.study("Grace and peace to you").toString().getBytes(UTF_8));
        assertEquals("study", reply.getString("format"));
        assertEquals("Study", reply.getJSONObject("study").getString("title"));
        String file = reply.getString("file");
        // Study pages count from 1, and the first block of page 1 holds the study text.
        assertEquals("Grace and peace to you", core.object("readStudyPage", "file", file, "page", 1)
                .getJSONArray("blocks").getJSONObject(0).getString("text"));
        // The query is split at the comma and matched without regard to case, so peace, GRACE
        // finds the single block b1.
        JSONArray body = core.object("searchStudyResource", "file", file, "query", "peace, GRACE").getJSONArray("results");
        assertEquals(1, body.length());
        assertEquals("b1", body.getJSONObject(0).getString("blockId"));
        // scope narrows the search: notes finds mercy in a footnote, while body finds nothing.
        JSONArray notes = core.object("searchStudyResource", "file", file, "query", "mercy", "scope", "notes").getJSONArray("results");
        assertEquals("각주 1", notes.getJSONObject(0).getString("sourceLabel"));
        assertTrue(core.object("searchStudyResource", "file", file, "query", "mercy", "scope", "body").getJSONArray("results").isEmpty());
        // Page 2 is past the end of the one-page study, and that error starts with the format
        // message.
        assertTrue(core.error("readStudyPage", "file", file, "page", 2).startsWith("추출 자료의 형식"));
    }

    @Test void importFileReturnsOtherKindsAsTextAndRefusesUnsupportedResources() throws Exception {
        // With kind text the content comes back as text and nothing is stored, so the reply has no
        // file.
        JSONObject text = core.object("importFile", "path", write(inputs, "list.csv", "a,b".getBytes(UTF_8)).getPath(), "kind", "text");
        assertEquals("a,b", text.getString("text"));
        assertFalse(text.has("file"));
        // The same CSV imported as a resource is refused with the list of supported formats.
        assertEquals("PDF·DOCX·TXT·MD·HTML·EPUB을 지원합니다.", core.error("importFile",
                "path", write(inputs, "list.csv", "a,b".getBytes(UTF_8)).getPath(), "kind", "resource"));
    }

    @Test void importManuscriptsKeepsGoingWhenOneFileFails() throws Exception {
        // The third path holds a ZIP body under a .txt name, so its content does not match its
        // extension.
        JSONArray paths = new JSONArray()
                .put(write(inputs, "one.txt", "첫 설교".getBytes(UTF_8)).getPath())
                .put(write(inputs, "two.docx", Samples.docx(paragraph("Second"))).getPath())
                .put(write(inputs, "three.txt", Samples.zip("a", "b")).getPath())
                .put(write(inputs, "four.md", "# Fourth".getBytes(UTF_8)).getPath());
        // files keeps the order of the input, one reply per path, with error in place of the
        // content for the file that failed.
        JSONArray files = core.object("importManuscripts", "paths", paths).getJSONArray("files");
        assertEquals("첫 설교", files.getJSONObject(0).getString("text"));
        assertEquals("<p>Second</p>", files.getJSONObject(1).getString("html"));
        assertEquals("파일 내용과 확장자가 다릅니다. 원래 문서 확장자로 가져와 주세요.", files.getJSONObject(2).getString("error"));
        assertEquals("# Fourth", files.getJSONObject(3).getString("text"));
        JSONArray eleven = new JSONArray();
        // Eleven copies of one path exceed the limit of ten, and the whole call is refused instead
        // of importing ten.
        for (int i = 0; i < 11; i++) eleven.put(paths.get(0));
        assertEquals("원고는 한 번에 10개까지 가져올 수 있습니다.", core.error("importManuscripts", "paths", eleven));
    }

    @Test void aConnectedStudySourceIsCheckedLocatedRenderedAndForgotten() throws Exception {
        File pdf = write(inputs, "source.pdf", Samples.pdf(2));
        JSONObject source = core.object("connectStudySource", "path", pdf.getPath());
        assertEquals(2, source.getInt("pages"));
        String key = source.getString("sourceKey");
        assertTrue(core.object("checkStudySource", "sourceKey", key).getBoolean("available"));
        // sourcePath returns the canonical path of the connected file.
        assertEquals(pdf.getCanonicalPath(), core.call("sourcePath", "sourceKey", key));
        byte[] png = Base64.getDecoder().decode((String) core.call("pdfPage", "sourceKey", key, "page", 1));
        // The first four bytes match the PNG signature, so the page was rendered as an image.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // pdfPage counts pages from 0, so page 2 of a two-page PDF is past the end.
        assertEquals("페이지를 확인해 주세요.", core.error("pdfPage", "sourceKey", key, "page", 2));
        core.call("forgetStudySource", "sourceKey", key);
        assertFalse(core.object("checkStudySource", "sourceKey", key).getBoolean("available"));
        // An unknown key answers available false rather than an error.
        assertFalse(core.object("checkStudySource", "sourceKey", "not-a-key").getBoolean("available"));
    }

    @Test void pdfPageRendersAnImportedMaterial() throws Exception {
        String file = importResource("one.pdf", Samples.pdf(1)).getString("file");
        assertTrue(Base64.getDecoder().decode((String) core.call("pdfPage", "file", file, "page", 0)).length > 100);
        // A negative page gets the same refusal as a page past the end.
        assertEquals("페이지를 확인해 주세요.", core.error("pdfPage", "file", file, "page", -1));
    }
}
