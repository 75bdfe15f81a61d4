/*
 * Searches a UTF-8 text resource for a query and returns JSON results that carry byte offsets,
 * 1-based page numbers and character offsets within the page. Page boundaries come from a ".idx"
 * file beside the resource. search checks the limits and folds the query through LexiconSearch,
 * then takes one of three paths. Queries of several terms go to searchRequired, which needs every
 * term inside one verse or paragraph. Small lexicon files are matched entry by entry, and all
 * other queries scan folded page text mapped back to bytes by MappedText. A byte-scanning call
 * reads roughly SCAN_BYTES from the cursor and reports nextOffset so the caller can resume from
 * there.
 */
package org.dorvalix.sermode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResourceSearch {
	/**
	 * Byte budget that one call scans from its cursor; it also caps the file size for the lexicon
	 * path, which reads the whole file.
	 */
	static final int SCAN_BYTES = 8 * 1024 * 1024;
	static final int MAX_RESULTS = 20;
	static final int MAX_QUERY = 160;
	static final int MAX_EXCERPT = 1800;

	private ResourceSearch() {
	}

	static JSONObject search(File resource, String query, long cursor, int limit) throws Exception {
		return search(resource, query, cursor, limit, false);
	}

	static JSONObject search(File resource, String query, long cursor, int limit, boolean lexicon)
			throws Exception {
		return search(resource, query, cursor, limit, lexicon, false, null);
	}

	static JSONObject search(File resource, String query, long cursor, int limit, boolean lexicon,
			boolean lexiconExact, JSONArray lexiconCodes) throws Exception {
		if (query == null || query.length() > MAX_QUERY || query.trim().isEmpty() || limit < 1 || limit > MAX_RESULTS) {
			throw invalid();
		}
		// In lexicon mode the cursor may pass the file length, up to 200,000, because the entry
		// path hands it to LexiconSearch.search as an int rather than using it as a byte offset.
		if (!resource.isFile() || resource.length() > 220_000_000L || cursor < 0 || cursor > (lexicon
				? Math.max(resource.length(), 200_000L) : resource.length())) {
			throw invalid();
		}
		long[] pages = readIndex(resource);
		// One fold cache is shared by normalize, MappedText and every LexiconSearch call in this
		// request.
		HashMap<Integer, String> fold = new HashMap<>();
		List<String> terms = LexiconSearch.queryTerms(query);
		String key = normalize(terms.get(0), fold);
		if (key.isEmpty()) throw invalid();
		if (terms.size() > 1) {
			if (cursor > resource.length()) throw invalid();
			return searchRequired(resource, terms, cursor, limit, pages, fold, lexiconExact);
		}
		// Small files that parse as lexicon entries are searched entry by entry.
		if (lexicon && resource.length() <= SCAN_BYTES) {
			byte[] source = new byte[(int) resource.length()];
			try (DataInputStream in = new DataInputStream(new FileInputStream(resource))) {
				in.readFully(source);
			}
			String text = decode(source);
			List<LexiconSearch.Entry> entries = LexiconSearch.textEntries(text);
			if (entries != null) {
				if (cursor > 200_000L) throw invalid();
				JSONObject found = LexiconSearch.search(entries, terms.get(0), (int) cursor, limit, lexiconExact, lexiconCodes);
				JSONArray foundResults = found.getJSONArray("results");
				for (int i = 0; i < foundResults.length(); i++) {
					JSONObject match = foundResults.getJSONObject(i);
					// LexiconSearch reports a char offset into the decoded text; re-encoding the
					// prefix turns it into bytes, so with text "가a" and offset 1 the byte offset
					// is 3.
					long absolute = text.substring(0, match.getInt("offset")).getBytes(StandardCharsets.UTF_8).length;
					int page = pageAt(pages, absolute);
					int chunkOffset = decode(Arrays.copyOfRange(source, (int) pages[page], (int) absolute)).length();
					match.put("offset", absolute).put("page", page + 1).put("chunkOffset", chunkOffset);
				}
				return found;
			}
		}
		// Every path below treats the cursor as a byte offset, so it must lie inside the file.
		if (cursor > resource.length()) throw invalid();
		String strongKey = strongKey(key);
		Pattern wholeWord = lexiconExact ? LexiconSearch.wholeWordPattern(key) : null;
		JSONArray results = new JSONArray();
		long position = cursor;
		long firstPosition = cursor;
		try (RandomAccessFile file = new RandomAccessFile(resource, "r")) {
			int page = pageAt(pages, position);
			while (position < resource.length() && page < pages.length - 1
					&& position - firstPosition < SCAN_BYTES) {
				long start = pages[page];
				long resumePosition = pages[page + 1];
				// A page that would push the scan past SCAN_BYTES is left for the next call, but
				// only after at least one page has been scanned, so each call makes progress.
				if (resumePosition - firstPosition > SCAN_BYTES && position > firstPosition) break;
				// Read one page ahead so that matches crossing the page end are found.
				int length = (int) (pages[Math.min(page + 2, pages.length - 1)] - start);
				byte[] bytes = new byte[length];
				file.seek(start);
				file.readFully(bytes);
				String text = decode(bytes);
				MappedText mapped = new MappedText(text, fold);
				Matcher exact = wholeWord == null ? null : wholeWord.matcher(mapped.text);
				int index = 0;
				while (index < mapped.text.length()) {
					int[] range = exact == null ? find(mapped.text, key, strongKey, index)
							: exact.find(index) ? new int[]{exact.start(), exact.end()} : null;
					if (range == null) break;
					// The matched range is in folded chars; starts and ends map it back to source
					// chars, and byteOffsets maps those to bytes from the page start.
					int matchStart = mapped.starts[range[0]];
					int matchEnd = mapped.ends[range[1] - 1];
					long absolute = start + mapped.byteOffsets[matchStart];
					// A match starting in the look-ahead page belongs to the next iteration;
					// breaking here stops it from being reported twice.
					if (absolute >= resumePosition) break;
					index = range[1];
					// index is advanced first, so matches before the cursor on the first page are
					// skipped without stalling the loop.
					if (absolute < position) continue;
					// Resuming at the match's end byte keeps the next call from returning the same
					// match again.
					long nextCursor = start + mapped.byteOffsets[matchEnd];
					results.put(new JSONObject()
							.put("text", excerpt(text, matchStart, matchEnd))
							.put("page", page + 1)
							.put("offset", absolute)
							.put("chunkOffset", matchStart));
					if (results.length() >= limit) return response(results, nextCursor, resource.length(), firstPosition);
				}
				position = resumePosition;
				page++;
			}
		}
		return response(results, position, resource.length(), firstPosition);
	}

	private static JSONObject searchRequired(File resource, List<String> terms, long cursor, int limit,
			long[] pages, Map<Integer, String> fold, boolean lexiconExact) throws Exception {
		// Each term, not only the first, must fold to something non-empty.
		for (String term : terms) if (normalize(term, fold).isEmpty()) throw invalid();
		// Verse headers such as "GEN.1.1"; without them the text is split at blank lines.
		Pattern header = Pattern.compile("^[1-3]?[A-Z]{2,3}\\.\\d{1,3}\\.\\d{1,3}(?:-\\d{1,3})?\\r?$",
				Pattern.MULTILINE);
		Pattern paragraph = Pattern.compile("\\r?\\n[\\t ]*\\r?\\n");
		JSONArray results = new JSONArray();
		long nextCursor = cursor;
		// Decoding starts at the start of the cursor's page, so scanStart tracks the byte offset
		// of text[0] as units are consumed.
		long scanStart = pages[pageAt(pages, cursor)];
		String pending = "";
		int page = pageAt(pages, cursor);
		boolean verseHeaders;
		try (RandomAccessFile file = new RandomAccessFile(resource, "r")) {
			// Since pages[0] is 0, this reads the first three pages (fewer in a short file) to
			// decide whether the resource uses verse headers.
			byte[] probe = new byte[(int) pages[Math.min(3, pages.length - 1)]];
			file.readFully(probe);
			verseHeaders = header.matcher(decode(probe)).find();
			// Reading continues while the next page ends within SCAN_BYTES of the cursor. Past
			// that, it continues only while nothing is carried over and nextCursor has not moved,
			// so one unit is always finished.
			while (page < pages.length - 1 && (pages[page + 1] - cursor <= SCAN_BYTES
					|| pending.isEmpty() && nextCursor == cursor)) {
				long end = pages[page + 1];
				byte[] bytes = new byte[(int) (end - pages[page])];
				file.seek(pages[page]);
				file.readFully(bytes);
				String text = pending + decode(bytes);
				page++;
				if (text.length() > 1_000_000) throw new IllegalArgumentException(
						"한 문단이 너무 길어 함께 검색할 수 없습니다. 검색어를 하나씩 찾아 주세요.");
				// Header mode is switched on once and never switched back.
				if (!verseHeaders && header.matcher(text).find()) verseHeaders = true;
				List<Integer> breaks = new ArrayList<>();
				Matcher matcher = (verseHeaders ? header : paragraph).matcher(text);
				while (matcher.find()) {
					// In header mode a unit begins at its header, while in paragraph mode it
					// begins after the blank line; a break at 0 would make an empty unit.
					int value = verseHeaders ? matcher.start() : matcher.end();
					if (value > 0) breaks.add(value);
				}
				// Only at end of file does the trailing text become a unit of its own; otherwise
				// it stays pending.
				if (end == resource.length()
						&& (breaks.isEmpty() || breaks.get(breaks.size() - 1) != text.length())) {
					breaks.add(text.length());
				}
				int start = 0;
				for (int next : breaks) {
					String paragraphText = text.substring(start, next);
					long byteStart = scanStart + text.substring(0, start).getBytes(StandardCharsets.UTF_8).length;
					long byteEnd = byteStart + paragraphText.getBytes(StandardCharsets.UTF_8).length;
					// Units ending at or before the cursor were handled by an earlier call.
					if (byteEnd > cursor) {
						int[] range = LexiconSearch.allMatch(paragraphText, terms, fold, lexiconExact);
						if (range != null) {
							long absolute = byteStart + paragraphText.substring(0, range[0])
									.getBytes(StandardCharsets.UTF_8).length;
							int resultPage = pageAt(pages, absolute);
							// chunkOffset is the char count from the page start to the match,
							// found by decoding those bytes; the strict decode needs absolute on a
							// character boundary.
							byte[] before = new byte[(int) (absolute - pages[resultPage])];
							file.seek(pages[resultPage]);
							file.readFully(before);
							int chunkOffset = decode(before).length();
							results.put(new JSONObject()
									.put("text", excerpt(paragraphText, range[0], range[1]))
									.put("page", resultPage + 1)
									.put("offset", absolute)
									.put("chunkOffset", chunkOffset));
						}
					}
					// nextCursor never moves back behind the cursor the call started from.
					nextCursor = Math.max(cursor, byteEnd);
					start = next;
					if (results.length() >= limit) return response(results, nextCursor,
							resource.length(), cursor);
				}
				// The unfinished paragraph is carried over to the next page.
				scanStart += text.substring(0, start).getBytes(StandardCharsets.UTF_8).length;
				pending = text.substring(start);
			}
		}
		return response(results, nextCursor, resource.length(), cursor);
	}

	private static JSONObject response(JSONArray results, long nextCursor, long resourceLength,
			long firstPosition) throws Exception {
		// complete is true once nextOffset reaches the file length; scannedBytes is never
		// negative.
		return new JSONObject()
				.put("results", results)
				.put("nextOffset", nextCursor)
				.put("complete", nextCursor >= resourceLength)
				.put("scannedBytes", Math.max(0, nextCursor - firstPosition));
	}

	/**
	 * The index holds an int page count followed by count+1 longs. The first long is 0, the values
	 * never decrease, no gap exceeds 32,768 and the last equals the file length, so 2 pages need a
	 * 28-byte index.
	 */
	static long[] readIndex(File resource) throws Exception {
		File index = new File(resource.getPath() + ".idx");
		try (DataInputStream in = new DataInputStream(new FileInputStream(index))) {
			int pageCount = in.readInt();
			if (pageCount < 1 || pageCount > 15_000 || index.length() != 4L + 8L * (pageCount + 1)) {
				throw invalid();
			}
			long[] pages = new long[pageCount + 1];
			for (int i = 0; i <= pageCount; i++) {
				pages[i] = in.readLong();
				if (i == 0 && pages[i] != 0 || i > 0 && (pages[i] < pages[i - 1]
						|| pages[i] - pages[i - 1] > 32_768L) || pages[i] > resource.length()) {
					throw invalid();
				}
			}
			if (pages[pages.length - 1] != resource.length()) throw invalid();
			return pages;
		}
	}

	/**
	 * Binary search for the last page start that is at or below the offset. The clamp maps the
	 * file length to the final page, so with pages [0,100,200] offset 150 gives 1 and offset 200
	 * also gives 1.
	 */
	private static int pageAt(long[] pages, long offset) {
		int low = 0;
		int high = pages.length - 1;
		while (low < high) {
			int middle = (low + high + 1) >>> 1;
			if (pages[middle] <= offset) low = middle;
			else high = middle - 1;
		}
		return Math.min(low, pages.length - 2);
	}

	/**
	 * Malformed or unmappable bytes throw instead of being replaced, so a page boundary inside a
	 * character fails the search.
	 */
	private static String decode(byte[] value) throws Exception {
		return StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(value))
				.toString();
	}

	static String normalize(String value, Map<Integer, String> fold) {
		StringBuilder out = new StringBuilder(value.length());
		for (int index = 0; index < value.length();) {
			int code = value.codePointAt(index);
			index += Character.charCount(code);
			out.append(fold(code, fold));
		}
		return out.toString();
	}

	private static String fold(int code, Map<Integer, String> fold) {
		return LexiconSearch.fold(code, fold);
	}

	// Keys like "h0123" or "g45" become a prefix letter plus the number without leading zeros.
	private static String strongKey(String key) {
		if (key.length() < 2 || key.charAt(0) != 'h' && key.charAt(0) != 'g') return null;
		for (int index = 1; index < key.length(); index++) {
			if (key.charAt(index) < '0' || key.charAt(index) > '9') return null;
		}
		int first = 1;
		while (first < key.length() - 1 && key.charAt(first) == '0') first++;
		String number = key.substring(first);
		return number.length() > 5 ? null : key.charAt(0) + number;
	}

	private static boolean isWordChar(char value) {
		return value >= 'a' && value <= 'z' || value >= '0' && value <= '9' || value == '_';
	}

	/**
	 * Without a strong key this is a plain substring search. Otherwise it needs the prefix letter
	 * at a word start, then digits, then a non-word char, and compares the digits ignoring leading
	 * zeros, so "g045" matches key "g45".
	 */
	private static int[] find(String text, String key, String strongKey, int from) {
		if (strongKey == null) {
			int start = text.indexOf(key, from);
			return start < 0 ? null : new int[]{start, start + key.length()};
		}
		char prefix = strongKey.charAt(0);
		String number = strongKey.substring(1);
		int start = text.indexOf(prefix, from);
		while (start >= 0) {
			if (start <= 0 || !isWordChar(text.charAt(start - 1))) {
				int end = start + 1;
				while (end < text.length() && text.charAt(end) >= '0' && text.charAt(end) <= '9') end++;
				if (end != start + 1 && (end >= text.length() || !isWordChar(text.charAt(end)))) {
					int first = start + 1;
					while (first < end - 1 && text.charAt(first) == '0') first++;
					if (end - first == number.length() && text.regionMatches(first, number, 0, number.length())) {
						return new int[]{start, end};
					}
				}
			}
			start = text.indexOf(prefix, start + 1);
		}
		return null;
	}

	private static String excerpt(String text, int start, int end) {
		// Up to 350 chars of context come before the match, and the end reaches at least the match
		// end and normally start+1300. With start 1000 and end 1010 this gives 650 to 2300, which
		// is under the 1800 cap.
		int first = Math.max(0, start - 350);
		int last = Math.min(text.length(), Math.max(end, Math.min(start + 1300, first + MAX_EXCERPT)));
		if (last - first > MAX_EXCERPT) last = first + MAX_EXCERPT;
		// Moving inward off a split surrogate pair keeps the excerpt valid UTF-16.
		if (first > 0 && Character.isLowSurrogate(text.charAt(first))) first++;
		if (last < text.length() && last > 0 && Character.isHighSurrogate(text.charAt(last - 1))) last--;
		return text.substring(first, last).trim();
	}

	private static IllegalArgumentException invalid() {
		return new IllegalArgumentException("자료 검색 조건이나 저장된 자료를 확인해 주세요.");
	}

	// Folded text with, for every folded char, the source char range and the UTF-8 byte offsets.
	private static final class MappedText {
		final String text;
		final int[] starts, ends, byteOffsets;

		/**
		 * byteOffsets is indexed by source char and has one extra slot for the end; starts and
		 * ends are indexed by folded char.
		 */
		MappedText(String source, Map<Integer, String> fold) {
			StringBuilder out = new StringBuilder(source.length());
			// Triple capacity allows for folds that expand a code point, and the arrays grow below
			// if that is not enough.
			int[] starts = new int[Math.max(16, source.length() * 3)];
			int[] ends = new int[starts.length];
			byteOffsets = new int[source.length() + 1];
			int mapped = 0;
			int mappedBytes = 0;
			for (int index = 0; index < source.length();) {
				int code = source.codePointAt(index);
				int next = index + Character.charCount(code);
				// UTF-8 length from the code point value; both chars of a surrogate pair get the
				// offset of the pair's first byte.
				int bytes = code < 0x80 ? 1 : code < 0x800 ? 2 : code < 0x10000 ? 3 : 4;
				byteOffsets[index] = mappedBytes;
				if (next - index == 2) byteOffsets[index + 1] = mappedBytes;
				mappedBytes += bytes;
				byteOffsets[next] = mappedBytes;
				String folded = ResourceSearch.fold(code, fold);
				out.append(folded);
				if (mapped + folded.length() > starts.length) {
					int size = Math.max(mapped + folded.length(), starts.length * 2);
					starts = Arrays.copyOf(starts, size);
					ends = Arrays.copyOf(ends, size);
				}
				// Every char a code point folds into maps back to that code point's whole source
				// range, and a code point that folds to "" adds no entries.
				for (int ignored = 0; ignored < folded.length(); ignored++) {
					starts[mapped] = index;
					ends[mapped] = next;
					mapped++;
				}
				index = next;
			}
			this.text = out.toString();
			this.starts = Arrays.copyOf(starts, mapped);
			this.ends = Arrays.copyOf(ends, mapped);
		}
	}
}
