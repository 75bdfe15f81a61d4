package org.dorvalix.sermode;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.dorvalix.sermode.Samples.paragraph;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReaderRulesTest {
    static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

    @Test void hwpxSectionsAreReadInSpineOrderWithBoldKept() throws Exception {
        String section = "<hs:sec xmlns:hs=\"http://www.hancom.co.kr/hwpml/2011/section\" xmlns:hp=\"http://www.hancom.co.kr/hwpml/2011/paragraph\">"
                + "<hp:p><hp:run charPrIDRef=\"1\"><hp:t>%s</hp:t></hp:run></hp:p></hs:sec>";
        byte[] hwpx = Samples.zip("Contents/content.hpf", "<opf:package xmlns:opf=\"http://www.idpf.org/2007/opf/\"><opf:manifest>"
                        + "<opf:item id=\"s0\" href=\"Contents/section0.xml\"/><opf:item id=\"s1\" href=\"Contents/section1.xml\"/></opf:manifest>"
                        + "<opf:spine><opf:itemref idref=\"s1\"/><opf:itemref idref=\"s0\"/></opf:spine></opf:package>",
                "Contents/header.xml", "<hh:head xmlns:hh=\"h\"><hh:charPr id=\"1\"><hh:bold/></hh:charPr></hh:head>",
                "Contents/section0.xml", String.format(section, "둘째"), "Contents/section1.xml", String.format(section, "첫째"));
        ManuscriptReader.Content content = ManuscriptReader.read(hwpx, "sermon.hwpx");
        assertEquals("첫째\n\n둘째", content.text);
        assertTrue(content.html.contains("<strong>첫째</strong>"), content.html);
    }

    @Test void rtfTextKeepsBoldAndUnicodeAndATruncatedFileIsRefused() throws Exception {
        ManuscriptReader.Content content = ManuscriptReader.read(
                "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\b Bold\\b0  plain\\par Next \\u51008?\\par}".getBytes(UTF_8), "sermon.rtf");
        assertEquals("Bold plain\nNext 은", content.text);
        assertTrue(content.html.contains("<strong>Bold</strong>"), content.html);
        assertThrows(IllegalArgumentException.class, () -> ManuscriptReader.read("{\\rtf1 cut".getBytes(UTF_8), "cut.rtf"));
    }

    @Test void plainTextIsDecodedFromItsByteOrderMarkOrFromCp949() throws Exception {
        ManuscriptReader.Content old = ManuscriptReader.read("은혜".getBytes(Charset.forName("MS949")), "old.txt");
        assertEquals("은혜", old.text);
        assertTrue(old.warnings.get(0).contains("CP949"));
        byte[] utf16 = "\uFEFF평강".getBytes(Charset.forName("UTF-16LE"));
        assertEquals("평강", ManuscriptReader.read(utf16, "wide.md").text);
        assertEquals("DOCX·DOC·HWPX·HWP·RTF·TXT·Markdown 파일을 선택해 주세요.",
                assertThrows(IllegalArgumentException.class, () -> ManuscriptReader.read("x".getBytes(UTF_8), "x.pdf")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> ManuscriptReader.read("a\u0001b".getBytes(UTF_8), "x.txt"));
    }

    @Test void wordListsHeadingsAndPageBreaksBecomeHtml() throws Exception {
        String numbered = "<w:p><w:pPr><w:numPr><w:ilvl w:val=\"0\"/><w:numId w:val=\"1\"/></w:numPr></w:pPr><w:r><w:t>%s</w:t></w:r></w:p>";
        byte[] docx = Samples.zip("word/document.xml", "<w:document " + W + "><w:body>"
                        + "<w:p><w:pPr><w:pStyle w:val=\"Heading2\"/></w:pPr><w:r><w:t>Title</w:t></w:r></w:p>"
                        + String.format(numbered, "one") + String.format(numbered, "two")
                        + "<w:p><w:r><w:rPr><w:b/></w:rPr><w:t>A</w:t><w:br w:type=\"page\"/><w:t>B</w:t></w:r></w:p></w:body></w:document>",
                "word/numbering.xml", "<w:numbering " + W + "><w:abstractNum w:abstractNumId=\"7\"><w:lvl w:ilvl=\"0\"><w:numFmt w:val=\"decimal\"/>"
                        + "</w:lvl></w:abstractNum><w:num w:numId=\"1\"><w:abstractNumId w:val=\"7\"/></w:num></w:numbering>");
        assertEquals("<h2>Title</h2><ol><li>one</li><li>two</li></ol><p><b>A</b></p><hr class=\"doc-page-break\"/><p><b>B</b></p>",
                DocumentReader.read(docx, "docx").html);
    }

    @Test void documentsWithEntitiesOrPathsOutsideTheArchiveAreRefused() throws Exception {
        byte[] entity = Samples.docx("<!DOCTYPE x [<!ENTITY e \"boom\">]>" + paragraph("&e;"));
        assertThrows(IllegalArgumentException.class, () -> DocumentReader.read(entity, "docx"));
        byte[] escaping = Samples.zip("META-INF/container.xml", "<container><rootfile full-path=\"a/content.opf\"/></container>",
                "a/content.opf", "<package><manifest><item id=\"c\" href=\"../../etc/passwd\"/></manifest><spine><itemref idref=\"c\"/></spine></package>");
        assertEquals("EPUB 내부 경로를 확인해 주세요.", assertThrows(IllegalArgumentException.class, () -> DocumentReader.read(escaping, "epub")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> DocumentReader.read(Samples.zip("word/other.xml", "<x/>"), "docx"));
    }

    @Test void aStudyPackageWhoseLinksDoNotHoldIsRefused() throws Exception {
        StudyResource.validate(Samples.study("Grace"));
        List<Consumer<JSONObject>> breaks = List.<Consumer<JSONObject>>of(
                s -> s.put("format", "other"),
                s -> block(s).getJSONArray("refs").getJSONObject(0).put("end", 9),
                s -> block(s).getJSONArray("refs").getJSONObject(0).put("noteId", "n2"),
                s -> s.getJSONArray("index").getJSONObject(0).put("blockId", "b2"),
                s -> s.getJSONArray("index").getJSONObject(0).put("book", "JOHN"),
                s -> s.getJSONArray("index").getJSONObject(0).put("end", 15),
                s -> s.getJSONObject("meta").getJSONObject("source").put("pages", 2),
                s -> s.getJSONObject("meta").put("collectionIds", new org.json.JSONArray().put("a.b")),
                s -> page(s).getJSONArray("blocks").put(new JSONObject(block(s).toString())));
        for (int i = 0; i < breaks.size(); i++) {
            JSONObject study = Samples.study("Grace");
            breaks.get(i).accept(study);
            int index = i;
            assertThrows(IllegalArgumentException.class, () -> StudyResource.validate(study), () -> "break " + index);
        }
        assertThrows(IllegalArgumentException.class, () -> StudyResource.parse("[".repeat(49).getBytes(UTF_8)));
    }

    static JSONObject page(JSONObject study) { return study.getJSONArray("pages").getJSONObject(0); }
    static JSONObject block(JSONObject study) { return page(study).getJSONArray("blocks").getJSONObject(0); }
}
