/*
 * Turns a DOCX or EPUB archive into a restricted HTML fragment plus its plain text. read unzips
 * under size and count limits, keeping only the entries its kind needs, and any kind other than
 * "docx" takes the EPUB path. The DOCX path maps WordprocessingML through word, with list formats
 * from numbering; the EPUB path follows container.xml to the package file and its spine, passing
 * each chapter body through safe. Every XML part, and finally the built HTML in plain, is parsed
 * through xml. The class keeps no state between calls.
 */
package org.dorvalix.sermode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class DocumentReader {
  /**
   * Holds the plain text and the HTML built from the same document.
   */
  static final class Content { final String text, html; Content(String text, String html) { this.text = text; this.html = html; } }
  /**
   * Elements kept with their tag by safe, never with attributes; any other element not in DROP is
   * unwrapped, keeping its children.
   */
  private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList("p","h1","h2","h3","h4","h5","h6","blockquote","ul","ol","li","table","thead","tbody","tfoot","tr","th","td","pre","code","hr","br","strong","em","b","i","u","s","sub","sup"));
  /**
   * Elements that safe removes together with everything inside them.
   */
  private static final Set<String> DROP = new HashSet<>(Arrays.asList("script","style","iframe","object","embed","form","input","button","svg","math","img","video","audio","link","meta"));
  /**
   * The ampersand is replaced first so the entities added by the later replacements are not
   * escaped again.
   */
  private static String esc(String s) { return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;"); }
  /**
   * Falls back to the node name when the node has no local name.
   */
  private static String tag(Node n) { return n.getLocalName() == null ? n.getNodeName() : n.getLocalName(); }
  private static List<Element> children(Node n) { List<Element> out = new ArrayList<>(); for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) out.add((Element) c); return out; }
  /**
   * Matches in any namespace and at any depth, in document order, so word finds properties inside
   * pPr or rPr as well as in nested content.
   */
  private static List<Element> descendants(Element n, String name) { List<Element> out = new ArrayList<>(); NodeList list = n.getElementsByTagNameNS("*", name); for (int i = 0; i < list.getLength(); i++) out.add((Element) list.item(i)); return out; }
  /**
   * Prefers the WordprocessingML-namespaced attribute and falls back to the unqualified one when
   * that is empty.
   */
  private static String attr(Element e, String name) { String value = e.getAttributeNS("http://schemas.openxmlformats.org/wordprocessingml/2006/main", name); return value.isEmpty() ? e.getAttribute(name) : value; }
  private static Document xml(byte[] bytes) throws Exception {
    // The bytes are decoded as UTF-8 whatever encoding the document declares, then re-encoded
    // after the rewrites.
    String source = new String(bytes, StandardCharsets.UTF_8);
    // Internal DTD subsets and entity declarations are refused. Any other DOCTYPE is stripped, and
    // &nbsp; becomes a numeric reference because the parser is left without a DTD that defines it.
    if (source.matches("(?s).*<!DOCTYPE[^>]*\\[.*") || source.contains("<!ENTITY")) throw new IllegalArgumentException("문서의 외부 참조나 엔티티는 지원하지 않습니다.");
    return BoundedXml.parse(source.replaceAll("(?is)<!DOCTYPE[^>]*>", "").replace("&nbsp;", "&#160;").getBytes(StandardCharsets.UTF_8), 200000, 128);
  }
  static Content read(byte[] bytes, String kind) throws Exception {
    // total counts every uncompressed byte read, bodyBytes only bytes of kept entries, and count
    // the entries.
    Map<String, byte[]> entries = new LinkedHashMap<>(); long total = 0, bodyBytes = 0; int count = 0;
    try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(bytes))) {
      byte[] buffer = new byte[8192]; ZipEntry entry;
      while ((entry = input.getNextEntry()) != null) {
        // Names that start with a slash, contain a backslash or have a .. segment are refused. For
        // EPUB the .opf test is case sensitive while the HTML extensions are not.
        if (++count > 10000) throw new IllegalArgumentException("문서 항목이 너무 많습니다."); String name = entry.getName(); if (name.startsWith("/") || name.contains("\\") || Arrays.asList(name.split("/")).contains("..")) throw new IllegalArgumentException("문서 내부 경로가 잘못되었습니다."); boolean needed = kind.equals("docx") ? name.equals("word/document.xml") || name.equals("word/numbering.xml") : name.equals("META-INF/container.xml") || name.endsWith(".opf") || name.matches("(?i).*\\.(xhtml|html|htm)$"); ByteArrayOutputStream out = new ByteArrayOutputStream(); int read;
        // Unneeded entries are still read to their end, so their bytes count toward the
        // 100,000,000 limit, while only kept bytes count toward 16,000,000.
        while ((read = input.read(buffer)) != -1) { total += read; if (total > 100000000L) throw new IllegalArgumentException("문서 압축 해제 한도를 초과했습니다."); if (needed) { bodyBytes += read; if (bodyBytes > 16000000L) throw new IllegalArgumentException("문서 본문이 너무 큽니다."); out.write(buffer, 0, read); } }
        // A repeated name among kept entries is refused instead of letting the later copy replace
        // the earlier.
        if (needed) { if (entries.containsKey(name)) throw new IllegalArgumentException("문서에 중복 항목이 있습니다."); entries.put(name, out.toByteArray()); }
      }
    }
    StringBuilder html = new StringBuilder();
    if (kind.equals("docx")) {
      // Each child of the first body element is converted in order; without numbering.xml the map
      // is empty and every list paragraph becomes a bullet list.
      byte[] main = entries.get("word/document.xml"); if (main == null) throw new IllegalArgumentException("Word 본문이 없습니다."); NodeList body = xml(main).getElementsByTagNameNS("*", "body"); if (body.getLength() == 0) throw new IllegalArgumentException("Word 본문을 읽지 못했습니다."); Map<String, String> types = numbering(entries.get("word/numbering.xml")); for (Element child : children(body.item(0))) html.append(word(child, types));
      // Each list paragraph arrives as its own one-item list, so removing the seam between
      // adjacent lists of the same kind merges two one-item ordered lists into one list of two
      // items.
      html = new StringBuilder(html.toString().replace("</ol><ol>", "").replace("</ul><ul>", ""));
    } else {
      // The package path comes from the first rootfile in container.xml, else from the first .opf
      // entry in archive order, which the LinkedHashMap keeps. The manifest maps item id to href,
      // and the spine must list at least one itemref.
      String opf = null; if (entries.containsKey("META-INF/container.xml")) { NodeList roots = xml(entries.get("META-INF/container.xml")).getElementsByTagNameNS("*", "rootfile"); if (roots.getLength() > 0) opf = ((Element) roots.item(0)).getAttribute("full-path"); } if (opf == null) for (String k : entries.keySet()) if (k.endsWith(".opf")) { opf = k; break; } if (opf == null || !entries.containsKey(opf)) throw new IllegalArgumentException("EPUB 읽기 순서 정보가 없습니다."); Document pkg = xml(entries.get(opf)); Map<String, String> manifest = new HashMap<>(); NodeList items = pkg.getElementsByTagNameNS("*", "item"); for (int i = 0; i < items.getLength(); i++) { Element e = (Element) items.item(i); manifest.put(e.getAttribute("id"), e.getAttribute("href")); } NodeList spine = pkg.getElementsByTagNameNS("*", "itemref"); if (spine.getLength() == 0) throw new IllegalArgumentException("EPUB 읽기 순서가 비어 있습니다."); for (int i = 0; i < spine.getLength(); i++) {
        // Items with linear set to no are skipped. The href resolves against the package path, so
        // OEBPS/content.opf with text/ch1.xhtml gives OEBPS/text/ch1.xhtml; a result that is
        // absolute, has an authority, starts with a slash or ../, or names no kept entry is
        // refused. The size check runs after each chapter, so a long spine stops early.
        Element ref = (Element) spine.item(i); if ("no".equals(ref.getAttribute("linear"))) continue; String href = manifest.get(ref.getAttribute("idref")); if (href == null) throw new IllegalArgumentException("EPUB 본문 연결이 잘못되었습니다."); URI uri = new URI(opf).resolve(href).normalize(); if (uri.isAbsolute() || uri.getAuthority() != null || uri.getPath().startsWith("/") || uri.getPath().startsWith("../") || !entries.containsKey(uri.getPath())) throw new IllegalArgumentException("EPUB 내부 경로를 확인해 주세요."); NodeList body = xml(entries.get(uri.getPath())).getElementsByTagNameNS("*", "body"); if (body.getLength() == 0) throw new IllegalArgumentException("EPUB 본문이 없습니다."); html.append(safe(body.item(0))); if (html.length() > 4000000) throw new IllegalArgumentException("문서 본문이 너무 큽니다."); }
    }
    // The HTML and the text derived from it have separate caps.
    if (html.length() > 4000000) throw new IllegalArgumentException("문서 본문이 너무 큽니다."); String plain = plain(html.toString()); if (plain.length() > 2000000) throw new IllegalArgumentException("문서 텍스트가 너무 큽니다."); return new Content(plain, html.toString());
  }
  /**
   * Maps "numId:ilvl" to the numFmt value by resolving each num through its abstractNumId.
   * Example: num 3 pointing at abstract 1, whose level 0 has numFmt decimal, gives "3:0" to
   * "decimal". Levels without numFmt and nums whose abstract is unknown add nothing.
   */
  private static Map<String, String> numbering(byte[] bytes) throws Exception { Map<String, String> out = new HashMap<>(); if (bytes == null) return out; Document d = xml(bytes); Map<String, Map<String, String>> abstracts = new HashMap<>(); NodeList list = d.getElementsByTagNameNS("*", "abstractNum"); for (int i = 0; i < list.getLength(); i++) { Element node = (Element) list.item(i); Map<String, String> levels = new HashMap<>(); for (Element lvl : descendants(node, "lvl")) { List<Element> fmt = descendants(lvl, "numFmt"); if (!fmt.isEmpty()) levels.put(attr(lvl, "ilvl"), attr(fmt.get(0), "val")); } abstracts.put(attr(node, "abstractNumId"), levels); } NodeList nums = d.getElementsByTagNameNS("*", "num"); for (int i = 0; i < nums.getLength(); i++) { Element node = (Element) nums.item(i); List<Element> ref = descendants(node, "abstractNumId"); if (ref.isEmpty()) continue; Map<String, String> levels = abstracts.get(attr(ref.get(0), "val")); if (levels != null) for (Map.Entry<String, String> e : levels.entrySet()) out.put(attr(node, "numId") + ":" + e.getKey(), e.getValue()); } return out; }
  /**
   * heading1 to heading6 styles become h1 to h6. A numbered paragraph becomes a list item only
   * when it is not a heading and its numId is not 0, which Word writes for removed numbering. A
   * missing ilvl means level 0, and a "bullet" or unknown format gives ul while any other format
   * gives ol.
   */
  private static String word(Element n, Map<String, String> types) { String t = tag(n); StringBuilder x = new StringBuilder(); if (t.equals("p")) { String wrap = "p", cls = ""; String pageBreak = ""; for (Element v : descendants(n, "pageBreakBefore")) if (!Arrays.asList("0", "false", "off").contains(attr(v, "val"))) pageBreak = "<hr class=\"doc-page-break\"/>"; for (Element v : descendants(n, "pStyle")) { String s = attr(v, "val").toLowerCase(Locale.ROOT); if (s.matches("heading[1-6]")) wrap = "h" + s.charAt(s.length() - 1); } for (Element v : descendants(n, "jc")) if (Arrays.asList("center", "right").contains(attr(v, "val"))) cls = " class=\"doc-align-" + attr(v, "val") + "\""; for (Element c : children(n)) if (!tag(c).equals("pPr")) x.append(word(c, types)); List<Element> ids = descendants(n, "numId"); if (wrap.equals("p") && !ids.isEmpty() && !attr(ids.get(0), "val").equals("0")) { List<Element> levels = descendants(n, "ilvl"); String type = types.getOrDefault(attr(ids.get(0), "val") + ":" + (levels.isEmpty() ? "0" : attr(levels.get(0), "val")), "bullet"); String list = type.equals("bullet") ? "ul" : "ol"; return pageBreak + pageParts(x.toString(), "<" + list + "><li>", "</li></" + list + ">"); } return pageBreak + pageParts(x.toString(), "<" + wrap + cls + ">", "</" + wrap + ">"); }
    // A run's text comes from its children except rPr, but the formatting marks are looked up
    // across the whole run, rPr included.
    if (t.equals("r")) {
      for (Element c : children(n)) { if (!tag(c).equals("rPr")) x.append(word(c, types)); }
      String body = x.toString();
      for (String tag : Arrays.asList("b", "i", "u", "strike")) {
        List<Element> marks = descendants(n, tag);
        // A mark with no val, or any val other than 0, false or none, is on; only the first match
        // of each mark counts.
        if (!marks.isEmpty() && !Arrays.asList("0", "false", "none").contains(attr(marks.get(0), "val"))) {
          String htmlTag = tag.equals("strike") ? "s" : tag;
          // Each mark wraps every page piece separately, and the inserted break rule is turned
          // back into a form feed so the enclosing paragraph still splits there. Example: bold A,
          // page break, B becomes two bold pieces around a form feed. Bold ends innermost and
          // strike outermost.
          body = pageParts(body, "<" + htmlTag + ">", "</" + htmlTag + ">").replace("<hr class=\"doc-page-break\"/>", "\f");
        }
      }
      return body;
    }
    // Text is escaped so document content cannot form markup.
    if (t.equals("t")) return esc(n.getTextContent());
    // Explicit page breaks and last rendered ones become form feeds for pageParts; other br and cr
    // become a br element and a tab four non-breaking spaces. Drawings, pictures, field
    // instructions and deleted text vanish with their contents. tbl, tr and tc map to table, tr
    // and td, and any other element is unwrapped, keeping its converted children.
    if (t.equals("lastRenderedPageBreak") || (t.equals("br") && "page".equals(attr(n, "type")))) return "\f"; if (t.equals("br") || t.equals("cr")) return "<br/>"; if (t.equals("tab")) return "&#160;&#160;&#160;&#160;"; if (t.equals("drawing") || t.equals("pict") || t.equals("instrText") || t.equals("del")) return ""; for (Element c : children(n)) x.append(word(c, types)); String wrap = t.equals("tbl") ? "table" : t.equals("tr") ? "tr" : t.equals("tc") ? "td" : ""; return wrap.isEmpty() ? x.toString() : "<" + wrap + ">" + x + "</" + wrap + ">"; }
  // A form feed marks a page break; each page is wrapped separately and the breaks become <hr> elements.
  private static String pageParts(String body, String open, String close) { String[] pages = body.split("\f", -1); StringBuilder out = new StringBuilder(); for (int i = 0; i < pages.length; i++) { if (i > 0) out.append("<hr class=\"doc-page-break\"/>"); if (!pages[i].isEmpty()) out.append(open).append(pages[i]).append(close); } return out.length() == 0 ? open + close : out.toString(); }
  /**
   * Comments, CDATA, processing instructions and every other node that is neither text nor element
   * yield nothing. Names are lowercased before both set lookups, and br and hr are written
   * self-closed so plain can reparse the result as XML.
   */
  private static String safe(Node n) { if (n.getNodeType() == Node.TEXT_NODE) return esc(n.getTextContent()); if (n.getNodeType() != Node.ELEMENT_NODE) return ""; String t = tag(n).toLowerCase(Locale.ROOT); if (DROP.contains(t)) return ""; StringBuilder x = new StringBuilder(); for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) x.append(safe(c)); if (!ALLOWED.contains(t)) return x.toString(); return t.equals("br") || t.equals("hr") ? "<" + t + "/>" : "<" + t + ">" + x + "</" + t + ">"; }
  /**
   * The generated HTML is reparsed as XML, which works because br and hr are self-closed. Each
   * top-level element's text, and each bare top-level text that is not blank, is followed by a
   * blank line.
   */
  private static String plain(String html) throws Exception { Document d = xml(("<body>" + html + "</body>").getBytes(StandardCharsets.UTF_8)); StringBuilder out = new StringBuilder(); for (Node c = d.getDocumentElement().getFirstChild(); c != null; c = c.getNextSibling()) { String text = c.getTextContent(); if (c instanceof Element || !text.isBlank()) out.append(c instanceof Element ? text : text.strip()).append("\n\n"); } return out.toString(); }
}
