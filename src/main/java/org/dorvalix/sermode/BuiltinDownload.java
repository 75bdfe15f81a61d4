/*
 * Reads a JSON catalog of downloadable materials, either the refreshed copy saved in the files
 * directory or the bundled asset, checks it strictly, and hands out a copy with the download URLs
 * removed. Every download goes through verified. It reuses the per-entry cache file while its size
 * and SHA-256 still match, and otherwise fetches over HTTPS with up to three attempts, then checks
 * the bytes and saves them through save. downloadEntry turns the bytes into a bible through
 * PublicDataPack, or into text that install splits into pages and indexes for page to read.
 * Control is shared between a running fetch and a canceller on another thread.
 */
package org.dorvalix.sermode;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** 기본 자료 목록을 읽고, 기본 자료를 내려받아 검증한 뒤 설치한다. */
final class BuiltinDownload {
    /**
     * Used both as the bundled asset path read by catalog and as the path appended to
     * ReferenceTranslation.BASE by refreshCatalog, so the remote and bundled catalogs sit at the
     * same relative place.
     */
    private static final String CATALOG = "builtin/catalog.json";
    /**
     * Byte cap for every catalog, whether bundled, saved or fetched; a 4,000,001-byte body is
     * rejected.
     */
    private static final int CATALOG_BYTES = 4_000_000;
    /**
     * Upper bound for each file's declared "bytes" during validation, and so for how much fetch is
     * asked to read for one download.
     */
    private static final long MAX_DOWNLOAD = 250_000_000L;
    /**
     * Entry ids allow only letters, digits, underscore and hyphen, 1 to 90 characters. Because
     * cached builds a file name from the id, a matching id holds no path separator or dot.
     */
    private static final String ID = "[A-Za-z0-9_-]{1,90}";
    /**
     * Optional entry counters; validateCatalog requires each one that is present to be a whole
     * number of zero or more.
     */
    private static final List<String> COUNTS = Arrays.asList(
            "recordCount", "unpackedBytes", "verseCount", "bookCount", "chapterCount", "anchorCount");
    /**
     * Progress sink for calls with no listener; its transfer is the interface's empty default.
     */
    private static final Progress QUIET = (done, total) -> {};

    /**
     * downloadEntry reports each record through update. Byte progress arrives through transfer
     * with the phases "connecting", "retrying" and "downloading".
     */
    interface Progress {
        void update(int done, int total);
        default void transfer(String phase, long done, long total) {}
    }

    /** 취소 요청을 기록하고, 이 다운로드가 열어 둔 연결을 닫아 막힌 읽기를 곧바로 끝낸다. */
    static final class Control {
        /**
         * Volatile, so a cancel recorded on one thread is seen by the downloading thread's next
         * check.
         */
        private volatile boolean cancelled;
        /**
         * Guarded by this object's lock through attach and closeConnection; it holds a connection
         * only while fetch runs.
         */
        private HttpsURLConnection connection;
        void requestCancel() { cancelled = true; }
        /**
         * CancellationException is not an IOException, so the retry handler in verified lets it
         * through and a cancel is never retried.
         */
        void check() { if (cancelled) throw new CancellationException(); }
        /**
         * Disconnecting from another thread makes a read blocked in fetch fail with an
         * IOException, which verified then turns into the cancel by calling check.
         */
        synchronized void closeConnection() { if (connection != null) connection.disconnect(); }
        private synchronized void attach(HttpsURLConnection value) { connection = value; }
    }

    /** 사용자에게 그대로 보여 주는 전송 실패. */
    static final class TransferFailure extends IOException {
        /**
         * Its messages end in a tag such as [자료:DOWNLOAD] or [자료:VERIFY]; as an IOException it
         * travels with the other I/O failures.
         */
        TransferFailure(String message) { super(message); }
    }

    /**
     * Shared failure for any catalog, file, download or page that does not check out; the message
     * asks the user to refresh the list and retry.
     */
    static IllegalArgumentException invalid() {
        return new IllegalArgumentException("기본 자료를 확인하지 못했습니다. 목록을 새로고침한 뒤 다시 시도해 주세요.");
    }

    /**
     * Lowercase hex, the same form validateCatalog demands of sha256 fields, so digests compare
     * with plain equals.
     */
    static String sha(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * The decoder reports malformed or unmappable input instead of substituting replacement
     * characters, so any byte sequence that is not exact UTF-8 ends as invalid().
     */
    static String utf8(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (Exception malformed) { throw invalid(); }
    }

    /**
     * The stream is not closed here; callers own it, as catalog does with try-with-resources.
     */
    static byte[] read(InputStream input, int limit) throws IOException {
        // One byte past the limit is enough to tell that the input is too long.
        byte[] bytes = input.readNBytes(limit + 1);
        if (bytes.length > limit) throw invalid();
        return bytes;
    }

    /**
     * Checks the whole shape before anything is used, so later code can call getString and getLong
     * on validated fields directly. schema must be exactly 1 and revision at least 1.
     */
    static void validateCatalog(JSONObject catalog) {
        JSONArray entries = catalog.optJSONArray("entries");
        if (!whole(catalog.opt("schema"), 1, 1) || !whole(catalog.opt("revision"), 1, Long.MAX_VALUE)
                || entries == null) throw invalid();
        // A repeated id fails because ids.add returns false.
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            // Each entry needs a string id matching ID and not seen before, a non-blank title, and
            // kind "bible" or "resource". Where present, edition and license must be strings,
            // source an https URL, module one SwordCommentary knows, and installAllowed and
            // exportAllowed Booleans.
            if (entry == null || !(entry.opt("id") instanceof String id) || !id.matches(ID) || !ids.add(id)
                    || !(entry.opt("title") instanceof String title) || title.trim().isEmpty()
                    || !Arrays.asList("bible", "resource").contains(entry.opt("kind"))
                    || entry.has("edition") && !(entry.opt("edition") instanceof String)
                    || entry.has("license") && !(entry.opt("license") instanceof String)
                    || entry.has("source") && !https(entry.opt("source"))
                    || entry.has("module") && !SwordCommentary.MODULES.contains(entry.opt("module"))
                    || entry.has("installAllowed") && !(entry.opt("installAllowed") instanceof Boolean)
                    || entry.has("exportAllowed") && !(entry.opt("exportAllowed") instanceof Boolean)) throw invalid();
            for (String count : COUNTS) if (entry.has(count) && !whole(entry.opt(count), 0, Long.MAX_VALUE)) throw invalid();
            // optJSONArray gives null both for a missing key and for a value that is not an array;
            // the has() checks below tell those two cases apart.
            JSONArray downloads = entry.optJSONArray("downloads"), alignments = entry.optJSONArray("alignments");
            // With downloadOnly, as a job's single entry is checked, every entry must carry a download.
            if (entry.has("downloads") && downloads == null || entry.has("alignments") && alignments == null
                    || catalog.optBoolean("downloadOnly") && (downloads == null || downloads.isEmpty())) throw invalid();
            // Every download and alignment file is checked by file; only alignments also need a
            // workId.
            for (int d = 0; downloads != null && d < downloads.length(); d++) file(downloads.opt(d), false);
            for (int a = 0; alignments != null && a < alignments.length(); a++) file(alignments.opt(a), true);
        }
    }

    /**
     * A file needs an https url, a 64-character lowercase hex sha256 and a byte count from 1 to
     * MAX_DOWNLOAD, so "bytes": 0 or an uppercase digest is rejected.
     */
    private static void file(Object value, boolean alignment) {
        if (!(value instanceof JSONObject file) || !https(file.opt("url"))
                || !(file.opt("sha256") instanceof String sha) || !sha.matches("[a-f0-9]{64}")
                || !whole(file.opt("bytes"), 1, MAX_DOWNLOAD)
                || alignment && !(file.opt("workId") instanceof String work && work.matches("[A-Za-z0-9._:-]{1,100}")))
            throw invalid();
    }

    /**
     * Only Integer or Long pass, so the string "3" or a fractional 3.5 fails even when in range.
     * With minimum 1, a revision of 0 fails.
     */
    private static boolean whole(Object value, long minimum, long maximum) {
        return (value instanceof Integer || value instanceof Long)
                && ((Number) value).longValue() >= minimum && ((Number) value).longValue() <= maximum;
    }

    private static boolean https(Object value) {
        try {
            URI uri = new URI((String) value);
            return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null;
        } catch (Exception invalid) { return false; }
    }

    /**
     * Once this file exists, catalog prefers it over the bundled asset.
     */
    private static File saved(Context context) { return new File(context.getFilesDir(), "builtin-catalog.json"); }

    /**
     * One cache file per entry id, for example "builtin-notes-pack.download" in the cache
     * directory.
     */
    private static File cached(Context context, String id) {
        return new File(context.getCacheDir(), "builtin-" + id + ".download");
    }

    /** 새로고침해 저장한 목록이 있으면 그것을, 없으면 번들의 목록을 쓴다. */
    static JSONObject catalog(Context context) throws Exception {
        // The saved file is validated again on every read, so a saved catalog that fails throws
        // here rather than falling back to the bundle.
        File saved = saved(context);
        byte[] bytes;
        try (InputStream input = saved.isFile() ? new FileInputStream(saved) : context.getAssets().open(CATALOG)) {
            bytes = read(input, CATALOG_BYTES);
        }
        // Strict UTF-8 decoding first, then JSON parsing, then validation.
        JSONObject catalog = new JSONObject(utf8(bytes));
        validateCatalog(catalog);
        return catalog;
    }

    static JSONObject refreshCatalog(Context context) throws Exception {
        // Uses QUIET progress and a Control that no caller holds, so this fetch reports nothing
        // and cannot be cancelled from outside.
        byte[] bytes = fetch(ReferenceTranslation.BASE + CATALOG, CATALOG_BYTES, QUIET, new Control());
        // fetch can return more than the limit, because it stops only after a read passes it; such
        // a body is refused here.
        if (bytes.length > CATALOG_BYTES) throw invalid();
        JSONObject catalog = new JSONObject(utf8(bytes));
        validateCatalog(catalog);
        // Saved only after parsing and validation succeed, so a bad remote catalog never replaces
        // the stored one.
        save(saved(context), bytes);
        return publicCatalog(catalog);
    }

    /** 내려받을 주소만 뺀 사본. */
    static JSONObject publicCatalog(JSONObject catalog) {
        // The round trip through text makes a separate deep copy, so removing URLs leaves the
        // caller's catalog usable for downloads.
        JSONObject copy = new JSONObject(catalog.toString());
        JSONArray entries = copy.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            for (String list : new String[]{"downloads", "alignments"}) {
                JSONArray files = entries.getJSONObject(i).optJSONArray(list);
                // sha256, bytes and workId stay, so clients can still send the digest back as the
                // expected hash.
                for (int f = 0; files != null && f < files.length(); f++) files.getJSONObject(f).remove("url");
            }
        }
        return copy;
    }

    /**
     * Re-reads and revalidates the catalog on each lookup. The first entry with the id is the only
     * one, since validation rejects duplicates.
     */
    static JSONObject entry(Context context, String id) throws Exception {
        JSONArray entries = catalog(context).getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("id").equals(id)) return entries.getJSONObject(i);
        }
        throw new IllegalArgumentException("자료 목록에 없는 자료입니다. 목록을 새로고침해 주세요.");
    }

    /**
     * key is an entry id; only a source that passes the https check is returned.
     */
    static String publicURL(Context context, String key) throws Exception {
        Object source = entry(context, key).opt("source");
        if (!https(source)) throw new IllegalArgumentException("이 자료에는 열 수 있는 공개 출처가 없습니다.");
        return (String) source;
    }

    /**
     * An absent flag means the entry cannot be exported, whereas installAllowed defaults to true
     * in downloadEntry.
     */
    static boolean exportAllowed(JSONObject entry) { return entry.optBoolean("exportAllowed", false); }

    /**
     * The first download is the one installed and cached, and its sha256 also serves as the
     * entry's revision.
     */
    private static JSONObject first(JSONObject entry) {
        JSONArray downloads = entry.optJSONArray("downloads");
        if (downloads == null || downloads.isEmpty()) throw invalid();
        return downloads.getJSONObject(0);
    }

    static JSONObject downloadEntry(Context context, JSONObject entry, String revision, Progress progress,
            Control control) throws Exception {
        // revision must equal the first download's digest, so a request made against an older
        // catalog fails. installAllowed false is refused as well.
        if (!first(entry).getString("sha256").equals(revision) || !entry.optBoolean("installAllowed", true)) {
            throw invalid();
        }
        byte[] bytes = verified(context, entry, progress, control);
        // recordCount is the progress total, or 0 when absent.
        int total = entry.optInt("recordCount");
        // A one-element array lets the lambdas increment the counter.
        int[] done = {0};
        // Bible packs go whole to PublicDataPack.bible, which reports each record through the
        // callback; every other kind becomes a text material.
        if (entry.getString("kind").equals("bible")) {
            return PublicDataPack.bible(bytes, entry, () -> progress.update(++done[0], total));
        }
        // Each record is its reference on a line of its own, when it has one, then its text and a
        // blank line, the layout that ResourceSearch splits at verse headers.
        StringBuilder text = new StringBuilder();
        PublicDataPack.Sink sink = (reference, body) -> {
            progress.update(++done[0], total);
            if (!reference.isEmpty()) text.append(reference).append('\n');
            text.append(body).append("\n\n");
        };
        // Entries that name a module are read as SWORD commentaries and feed the same sink as pack
        // records.
        if (entry.has("module")) SwordCommentary.read(bytes, entry.getString("module"), sink::add);
        else PublicDataPack.read(bytes, entry, false, sink);
        // The text is encoded as UTF-8 and paged by install under the entry's title.
        return install(context, entry.getString("title"), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An empty expectedHash skips the comparison. Otherwise it must match the current first
     * digest, so a client holding a stale list is told to refresh.
     */
    static JSONObject download(Context context, String id, String expectedHash, Progress progress) throws Exception {
        JSONObject entry = entry(context, id);
        String current = first(entry).getString("sha256");
        if (!expectedHash.isEmpty() && !expectedHash.equals(current)) {
            throw new IllegalArgumentException("자료 목록이 바뀌었습니다. 목록을 새로고침해 주세요.");
        }
        // Passing current as the revision makes the digest check in downloadEntry pass here, but
        // its installAllowed check still applies.
        return downloadEntry(context, entry, current, progress, new Control());
    }

    /**
     * Unlike verified, this uses no cache and no retries. It makes one fetch, checks the body
     * against the catalog's size and digest, then decodes it strictly and parses it as JSON.
     */
    static JSONObject downloadAlignment(Context context, String id, String workId, String expectedHash)
            throws Exception {
        JSONArray alignments = entry(context, id).optJSONArray("alignments");
        for (int i = 0; alignments != null && i < alignments.length(); i++) {
            JSONObject alignment = alignments.getJSONObject(i);
            if (!alignment.getString("workId").equals(workId)) continue;
            // Checked before fetching, so a stale expected hash costs no network request.
            if (!alignment.getString("sha256").equals(expectedHash)) throw invalid();
            long size = alignment.getLong("bytes");
            byte[] bytes = fetch(alignment.getString("url"), size, QUIET, new Control());
            if (bytes.length != size || !sha(bytes).equals(expectedHash)) throw invalid();
            return new JSONObject(utf8(bytes));
        }
        // Reached when the entry has no alignments or none of them carries this workId.
        throw invalid();
    }

    static void removeCached(Context context, String id) throws Exception {
        // The id is checked against ID before it becomes part of a file name. A missing cache is
        // not an error, but a failed delete raises IOException.
        if (!id.matches(ID)) throw invalid();
        File cache = cached(context, id);
        if (cache.exists() && !cache.delete()) throw new IOException();
    }

    static void exportPublic(Context context, String id, OutputStream output) throws Exception {
        JSONObject entry = entry(context, id);
        if (!exportAllowed(entry)) {
            throw new IllegalArgumentException("이 자료는 앱 안에서만 사용할 수 있습니다. 파일로 내보낼 수 없습니다.");
        }
        // Writes the verified download exactly as fetched, without unpacking it, and reuses the
        // cache while it still matches.
        output.write(verified(context, entry, QUIET, new Control()));
    }

    /**
     * The index array holds the page starts followed by the end offset, so n pages take n + 1
     * entries and page number (1-based) spans pages[number-1] to pages[number]. With 0, 32760,
     * 50000, page 2 reads 17,240 bytes from offset 32,760.
     */
    static JSONObject page(File file, int number) throws Exception {
        long[] pages = ResourceSearch.readIndex(file);
        if (number < 1 || number >= pages.length) throw invalid();
        byte[] bytes = new byte[(int) (pages[number] - pages[number - 1])];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(pages[number - 1]);
            input.readFully(bytes);
        }
        // Pages end on line ends or character boundaries, so each page decodes as UTF-8 on its
        // own.
        return new JSONObject().put("page", number).put("pages", pages.length - 1).put("text", utf8(bytes));
    }

    /**
     * The cached download is used while its size and SHA-256 still match. Otherwise it is fetched,
     * three attempts in all; a cancel ends it at once and is never retried.
     */
    private static byte[] verified(Context context, JSONObject entry, Progress progress, Control control)
            throws Exception {
        JSONObject download = first(entry);
        long size = download.getLong("bytes");
        String sha = download.getString("sha256");
        File cache = cached(context, entry.getString("id"));
        // The length is compared first so a file that cannot match is never hashed. A same-sized
        // file with another digest falls through to a fresh download.
        if (cache.isFile() && cache.length() == size) {
            byte[] bytes = Files.readAllBytes(cache.toPath());
            if (sha(bytes).equals(sha)) return bytes;
        }
        byte[] bytes;
        for (int attempt = 1; ; attempt++) {
            // A cancel recorded before an attempt ends the loop here.
            control.check();
            // Each attempt restarts progress at 0 of size.
            progress.transfer(attempt == 1 ? "connecting" : "retrying", 0, size);
            try {
                bytes = fetch(download.getString("url"), size, progress, control);
                break;
            } catch (IOException failed) {
                // Checked first so that an IOException caused by closeConnection ends as a cancel
                // instead of being retried. Attempts 1 and 2 loop again, and the third raises the
                // DOWNLOAD failure.
                control.check();
                if (attempt == 3) throw new TransferFailure(
                        "자료를 내려받지 못했습니다. 인터넷 연결을 확인한 뒤 다시 시도해 주세요. [자료:DOWNLOAD]");
            }
        }
        // A body longer or shorter than declared, or with another digest, fails as VERIFY without
        // a retry and without touching the cache.
        if (bytes.length != size || !sha(bytes).equals(sha)) {
            throw new TransferFailure("내려받은 자료가 목록의 정보와 다릅니다. 목록을 새로고침한 뒤 다시 시도해 주세요. [자료:VERIFY]");
        }
        // The cache is written only after verification and replaces any stale copy.
        save(cache, bytes);
        return bytes;
    }

    /** Reads at most limit + 1 bytes, so the caller can tell a body that is too long. */
    private static byte[] fetch(String address, long limit, Progress progress, Control control) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        // Redirects are not followed; any 3xx answer fails the status check below.
        connection.setInstanceFollowRedirects(false);
        // Connect and read timeouts of 15 and 45 seconds bound the wait on a silent server when no
        // cancel arrives.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(45_000);
        connection.setRequestProperty("User-Agent", "Sermode built-in resource installer");
        // Attached before the check, so a cancel recorded earlier is caught by check and a later
        // one can close this connection.
        control.attach(connection);
        try {
            control.check();
            // getResponseCode blocks until the server answers. Anything but 200, redirects
            // included, becomes an IOException that verified retries.
            if (connection.getResponseCode() != 200) throw new IOException("Built-in download unavailable");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[65_536];
                // The size test runs before each read, so the loop ends at end of stream or just
                // after the total first passes limit. For limit 10 and a 100-byte body arriving in
                // one read it stops at 100, and callers reject that length.
                for (int count; output.size() <= limit && (count = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, count);
                    // For downloads, limit is the declared size, so the reported total reads as
                    // bytes done out of the expected size.
                    progress.transfer("downloading", output.size(), limit);
                }
            }
            return output.toByteArray();
        } finally {
            // Detaching first means a later closeConnection finds nothing to disconnect.
            control.attach(null);
            connection.disconnect();
        }
    }

    /**
     * Writes the text material and, beside it, the .idx that ResourceSearch.readIndex reads: the
     * page count n, then n + 1 page starts. A page holds at most 32,768 bytes and ends at a line end
     * where one falls inside it, else at a character boundary.
     */
    private static JSONObject install(Context context, String name, byte[] text) throws Exception {
        // Empty text installs nothing.
        if (text.length == 0) throw invalid();
        // Page starts begin at 0, and each pass adds the end of the next page.
        List<Integer> starts = new ArrayList<>(List.of(0));
        for (int start = 0; start < text.length; ) {
            int end = Math.min(start + 32_768, text.length);
            // Only pages other than the last need a chosen end; the last one ends at text.length.
            if (end < text.length) {
                // Walks back to the last newline inside the page; when there is one, the page ends
                // just after it.
                int line = end;
                while (line > start && text[line - 1] != '\n') line--;
                // Otherwise end steps back over UTF-8 continuation bytes (10xxxxxx) until it
                // reaches a lead byte, so no character is split. A 3-byte character starting at
                // 32,767 moves the end from 32,768 to 32,767.
                if (line > start) end = line;
                else while ((text[end] & 0xC0) == 0x80) end--;
            }
            starts.add(end);
            start = end;
        }
        // More than 15,000 pages, about 491 MB of full pages, is refused.
        if (starts.size() - 1 > 15_000) throw invalid();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(index)) {
            // Index layout: the page count as an int, then each start as a long, big-endian as
            // DataOutputStream writes them.
            output.writeInt(starts.size() - 1);
            for (int start : starts) output.writeLong(start);
        }
        // Naming the file after the text's digest makes identical text land in the same file.
        String hash = sha(text);
        File directory = new File(context.getFilesDir(), "materials");
        File material = new File(directory, hash + ".txt");
        // The index is written before the text, and both go through save.
        save(new File(material.getPath() + ".idx"), index.toByteArray());
        save(material, text);
        // pages here equals the count stored in the index.
        return new JSONObject().put("name", name).put("file", material.getName()).put("hash", hash)
                .put("size", text.length).put("pages", starts.size() - 1).put("format", "txt")
                .put("accessible", true);
    }

    /**
     * Writes to a temporary file in the target's own directory and forces it to disk, so the new
     * bytes are complete before DesktopFiles.replace swaps them in.
     */
    private static void save(File target, byte[] bytes) throws Exception {
        File directory = target.getParentFile();
        // mkdirs creates the materials or cache directory on first use.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
        File temporary = File.createTempFile("builtin-", ".tmp", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                output.getFD().sync();
            }
            if (!DesktopFiles.replace(temporary, target)) throw new IOException();
        } finally {
            // Removes the temporary file if it is still there, so a failed write or replace leaves
            // no stray .tmp file.
            temporary.delete();
        }
    }
}
