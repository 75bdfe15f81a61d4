/*
 * Parses, validates, installs and searches JSON study documents. parse decodes strict UTF-8,
 * pre-scans bracket nesting, builds the JSONObject and passes it to validate; validate uses
 * metadata to normalize bibliographic fields, and summary reuses the same method. install stores
 * the accepted bytes under their SHA-256 name. document rereads such a file, checks that its hash
 * matches the name, and keeps one parsed result in a soft-referenced cache keyed by path,
 * modification time and length. page and search both read through that cache; search either hands
 * off to LexiconSearch or scans block and note text in page order with offset paging.
 */
package org.dorvalix.sermode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class StudyResource {
  /**
   * Caps both the raw input accepted by parse and the file size accepted by document, which also
   * keeps the int cast in document in range.
   */
  static final int MAX_BYTES = 12_000_000;
  /**
   * These four fields form a one-entry cache that only document reads or writes, under its class
   * lock; if the soft reference is cleared, the next call simply reparses.
   */
  private static String cachedFile = "";
  private static long cachedModified = -1L;
  private static long cachedLength = -1L;
  private static SoftReference<JSONObject> cached = new SoftReference<>(null);

  private StudyResource() {}

  private static IllegalArgumentException invalid() {
    return new IllegalArgumentException("추출 자료의 형식이나 각주 연결이 잘못되었습니다. 다시 추출한 파일을 선택해 주세요.");
  }

  /**
   * With %02x a negative byte is formatted as its unsigned value, so 0xFF becomes "ff" and a
   * SHA-256 digest always yields 64 lowercase hex characters, matching the file-name pattern in
   * document.
   */
  private static String hex(byte[] bytes) {
    StringBuilder result = new StringBuilder();
    for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value));
    return result.toString();
  }

  private static String hash(byte[] bytes) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  private static boolean text(Object value, int limit) {
    return value instanceof String && ((String) value).length() <= limit;
  }

  /**
   * Accepts a Number only if its double and long values agree, so 3.0 passes and 3.5 fails; a
   * string "3" fails. Passing the same minimum and maximum pins an exact value, as with schema 1
   * or page number p + 1.
   */
  private static boolean integer(Object value, int minimum, int maximum) {
    return value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()
      && ((Number) value).longValue() >= minimum && ((Number) value).longValue() <= maximum;
  }

  private static boolean id(String value) {
    return value.matches("[a-zA-Z0-9._:-]{1,120}");
  }

  /**
   * Inputs shorter than two bytes are rejected; the REPORT actions make malformed UTF-8 throw a
   * CharacterCodingException instead of being replaced.
   */
  static JSONObject parse(byte[] bytes) throws Exception {
    if (bytes.length < 2 || bytes.length > MAX_BYTES) throw invalid();
    String raw = StandardCharsets.UTF_8.newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
      .decode(ByteBuffer.wrap(bytes)).toString();
    // Check bracket balance and nesting depth outside of string literals before parsing.
    int depth = 0;
    boolean inside = false;
    boolean escaped = false;
    for (int i = 0; i < raw.length(); i++) {
      char current = raw.charAt(i);
      if (inside) {
        // The escape flag consumes exactly one character after a backslash, so in "a\\" the final
        // quote still closes the string while in "a\"" it does not.
        if (escaped) escaped = false;
        else if (current == '\\') escaped = true;
        else if (current == '"') inside = false;
      } else if (current == '"') inside = true;
      else if (current == '{' || current == '[') {
        // Limiting depth to 48 bounds nesting before the JSON parser ever sees the text.
        if (++depth > 48) throw invalid();
      } else if (current == '}' || current == ']') {
        if (--depth < 0) throw invalid();
      }
    }
    // Rejects an unclosed bracket or a string still open at the end of input.
    if (depth != 0 || inside) throw invalid();
    JSONObject value = new JSONObject(raw);
    validate(value);
    return value;
  }

  /**
   * Failures surface either as invalid() or as a JSONException from getJSONObject, getJSONArray or
   * getString when a required key is missing or of the wrong type. Optional meta strings default
   * to "" so an absent field passes but a present non-string fails.
   */
  static void validate(JSONObject study) throws Exception {
    if (!"sermode-study".equals(study.optString("format")) || !integer(study.opt("schema"), 1, 1)) throw invalid();
    JSONObject metadata = study.getJSONObject("meta");
    JSONObject source = metadata.getJSONObject("source");
    JSONArray pages = study.getJSONArray("pages");
    JSONArray entries = study.getJSONArray("index");
    int pageCount = pages.length();
    // source.pages must equal the actual page count exactly, and title must be non-blank after
    // trimming.
    if (pageCount < 1 || pageCount > 3000 || entries.length() > 20000
      || !text(metadata.opt("title"), 300) || metadata.getString("title").trim().isEmpty()
      || !text(metadata.has("author") ? metadata.opt("author") : "", 200)
      || !text(metadata.has("edition") ? metadata.opt("edition") : "", 100)
      || !text(metadata.has("notice") ? metadata.opt("notice") : "", 12000)
      || !text(metadata.has("extraction") ? metadata.opt("extraction") : "", 2000)
      || !source.optString("sha256").matches("[a-f0-9]{64}")
      || !integer(source.opt("pages"), pageCount, pageCount)
      || !integer(source.opt("bytes"), 1, 2_000_000_000)) throw invalid();
    // Called only for its checks; the normalized result is discarded here.
    metadata(metadata);
    // Both maps send an id to its 1-based page. Because put returns the previous value, a non-null
    // return reveals a duplicate id anywhere in the document, not just on one page.
    Map<String, Integer> blockPages = new HashMap<>();
    Map<String, Integer> notePages = new HashMap<>();
    int total = 0;
    // The first pass only collects ids and counts. Refs are checked in a second pass because a ref
    // may name a note on a later page.
    for (int p = 0; p < pageCount; p++) {
      JSONObject page = pages.getJSONObject(p);
      JSONArray blocks = page.getJSONArray("blocks");
      JSONArray notes = page.getJSONArray("notes");
      JSONArray noteLinks = page.getJSONArray("noteLinks");
      if (!integer(page.opt("number"), p + 1, p + 1) || !text(page.opt("label"), 50)
        || !text(page.optString("header", ""), 1000)
        || blocks.length() > 1000 || notes.length() > 500 || noteLinks.length() > 500) throw invalid();
      for (int b = 0; b < blocks.length(); b++) {
        JSONObject block = blocks.getJSONObject(b);
        String blockId = block.getString("id");
        if (!id(blockId) || blockPages.put(blockId, p + 1) != null
          || !Arrays.asList("paragraph", "heading", "quote", "table", "figure").contains(block.optString("type"))
          || !text(block.opt("text"), 100000) || (block.has("html") && !text(block.opt("html"), 250000))
          || block.getJSONArray("refs").length() > 500) throw invalid();
        if (block.optString("type").equals("figure")) validateImage(block);
        total++;
      }
      for (int n = 0; n < notes.length(); n++) {
        JSONObject note = notes.getJSONObject(n);
        String noteId = note.getString("id");
        JSONArray links = note.getJSONArray("source");
        if (!id(noteId) || notePages.put(noteId, p + 1) != null
          || !integer(note.opt("page"), p + 1, p + 1) || !text(note.opt("label"), 20)
          || !text(note.opt("text"), 100000) || (note.has("html") && !text(note.opt("html"), 250000))
          || links.length() < 1 || links.length() > pageCount) throw invalid();
        // Each source link must point to the note's own page or a later one, never an earlier
        // page.
        for (int l = 0; l < links.length(); l++) {
          if (!integer(links.getJSONObject(l).opt("page"), p + 1, pageCount)) throw invalid();
        }
        total++;
      }
    }
    // total counts blocks plus notes over all pages.
    if (total > 150000) throw invalid();
    for (int p = 0; p < pageCount; p++) {
      JSONObject page = pages.getJSONObject(p);
      JSONArray blocks = page.getJSONArray("blocks");
      JSONArray noteLinks = page.getJSONArray("noteLinks");
      for (int b = 0; b < blocks.length(); b++) {
        JSONObject block = blocks.getJSONObject(b);
        JSONArray refs = block.getJSONArray("refs");
        // Refs must be ordered and non-overlapping within the block text. For text of length 10,
        // [2,5] then [5,8] passes, but [2,5] then [4,6] fails because 4 is less than the previous
        // end of 5.
        int previousEnd = 0;
        for (int r = 0; r < refs.length(); r++) {
          JSONObject ref = refs.getJSONObject(r);
          if (!integer(ref.opt("start"), previousEnd, block.getString("text").length())
            || !integer(ref.opt("end"), ref.getInt("start") + 1, block.getString("text").length())
            || !integer(ref.opt("notePage"), 1, pageCount) || !text(ref.opt("noteId"), 120)
            || !Objects.equals(notePages.get(ref.optString("noteId")), ref.optInt("notePage"))
            || !text(ref.opt("label"), 20)) throw invalid();
          previousEnd = ref.getInt("end");
        }
      }
      for (int l = 0; l < noteLinks.length(); l++) {
        JSONObject link = noteLinks.getJSONObject(l);
        if (!integer(link.opt("page"), 1, pageCount) || !text(link.opt("id"), 120)
          || !Objects.equals(notePages.get(link.optString("id")), link.optInt("page"))
          || !text(link.opt("label"), 20)) throw invalid();
      }
    }
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);
      // Without endChapter the range stays within chapter.
      int chapter = entry.optInt("chapter");
      int endChapter = entry.optInt("endChapter", chapter);
      // Verse order is enforced only within one chapter, so a range like 3:16 to 4:2 is allowed.
      // blockId must name a block on the stated page.
      if (!Arrays.asList(BibleCanon.BOOKS).contains(entry.optString("book"))
        || !integer(entry.opt("chapter"), 1, 150)
        || !integer(entry.has("endChapter") ? entry.opt("endChapter") : chapter, chapter, 150)
        || !integer(entry.opt("verse"), 1, 176) || !integer(entry.opt("end"), 1, 176)
        || (endChapter == chapter && entry.optInt("end") < entry.optInt("verse"))
        || !integer(entry.opt("page"), 1, pageCount) || !Objects.equals(blockPages.get(entry.optString("blockId")), entry.optInt("page"))
        || !text(entry.opt("label"), 200)) throw invalid();
    }
  }

  /**
   * Base64 decoding errors throw IllegalArgumentException, the same type invalid() produces. The
   * area limit is 2,000,000 pixels even though each side may reach 5000.
   */
  private static void validateImage(JSONObject block) throws Exception {
    JSONObject image = block.getJSONObject("image");
    String encoded = image.optString("base64");
    int width = image.optInt("width");
    int height = image.optInt("height");
    if (!"image/png".equals(image.optString("mime")) || !integer(image.opt("width"), 1, 5000)
      || !integer(image.opt("height"), 1, 5000)
      || ((long) width * height) > 2_000_000L || encoded.length() > 1_000_000
      || !text(block.optString("caption", ""), 500)) throw invalid();
    byte[] png = Base64.getDecoder().decode(encoded);
    byte[] signature = new byte[] {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
    // Thirty-three bytes is the smallest PNG prefix holding the 8-byte signature plus a full IHDR
    // chunk: length, type, 13 data bytes and CRC.
    if (png.length < 33 || png.length > 750_000) throw invalid();
    for (int i = 0; i < signature.length; i++) if (png[i] != signature[i]) throw invalid();
    // The first chunk must be IHDR and its dimensions must match the declared ones.
    ByteBuffer buffer = ByteBuffer.wrap(png);
    // ByteBuffer reads big-endian by default, which matches PNG: the chunk type is at offset 12,
    // width at 16 and height at 20.
    if (buffer.getInt(12) != 0x49484452 || buffer.getInt(16) != width || buffer.getInt(20) != height) throw invalid();
  }

  /**
   * Copies the five text fields with "" defaults, attaches normalized metadata only when it is
   * non-empty, and flags a comparison entry only by its presence. It returns the index array and a
   * page count, not the pages themselves.
   */
  static JSONObject summary(JSONObject study) throws Exception {
    JSONObject meta = study.getJSONObject("meta");
    JSONObject result = new JSONObject();
    JSONObject metadata = metadata(meta);
    for (String key : Arrays.asList("title", "author", "edition", "notice", "extraction")) result.put(key, meta.optString(key, ""));
    if (metadata.length() > 0) result.put("metadata", metadata);
    if (meta.has("comparison")) result.put("comparisonCandidate", true);
    return result.put("source", meta.getJSONObject("source")).put("index", study.getJSONArray("index"))
      .put("pages", study.getJSONArray("pages").length());
  }

  /**
   * The length limit applies before trimming, so padded input counts toward it.
   */
  private static String bibliographyString(Object value, int limit) {
    if (!text(value, limit)) throw invalid();
    return ((String) value).trim();
  }

  private static String bibliographyId(Object value) {
    String result = bibliographyString(value, 100);
    if (!result.matches("[A-Za-z0-9._:-]{1,100}")) throw invalid();
    return result;
  }

  /**
   * bibliographyId allows dots, but this second pattern forbids them. The prefix is added when
   * absent, so "abc" and "collection:abc" normalize to the same id; the 80-character limit applies
   * after prefixing.
   */
  private static String collectionId(Object value) {
    String result = bibliographyId(value);
    if (!result.matches("[A-Za-z0-9_:-]+")) throw invalid();
    if (!result.startsWith("collection:")) result = "collection:" + result;
    if (result.length() > 80) throw invalid();
    return result;
  }

  private static JSONArray bibliographyArray(Object value) {
    if (!(value instanceof JSONArray) || ((JSONArray) value).length() > 64) throw invalid();
    return (JSONArray) value;
  }

  private static JSONObject bibliographyObject(Object value) {
    if (!(value instanceof JSONObject)) throw invalid();
    return (JSONObject) value;
  }

  /**
   * Builds a new object containing only the recognized keys, each normalized, and throws for any
   * malformed recognized key.
   */
  static JSONObject metadata(JSONObject meta) throws Exception {
    JSONObject result = new JSONObject();
    for (String key : Arrays.asList("workTitle", "language", "genre"))
      if (meta.has(key)) result.put(key, bibliographyString(meta.opt(key), key.equals("workTitle") ? 300 : 80));
    for (String key : Arrays.asList("workId", "editionId"))
      if (meta.has(key)) result.put(key, "".equals(meta.opt(key)) ? "" : bibliographyId(meta.opt(key)));
    if (meta.has("collectionIds") || meta.has("collectionId")) {
      // collectionIds takes precedence; a lone collectionId is wrapped in a one-element array so
      // both forms share one path.
      JSONArray input = meta.has("collectionIds") ? bibliographyArray(meta.opt("collectionIds"))
        : new JSONArray().put(meta.opt("collectionId"));
      JSONArray output = new JSONArray();
      Set<String> seen = new HashSet<>();
      for (int i = 0; i < input.length(); i++) {
        String id = collectionId(input.opt(i));
        // Duplicates after normalization are dropped, keeping first-seen order.
        if (seen.add(id)) output.put(id);
      }
      result.put("collectionIds", output);
    }
    if (meta.has("collectionOrder")) {
      JSONObject order = bibliographyObject(meta.opt("collectionOrder"));
      JSONObject output = new JSONObject();
      if (order.length() > 64) throw invalid();
      Iterator<String> keys = order.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // Values must be whole numbers from 0 to 1000000, and keys are normalized like other
        // collection ids.
        if (!integer(order.opt(key), 0, 1000000)) throw invalid();
        output.put(collectionId(key), order.getInt(key));
      }
      result.put("collectionOrder", output);
    }
    if (meta.has("sourceLocations")) {
      JSONArray input = bibliographyArray(meta.opt("sourceLocations"));
      JSONArray output = new JSONArray();
      for (int i = 0; i < input.length(); i++) {
        JSONObject source = bibliographyObject(input.opt(i));
        JSONObject value = new JSONObject();
        // An empty collectionId is omitted from the location instead of rejected.
        if (source.has("collectionId") && !"".equals(source.opt("collectionId")))
          value.put("collectionId", collectionId(source.opt("collectionId")));
        for (String key : Arrays.asList("volume", "page", "column", "label"))
          if (source.has(key)) value.put(key, bibliographyString(source.opt(key), key.equals("label") ? 300 : 80));
        output.put(value);
      }
      result.put("sourceLocations", output);
    }
    if (meta.has("collections")) {
      JSONArray input = bibliographyArray(meta.opt("collections"));
      JSONArray output = new JSONArray();
      Map<String, String> ids = new HashMap<>();
      for (int i = 0; i < input.length(); i++) {
        JSONObject collection = bibliographyObject(input.opt(i));
        String id = collectionId(collection.opt("id"));
        String title = bibliographyString(collection.opt("title"), 300);
        // A duplicate id is rejected after normalization, so "abc" and "collection:abc" clash.
        if (title.isEmpty() || ids.containsKey(id)) throw invalid();
        // The type comes from type, else collectionType, else "collection"; the parent is read the
        // same way, with "" meaning no parent.
        String type = bibliographyString(collection.has("type") ? collection.opt("type")
          : collection.has("collectionType") ? collection.opt("collectionType") : "collection", 20);
        if (!Arrays.asList("collection", "series", "custom").contains(type)) throw invalid();
        Object parentSource = collection.has("parentId") ? collection.opt("parentId")
          : collection.has("parentCollectionId") ? collection.opt("parentCollectionId") : "";
        String parentId = "".equals(parentSource) ? "" : collectionId(parentSource);
        String description = collection.has("description")
          ? bibliographyString(collection.opt("description"), 2000) : "";
        ids.put(id, parentId);
        output.put(new JSONObject().put("id", id).put("title", title)
          .put("collectionType", type).put("parentCollectionId", parentId)
          .put("description", description));
      }
      // Reject cycles in the parent chain.
      for (String id : ids.keySet()) {
        Set<String> seen = new HashSet<>();
        String current = id;
        while (ids.containsKey(current)) {
          if (!seen.add(current)) throw invalid();
          current = ids.get(current);
        }
      }
      result.put("collections", output);
    }
    return result;
  }

  /**
   * Parsing first means invalid bytes are never written. Naming by content hash stores identical
   * uploads once, and an existing target is reused untouched.
   */
  static JSONObject install(byte[] bytes, File directory, String displayName) throws Exception {
    JSONObject study = parse(bytes);
    String sha256 = hash(bytes);
    File target = new File(directory, sha256 + ".study");
    if (!directory.exists() && !directory.mkdirs()) throw new IOException();
    if (!target.exists()) {
      // The temporary file sits in the target directory, and its data is synced before
      // DesktopFiles.replace moves it into place. The finally block attempts deletion whether or
      // not the replace succeeded.
      File temporary = File.createTempFile("study-", ".tmp", directory);
      try {
        try (FileOutputStream output = new FileOutputStream(temporary)) {
          output.write(bytes); output.getFD().sync();
        }
        if (!DesktopFiles.replace(temporary, target))
          throw new IOException();
      } finally {
        temporary.delete();
      }
    }
    return new JSONObject().put("name", displayName).put("size", bytes.length)
      .put("hash", sha256).put("file", target.getName()).put("format", "study").put("accessible", true)
      .put("pages", study.getJSONArray("pages").length()).put("study", summary(study));
  }

  /**
   * synchronized guards the static cache fields. The name check limits reads to files shaped like
   * install output, and recomputing the hash rejects a file whose bytes no longer match its name.
   * On a cache hit, callers share the same parsed instance.
   */
  private static synchronized JSONObject document(File file) throws Exception {
    if (!file.isFile() || file.length() > MAX_BYTES || !file.getName().matches("[a-f0-9]{64}\\.study")) throw invalid();
    JSONObject value = cached.get();
    if (value != null && cachedFile.equals(file.getAbsolutePath()) && cachedModified == file.lastModified()
      && cachedLength == file.length()) return value;
    // The int cast is safe because the length was checked against MAX_BYTES above.
    byte[] bytes = new byte[(int) file.length()];
    try (DataInputStream input = new DataInputStream(new FileInputStream(file))) { input.readFully(bytes); }
    if (!hash(bytes).equals(file.getName().substring(0, 64))) throw invalid();
    value = parse(bytes);
    cachedFile = file.getAbsolutePath();
    cachedModified = file.lastModified();
    cachedLength = file.length();
    cached = new SoftReference<>(value);
    return value;
  }

  /**
   * number is 1-based; 0 or anything past the last page is rejected.
   */
  static JSONObject page(File file, int number) throws Exception {
    JSONArray pages = document(file).getJSONArray("pages");
    if (number < 1 || number > pages.length()) throw invalid();
    return pages.getJSONObject(number - 1);
  }

  static JSONObject search(File file, String query, String scope, int offset, int limit) throws Exception {
    return search(file, query, scope, offset, limit, false);
  }

  static JSONObject search(File file, String query, String scope, int offset, int limit, boolean lexicon) throws Exception {
    return search(file, query, scope, offset, limit, lexicon, false, null);
  }

  /**
   * offset counts items scanned within the scope, not matches, and limit is at most 20 results per
   * call.
   */
  static JSONObject search(File file, String query, String scope, int offset, int limit, boolean lexicon, boolean lexiconExact, JSONArray lexiconCodes) throws Exception {
    if (query == null || query.trim().isEmpty() || query.length() > 160 || !Arrays.asList("all", "body", "notes").contains(scope)
      || offset < 0 || offset > 200000 || limit < 1 || limit > 20) throw invalid();
    List<String> terms = LexiconSearch.queryTerms(query);
    JSONObject document = document(file);
    // The lexicon path applies only when body text is in scope and the query yields exactly one
    // term. If studyEntries returns null, the plain scan below runs instead.
    if (lexicon && !scope.equals("notes") && terms.size() == 1) {
      List<LexiconSearch.Entry> studyEntries = LexiconSearch.studyEntries(document);
      if (studyEntries != null) return LexiconSearch.search(studyEntries, terms.get(0), offset, limit, lexiconExact, lexiconCodes);
    }
    JSONArray pages = document.getJSONArray("pages");
    JSONArray output = new JSONArray();
    int scanned = 0;
    // One cache is passed to every allMatch call made by this search.
    Map<Integer, String> matchCache = new HashMap<>();
    for (int p = 0; p < pages.length(); p++) {
      JSONObject page = pages.getJSONObject(p);
      for (String field : Arrays.asList("blocks", "notes")) {
        if (field.equals("notes") && scope.equals("body") || field.equals("blocks") && scope.equals("notes")) continue;
        JSONArray items = page.getJSONArray(field);
        for (int i = 0; i < items.length(); i++) {
          JSONObject item = items.getJSONObject(i);
          // Every in-scope item increments scanned, including skipped ones and non-matches, so
          // nextOffset resumes right after the last item examined.
          if (scanned++ < offset) continue;
          String text = item.getString("text");
          int[] first = LexiconSearch.allMatch(text, terms, matchCache, lexiconExact);
          if (first != null) {
            // The excerpt starts 100 characters before the match and reaches at least the match
            // end or 900 past its start, capped at 1800 characters and the text length. For a
            // match at 500 to 520, start is 400 and end is min(length, 2200, 1400), giving 1000
            // characters.
            int start = Math.max(0, first[0] - 100);
            int end = Math.min(text.length(), Math.min(start + 1800, Math.max(first[1], first[0] + 900)));
            // Keep surrogate pairs intact at the excerpt edges.
            if (start > 0 && start < text.length() && Character.isLowSurrogate(text.charAt(start))) start--;
            if (end > 0 && end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) end++;
            output.put(new JSONObject().put("text", text.substring(start, end)).put("page", p + 1)
              .put("label", page.getString("label"))
              .put(field.equals("notes") ? "noteId" : "blockId", item.getString("id"))
              .put("sourceLabel", field.equals("notes") ? "각주 " + item.getString("label") : "본문"));
            // Returns as soon as limit results exist, marked incomplete. scanned already includes
            // the matched item, so the next call starts after it.
            if (output.length() == limit) return new JSONObject().put("results", output)
              .put("nextOffset", scanned).put("complete", false);
          }
        }
      }
    }
    // complete is true only when every page in scope has been scanned.
    return new JSONObject().put("results", output).put("nextOffset", scanned).put("complete", true);
  }
}
