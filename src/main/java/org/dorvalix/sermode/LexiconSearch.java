/*
 * Finds lexicon entries for a query. Each code point is folded through a cache the caller
 * supplies: it is lowercased, NFKD-decomposed and stripped of marks, and a final sigma becomes a
 * plain sigma. Queries shaped like H/G codes become number patterns that ignore leading zeros.
 * studyEntries and textEntries split a paged JSON document or plain text into Entry objects at
 * each code heading. search then groups those entries into exact, headword and body hits and
 * returns one page of them. firstMatch and allMatch map a match in folded text back to offsets in
 * the original text.
 */
package org.dorvalix.sermode;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Matcher for lexicon entries headed by Strong's-style codes (H/G numbers). */
final class LexiconSearch {
  private LexiconSearch() {}

  /**
   * Accepts H or G, any leading zeros, then 1 to 5 digits. code() drops the zeros, so "g007496"
   * becomes "G7496".
   */
  private static final Pattern CODE = Pattern.compile("^([HG])0*(\\d{1,5})$", Pattern.CASE_INSENSITIVE);
  /**
   * Matches a whole trimmed block such as a code alone, or a code followed by a title after a
   * middle dot, em dash or en dash.
   */
  private static final Pattern HEADING = Pattern.compile("^([HG]\\d{1,5})(?:\\s*[·—–]\\s*([^\\n]+))?$", Pattern.CASE_INSENSITIVE);
  /**
   * Has the same shape as HEADING but works per line in multiline text and allows a trailing
   * carriage return, so CRLF files match.
   */
  private static final Pattern TEXT_HEADING = Pattern.compile(
      "^([HG]\\d{1,5})[\\t ]*(?:[·—–][\\t ]*([^\\r\\n]+))?\\r?$",
      Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
  /**
   * Only a "lemma:" line that follows a newline counts, so the entry's own first line can never
   * match.
   */
  private static final Pattern LEMMA = Pattern.compile(
      "\\nlemma:[\\t ]*([^\\r\\n]+)",
      Pattern.CASE_INSENSITIVE);

  static String code(String value) {
    Matcher m = CODE.matcher(value);
    // Returns an empty string, not null, when the value is not a code; callers test this with
    // isEmpty().
    return m.matches() ? m.group(1).toUpperCase(Locale.ROOT) + Integer.parseInt(m.group(2)) : "";
  }

  /**
   * 한 코드 포인트를 소문자·NFKD로 접고 결합 부호를 뺀다. 결과 캐시는 4096개까지만 채운다.
   */
  static String fold(int c, Map<Integer, String> cache) {
    // ASCII fast path: only A to Z are lowered, and nothing is stored in the cache.
    if (c < 128)
      return String.valueOf((char) (c >= 'A' && c <= 'Z' ? c + 32 : c));
    String cached = cache.get(c);
    if (cached != null)
      return cached;
    String n = Normalizer.normalize(new String(Character.toChars(c)), Normalizer.Form.NFKD)
        .toLowerCase(Locale.ROOT);
    StringBuilder out = new StringBuilder();
    // For example, é decomposes to e plus a combining acute accent; the accent is dropped here,
    // which gives "e".
    for (int i = 0; i < n.length(); ) {
      int g = n.codePointAt(i);
      i += Character.charCount(g);
      int t = Character.getType(g);
      if (t != Character.NON_SPACING_MARK && t != Character.COMBINING_SPACING_MARK
          && t != Character.ENCLOSING_MARK)
        out.appendCodePoint(g == 'ς' ? 'σ' : g);
    }
    String result = out.toString();
    // After 4096 entries, new results are still computed but no longer kept, which bounds the
    // cache size.
    if (cache.size() < 4096)
      cache.put(c, result);
    return result;
  }

  static String normalize(String value, Map<Integer, String> cache) {
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); ) {
      int c = value.codePointAt(i);
      i += Character.charCount(c);
      out.append(fold(c, cache));
    }
    return out.toString();
  }

  /**
   * 일반 검색어는 그대로, 원형 번호(G07496)는 앞의 0을 달리 써도 찾는다.
   */
  private static Pattern pattern(String term, String code) {
    // The code arrives uppercased but the text is folded to lower case, so "G7496" becomes the
    // pattern (?<![a-z0-9_])g0*7496(?![a-z0-9_]). That pattern matches "g07496" but not "g74960".
    return Pattern.compile(code.isEmpty()
            ? Pattern.quote(term)
            : "(?<![a-z0-9_])" + code.substring(0, 1).toLowerCase(Locale.ROOT) + "0*" + code.substring(1)
                + "(?![a-z0-9_])");
  }

  /** 문자·숫자 경계를 지키는 단어 단위 패턴. 원형 번호면 번호 패턴을 쓴다. */
  static Pattern wholeWordPattern(String query) {
    String code = code(query);
    // The boundaries treat any Unicode letter, digit or underscore as part of a word, so a term
    // inside a longer word does not match.
    return code.isEmpty() ? Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(query) + "(?![\\p{L}\\p{N}_])") : pattern(query, code);
  }

  static int[] firstMatch(String text, String query, Map<Integer, String> cache) {
    return firstMatch(text, query, cache, false);
  }

  private static int[] firstMatch(String text, String query, Map<Integer, String> cache,
      boolean wholeWord) {
    // Query and text go through the same fold, so matching ignores case and accents.
    String q = normalize(query, cache);
    if (q.isEmpty())
      return null;
    Pattern pattern = wholeWord ? wholeWordPattern(q) : pattern(q, code(q));
    Matcher m = pattern.matcher(normalize(text, cache));
    if (!m.find())
      return null;
    int start = m.start(), end = m.end();
    int normalized = 0, originalStart = -1;
    // 정규화된 문자열의 위치를 원문 위치로 되돌린다.
    for (int i = 0; i < text.length(); ) {
      int c = text.codePointAt(i);
      int width = fold(c, cache).length();
      // The original start is the first code point whose folded output reaches past the match
      // start. For example, "ﬁx" folds to "fix", and a match of "x" at folded offsets 2 to 3 maps
      // back to original offsets 1 to 2.
      if (originalStart < 0 && normalized + width > start)
        originalStart = i;
      normalized += width;
      i += Character.charCount(c);
      // The method returns once the folded length reaches the match end. If a match ends inside
      // one folded code point, the range therefore covers that whole original code point.
      if (normalized >= end)
        return new int[] { originalStart, i };
    }
    return null;
  }

  /**
   * 한 필드에서 one 또는 "two, three" 형태로 여러 단어를 구분해 읽는다. 큰따옴표 안의 쉼표는 단어의 일부다.
   */
  static List<String> queryTerms(String query) {
    // Null, blank or over-160-character queries are rejected before parsing.
    if (query == null || query.trim().isEmpty() || query.length() > 160)
      throw new IllegalArgumentException("검색어를 160자 이내로 입력해 주세요.");
    List<String> terms = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean quoted = false, closed = false;
    for (char c : query.trim().toCharArray()) {
      // Straight and curly quotes all toggle the same state, so a curly opening quote can be
      // closed by a straight one. Quote characters are never kept in a term.
      if (c == '"' || c == '“' || c == '”') {
        quoted = !quoted;
        // closed marks that a quoted part just ended. Any non-space character after it and before
        // a comma is rejected, as in "a"b.
        closed = !quoted;
      } else if ((c == ',' || c == '，') && !quoted) {
        if (current.toString().trim().isEmpty())
          throw new IllegalArgumentException("쉼표 사이에 찾을 단어를 입력해 주세요.");
        terms.add(current.toString().trim());
        current.setLength(0);
        closed = false;
      } else {
        if (closed && !Character.isWhitespace(c))
          throw new IllegalArgumentException("각 검색어를 쉼표로 구분해 주세요.");
        current.append(c);
      }
    }
    if (quoted)
      throw new IllegalArgumentException("검색어의 따옴표를 닫아 주세요.");
    if (current.toString().trim().isEmpty())
      throw new IllegalArgumentException("쉼표 사이에 찾을 단어를 입력해 주세요.");
    terms.add(current.toString().trim());
    // Duplicates are removed with first-seen order kept, and the 8-term limit applies afterwards.
    // Nine terms that include one repeat therefore pass.
    List<String> unique = new ArrayList<>(new LinkedHashSet<>(terms));
    if (unique.size() > 8)
      throw new IllegalArgumentException("한 번에 8개 단어까지 함께 검색할 수 있습니다.");
    return unique;
  }

  static int[] allMatch(String text, List<String> terms, Map<Integer, String> cache) {
    return allMatch(text, terms, cache, false);
  }

  static int[] allMatch(String text, List<String> terms, Map<Integer, String> cache,
      boolean wholeWord) {
    // The result spans from the earliest start to the latest end over all terms. It is null as
    // soon as any term is not found.
    int start = Integer.MAX_VALUE, end = 0;
    for (String term : terms) {
      int[] range = firstMatch(text, term, cache, wholeWord);
      if (range == null)
        return null;
      start = Math.min(start, range[0]);
      end = Math.max(end, range[1]);
    }
    return new int[] { start, end };
  }

  /**
   * Holds one lexicon entry. code and headword come from its heading, text grows as following
   * blocks are appended, and source holds the location fields that are copied into each search
   * result.
   */
  static final class Entry {
    final String code;
    final String headword;
    final JSONObject source;
    final StringBuilder text;

    Entry(String code, String headword, String text, JSONObject source) {
      this.code = code;
      this.headword = headword;
      this.text = new StringBuilder(text);
      this.source = source;
    }
  }

  /** 문서의 원형 번호 heading 블록을 기준으로 뒤따르는 블록을 묶어 항목 단위로 나눈다. */
  static List<Entry> studyEntries(JSONObject document) throws Exception {
    List<Entry> entries = new ArrayList<>();
    Entry current = null;
    JSONArray pages = document.getJSONArray("pages");
    for (int pageIndex = 0; pageIndex < pages.length(); pageIndex++) {
      JSONObject page = pages.getJSONObject(pageIndex);
      JSONArray blocks = page.getJSONArray("blocks");
      for (int blockIndex = 0; blockIndex < blocks.length(); blockIndex++) {
        JSONObject block = blocks.getJSONObject(blockIndex);
        String text = block.getString("text");
        Matcher match = HEADING.matcher(text.trim());
        // A block starts a new entry only when its type is heading and its whole trimmed text has
        // the code shape. Blocks before the first such heading are skipped.
        if (block.optString("type").equals("heading") && match.matches()) {
          current = new Entry(
              code(match.group(1)),
              match.group(2) == null ? "" : match.group(2).trim(),
              text,
              new JSONObject().put("page", page.getInt("number"))
                  .put("label", page.getString("label"))
                  .put("blockId", block.getString("id")));
          entries.add(current);
        } else if (current != null) {
          current.text.append("\n\n").append(text);
          if (current.text.length() > 100_000)
            return null; // 지나치게 큰 항목이 있으면 항목 분할을 포기한다.
        }
      }
    }
    // Returns null rather than an empty list when no code heading was found.
    return entries.isEmpty() ? null : entries;
  }

  /** TXT 사전을 줄 머리의 원형 번호 heading 기준으로 항목 단위로 나눈다. */
  static List<Entry> textEntries(String text) throws Exception {
    List<Entry> entries = new ArrayList<>();
    Matcher matcher = TEXT_HEADING.matcher(text);
    int start = -1;
    String startCode = "", startHeadword = "";
    while (matcher.find()) {
      // Each heading closes the previous entry, which runs from that entry's heading up to this
      // one. The last entry runs to the end of the text.
      if (start >= 0)
        addTextEntry(entries, text, start, matcher.start(), startCode, startHeadword);
      start = matcher.start();
      startCode = code(matcher.group(1));
      startHeadword = matcher.group(2) == null ? "" : matcher.group(2).trim();
    }
    if (start >= 0)
      addTextEntry(entries, text, start, text.length(), startCode, startHeadword);
    return entries.isEmpty() ? null : entries;
  }

  private static void addTextEntry(List<Entry> entries, String text, int start, int end,
      String code, String headword) throws Exception {
    String entry = text.substring(start, end).trim();
    // A heading without a title falls back to the first "lemma:" line in the entry body.
    if (headword.isEmpty()) {
      Matcher lemma = LEMMA.matcher(entry);
      if (lemma.find())
        headword = lemma.group(1).trim();
    }
    // offset is the heading's character position in the whole text.
    entries.add(new Entry(code, headword, entry, new JSONObject().put("offset", start)));
  }

  static JSONObject search(List<Entry> entries, String query, int offset, int count) throws Exception {
    return search(entries, query, offset, count, false, null);
  }

  /**
   * 번호·표제어 일치, 표제어 부분 일치(또는 주어진 원형 후보), 본문 일치 순으로 모아
   * offset부터 count개를 JSON으로 만든다.
   */
  static JSONObject search(List<Entry> entries, String query, int offset, int count,
      boolean expectedOnly, JSONArray expectedCodes) throws Exception {
    Map<Integer, String> cache = new HashMap<>();
    String q = normalize(query.trim(), cache);
    String queryCode = code(q);
    Pattern pattern = pattern(q, queryCode);
    List<Entry> codeHits = new ArrayList<>(), titleHits = new ArrayList<>(), bodyHits = new ArrayList<>();
    Set<String> wantedCodes = new HashSet<>();
    // Expected codes are read only when expectedOnly is set. More than 64 are rejected, and values
    // that are not codes are ignored.
    if (expectedOnly && expectedCodes != null) {
      if (expectedCodes.length() > 64)
        throw new IllegalArgumentException("원형 후보가 너무 많습니다.");
      for (int i = 0; i < expectedCodes.length(); i++) {
        String code = code(expectedCodes.getString(i));
        if (!code.isEmpty())
          wantedCodes.add(code);
      }
    }
    // An empty folded query matches nothing. Otherwise each entry falls into at most one bucket,
    // checked in the order shown.
    if (!q.isEmpty()) for (Entry entry : entries) {
      String headword = normalize(entry.headword, cache);
      // A code query compares codes exactly, so "h0430" and "H430" find the same entry. A plain
      // query needs the folded headword to equal it.
      if (!queryCode.isEmpty() ? entry.code.equals(queryCode) : headword.equals(q))
        codeHits.add(entry);
      else if (expectedOnly) {
        // 원형 후보가 주어지면 그 번호의 항목만 더한다.
        if (wantedCodes.contains(entry.code))
          titleHits.add(entry);
      } else if (queryCode.isEmpty() && headword.contains(q))
        titleHits.add(entry);
      else if (pattern.matcher(normalize(entry.text.toString(), cache)).find())
        bodyHits.add(entry);
    }
    // Joining the buckets sets the ranking: exact hits first, then headword or wanted-code hits,
    // then body hits, each in entry order.
    codeHits.addAll(titleHits);
    codeHits.addAll(bodyHits);
    JSONArray results = new JSONArray();
    // For example, with 25 hits, offset 20 and count 10, end is 25. That gives five results,
    // nextOffset 25 and complete true.
    int end = Math.min(codeHits.size(), offset + count);
    for (int i = offset; i < end; i++) {
      Entry entry = codeHits.get(i);
      // Each result starts from a parsed copy of the entry's source, so the fields added here do
      // not change the stored entry.
      results.put(new JSONObject(entry.source.toString())
          .put("text", entry.text.toString())
          .put("entryCode", entry.code)
          .put("headword", entry.headword)
          .put("entryTitle", entry.code + (entry.headword.isEmpty() ? "" : " · " + entry.headword))
          .put("sourceLabel", "사전 항목"));
    }
    return new JSONObject().put("results", results).put("nextOffset", end).put("complete", end >= codeHits.size());
  }
}
