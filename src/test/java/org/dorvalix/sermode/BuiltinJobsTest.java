/*
 * Drives built-in downloads end to end through Core calls against files served by stand. start
 * serves a catalog of nine entries covering the success cases and the failure cases, then has Core
 * fetch it once. The tests then run download jobs per account, poll their status, read and search
 * installed pages, and export data. The static stand, core and catalog are shared across tests,
 * and each job-based test uses its own account id, so each status poll reflects only that test's
 * job.
 */
package org.dorvalix.sermode;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuiltinJobsTest {
    /**
     * LONG repeats a 31-byte phrase 3,000 times with no newline, giving 93,000 bytes that install
     * must split at character boundaries. LINES holds 5,000 lines of 18 bytes, giving 90,000 bytes
     * that split at line ends.
     */
    static final String LONG = "은혜와 평강이 있기를. ".repeat(3000), LINES = "한 줄의 말씀\n".repeat(5000);
    /**
     * JUnit fills this static folder once for the class; stand, core's data and export
     * destinations all live in it.
     */
    @TempDir static File folder;
    static Stand stand;
    static Core core;
    static ServerSocket silent;
    /**
     * Revision 3 is what the catalog test expects back; the entries are added in start.
     */
    static JSONObject catalog = new JSONObject().put("schema", 1).put("revision", 3);
    /**
     * The exact bytes served for notes-pack, compared later with the cache and with the export
     * output.
     */
    static byte[] notes;

    @BeforeAll static void start() throws Exception {
        stand = new Stand(folder);
        // A socket that takes connections and never answers, so a download waits until cancelled.
        silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The listed digest is replaced so it cannot match the served pack, which leads to the
        // VERIFY failure.
        JSONObject corrupt = packEntry("corrupt", "resource", "", "text");
        corrupt.getJSONArray("downloads").getJSONObject(0).put("sha256", "0".repeat(64));
        // Served at align/work-one.json and listed under notes-pack with workId work.one for the
        // alignment test.
        byte[] alignment = "{\"pairs\":[[1,2]]}".getBytes(UTF_8);
        // kjv-sample ends with the range JHN.3.16-17. notes-pack mixes anchored and unanchored
        // records, is exportable and has an https source. long-pack holds LONG and LINES, and
        // locked forbids installing.
        JSONArray entries = new JSONArray()
                .put(packEntry("kjv-sample", "bible", "GEN.1.1", "In the beginning", "GEN.1.2", "And the earth", "JHN.3.16-17", "For God so loved")
                        .put("edition", "1769").put("verseCount", 3).put("bookCount", 2).put("chapterCount", 2))
                .put(packEntry("notes-pack", "resource", "GEN.1.1", "In the beginning God created", "", "A word without anchor",
                        "JHN.1.5", "The light shineth").put("exportAllowed", true).put("source", "https://example.org/notes")
                        .put("alignments", new JSONArray().put(file(stand.put("align/work-one.json", alignment), alignment).put("workId", "work.one"))))
                .put(entry("mhc-sample", "resource", commentary(CONF)).put("module", "MHC"))
                .put(packEntry("long-pack", "resource", "", LONG, "", LINES))
                .put(packEntry("lexicon", "resource", "", "G26 · agape\nlove of God", "", "G5368 · phileo\nto be fond of, love"))
                .put(packEntry("locked", "resource", "", "text").put("installAllowed", false))
                .put(corrupt);
        // The URL names a path the server was never given, so every attempt gets a non-200 answer
        // and the job ends with the DOWNLOAD message.
        entries.put(new JSONObject().put("id", "missing").put("title", "Missing").put("kind", "resource")
                .put("downloads", new JSONArray().put(new JSONObject().put("url", stand.origin + "packs/missing")
                        .put("sha256", "4".repeat(64)).put("bytes", 10))));
        // The URL points at the socket that accepts but never replies, so fetch waits during the
        // TLS handshake until the job is cancelled.
        entries.put(new JSONObject().put("id", "silent").put("title", "Silent").put("kind", "resource").put("recordCount", 1)
                .put("downloads", new JSONArray().put(new JSONObject().put("url", "https://localhost:" + silent.getLocalPort() + "/x")
                        .put("sha256", "1".repeat(64)).put("bytes", 10))));
        // Read now, before the cache test moves the served file.
        notes = Files.readAllBytes(new File(stand.folder, "packs/notes-pack").toPath());
        // Served at builtin/catalog.json, the same relative path that refreshCatalog fetches.
        stand.put("builtin/catalog.json", catalog.put("entries", entries).toString().getBytes(UTF_8));
        core = new Core(new File(folder, "data"), stand.properties);
        // The catalog is fetched once up front, so every later call sees these entries.
        core.call("fetchBuiltinCatalog");
    }

    @AfterAll static void stop() throws Exception {
        core.close();
        stand.close();
        silent.close();
    }

    /** A pack's records as PublicDataPack reads them, before gzip: pairs of reference and text. */
    static byte[] pack(char kind, String... records) throws Exception {
        // Layout: "SMPK1" and a kind letter, the pair count as a big-endian int, then each string
        // as its UTF-8 length followed by its bytes. Records alternate reference and text.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(raw);
        output.write(("SMPK1" + kind).getBytes(UTF_8));
        output.writeInt(records.length / 2);
        for (String record : records) {
            output.writeInt(record.getBytes(UTF_8).length);
            output.write(record.getBytes(UTF_8));
        }
        return raw.toByteArray();
    }

    /**
     * Served packs are gzipped, while recordCount and unpackedBytes describe the raw form.
     */
    static byte[] gzip(byte[] bytes) throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream output = new GZIPOutputStream(packed)) { output.write(bytes); }
        return packed.toByteArray();
    }

    /**
     * The digest and size come from the exact bytes served, so verification passes unless a test
     * alters them.
     */
    static JSONObject file(String url, byte[] bytes) throws Exception {
        return new JSONObject().put("url", url).put("sha256", BuiltinDownload.sha(bytes)).put("bytes", bytes.length);
    }

    /** A catalog entry whose download the stand-in serves. */
    static JSONObject entry(String id, String kind, byte[] download) throws Exception {
        // stand.put serves the bytes and returns the URL placed in the catalog. The title is the
        // id plus " title", which the bible test checks.
        return new JSONObject().put("id", id).put("title", id + " title").put("kind", kind)
                .put("downloads", new JSONArray().put(file(stand.put("packs/" + id, download), download)));
    }

    /** The entry of a gzipped pack of reference and text pairs, with the counts PublicDataPack checks. */
    static JSONObject packEntry(String id, String kind, String... records) throws Exception {
        // 'B' marks a bible pack and 'R' a resource pack.
        byte[] raw = pack(kind.equals("bible") ? 'B' : 'R', records);
        int anchors = 0;
        // Counts records with a non-empty reference: notes-pack's GEN.1.1, "" and JHN.1.5 give
        // anchorCount 2 out of recordCount 3.
        for (int i = 0; i < records.length; i += 2) if (!records[i].isEmpty()) anchors++;
        return entry(id, kind, gzip(raw)).put("recordCount", records.length / 2).put("unpackedBytes", raw.length)
                .put("anchorCount", anchors);
    }

    /** A zipped SWORD zCom module, New Testament only, with Matthew's introduction and John 3:16. */
    static final String CONF = "[MHC]\nDataPath=./modules/comments/zcom/mhc/\nModDrv=zCom\nCompressType=ZIP\n"
            + "BlockType=BOOK\nEncoding=UTF-8\nDistributionLicense=Public Domain\n";

    static byte[] commentary(String conf) throws Exception {
        // Mirrors the .bzv slot order. Two leading slots come first, then for each book at indices
        // 39 to 65 a book slot, a slot per chapter and a slot per verse, so indexOf gives a name's
        // slot position.
        List<String> slots = new ArrayList<>(List.of("module", "testament"));
        for (int book = 39; book < 66; book++) {
            slots.add(BibleCanon.BOOKS[book]);
            for (int chapter = 1; chapter <= BibleCanon.VERSES[book].length; chapter++) {
                slots.add(BibleCanon.BOOKS[book] + " " + chapter);
                for (int verse = 1; verse <= BibleCanon.VERSES[book][chapter - 1]; verse++) {
                    slots.add(BibleCanon.BOOKS[book] + "." + chapter + "." + verse);
                }
            }
        }
        byte[] intro = "<p>Intro to Matthew</p>".getBytes(UTF_8), verse = "For God so <b>loved</b> &amp; gave".getBytes(UTF_8);
        // Each slot takes 10 little-endian bytes: block number, offset within the uncompressed
        // block, and size as a short. Slots left at zero carry no text.
        ByteBuffer index = ByteBuffer.allocate(slots.size() * 10).order(ByteOrder.LITTLE_ENDIAN);
        // Matthew's book slot points at the intro in block 0 at offset 0.
        index.putInt(slots.indexOf("MAT") * 10, 0).putInt(slots.indexOf("MAT") * 10 + 4, 0).putShort(slots.indexOf("MAT") * 10 + 8, (short) intro.length);
        int at = slots.indexOf("JHN.3.16") * 10;
        // John 3:16 sits in the same block, right after the intro.
        index.putInt(at, 0).putInt(at + 4, intro.length).putShort(at + 8, (short) verse.length);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // Both texts go into one deflated block.
        try (DeflaterOutputStream output = new DeflaterOutputStream(block)) { output.write(intro); output.write(verse); }
        // The .bzs record for block 0: offset 0 in .bzz, the compressed size, then the
        // uncompressed size.
        ByteBuffer blocks = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(block.size())
                .putInt(intro.length + verse.length);
        // The data files go under the DataPath that the conf names, and the conf goes under
        // mods.d.
        return Samples.zip("mods.d/mhc.conf", conf, "modules/comments/zcom/mhc/nt.bzv", index.array(), "modules/comments/zcom/mhc/nt.bzs", blocks.array(),
                "modules/comments/zcom/mhc/nt.bzz", block.toByteArray());
    }

    static String hash(String id) throws Exception {
        // Reads the digest from the public catalog, which keeps sha256 even though url is removed.
        JSONArray entries = core.object("catalog").getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.getString("id").equals(id)) return entry.getJSONArray("downloads").getJSONObject(0).getString("sha256");
        }
        throw new AssertionError(id);
    }

    /** Starts a job for the entry on its own account and follows it until it stops. */
    static JSONObject job(String account, String job, String id) throws Exception {
        // Every job starts as queued, and follow then waits until it leaves queued and running.
        assertEquals("queued", ((JSONObject) core.callAs(account, "startBuiltinDownload", "jobId", job, "id", id,
                "expectedHash", hash(id))).getString("state"));
        return follow(account, "queued", "running");
    }

    static JSONObject follow(String account, String... active) throws Exception {
        // Polls every 20 ms for up to 60 seconds. On timeout the last status is still returned, so
        // the caller's assertion shows it.
        long deadline = System.currentTimeMillis() + 60_000;
        JSONObject status;
        do {
            Thread.sleep(20);
            status = (JSONObject) core.callAs(account, "builtinDownloadStatus");
        } while (List.of(active).contains(status.getString("state")) && System.currentTimeMillis() < deadline);
        return status;
    }

    static JSONObject installed(String account, String id) throws Exception {
        String job = UUID.randomUUID().toString();
        JSONObject status = job(account, job, id);
        // status::toString puts the whole status into the failure message.
        assertEquals("ready", status.getString("state"), status::toString);
        JSONObject result = (JSONObject) core.callAs(account, "builtinDownloadResult", "jobId", job);
        // The result echoes the entry without its URL.
        assertFalse(result.getJSONObject("entry").getJSONArray("downloads").getJSONObject(0).has("url"));
        // Acknowledging a ready job moves it to complete.
        assertEquals("complete", ((JSONObject) core.callAs(account, "acknowledgeBuiltinDownload", "jobId", job)).getString("state"));
        return result.getJSONObject("result");
    }

    @Test void catalogAndFetchBuiltinCatalogGiveThePublicCatalog() throws Exception {
        JSONObject fetched = core.object("fetchBuiltinCatalog"), current = core.object("catalog");
        // Both calls give the same URL-free catalog, and all nine entries survive validation.
        assertTrue(fetched.similar(current));
        assertEquals(3, current.getInt("revision"));
        assertFalse(current.toString().contains("\"url\""));
        assertEquals(catalog.getJSONArray("entries").length(), current.getJSONArray("entries").length());
    }

    @Test void aJobInstallsABibleFromStartToAcknowledge() throws Exception {
        JSONObject bible = installed("bbbbbbbb-0000-0000-0000-000000000001", "kjv-sample");
        assertEquals("kjv-sample title", bible.getString("name"));
        assertEquals("1769", bible.getString("edition"));
        // The third verse comes from JHN.3.16-17 and is read as book JHN ending at verse 17.
        JSONObject last = bible.getJSONArray("verses").getJSONObject(2);
        assertEquals("JHN", last.getString("book"));
        assertEquals(17, last.getInt("end"));
    }

    @Test void aJobInstallsAPackResourceThatCanBeReadAndSearched() throws Exception {
        String file = installed("bbbbbbbb-0000-0000-0000-000000000002", "notes-pack").getString("file");
        JSONObject page = core.object("readBuiltinPage", "file", file, "page", 1);
        // The page shows the sink's layout: a reference line when there is one, the body, then a
        // blank line. The unanchored record has no reference line.
        assertEquals("GEN.1.1\nIn the beginning God created\n\nA word without anchor\n\nJHN.1.5\nThe light shineth\n\n", page.getString("text"));
        JSONObject found = core.object("searchResource", "file", file, "query", "shineth");
        assertEquals(1, found.getJSONArray("results").getJSONObject(0).getInt("page"));
        assertTrue(found.getBoolean("complete"));
        // A comma joins terms that must both match, and light and shineth share a record.
        JSONArray both = core.object("searchResource", "file", file, "query", "light, shineth").getJSONArray("results");
        assertEquals(1, both.length());
        // beginning and light are on the same page but in different records, and the search
        // returns nothing.
        assertTrue(core.object("searchResource", "file", file, "query", "beginning, light").getJSONArray("results").isEmpty());
        // Page 2 is past the page count, so page rejects it.
        assertTrue(core.error("readBuiltinPage", "file", file, "page", 2).startsWith("기본 자료를 확인하지 못했습니다."));
    }

    @Test void aJobInstallsACommentaryModule() throws Exception {
        String file = installed("bbbbbbbb-0000-0000-0000-000000000003", "mhc-sample").getString("file");
        // The module's markup is removed, &amp; becomes &, and the intro is labelled MAT —
        // Introduction.
        assertEquals("MAT — Introduction\nIntro to Matthew\n\nJHN.3.16\nFor God so loved & gave\n\n",
                core.object("readBuiltinPage", "file", file, "page", 1).getString("text"));
    }

    @Test void cancelBuiltinDownloadEndsAJobThatIsWaitingOnTheServer() throws Exception {
        String account = "bbbbbbbb-0000-0000-0000-000000000004", job = UUID.randomUUID().toString();
        core.callAs(account, "startBuiltinDownload", "jobId", job, "id", "silent", "expectedHash", "1".repeat(64));
        long deadline = System.currentTimeMillis() + 10_000;
        // Waits for the connecting phase, then 300 ms more so fetch is likely blocked on the
        // silent socket when the cancel arrives.
        while (!((JSONObject) core.callAs(account, "builtinDownloadStatus")).getString("phase").equals("connecting")
                && System.currentTimeMillis() < deadline) Thread.sleep(20);
        Thread.sleep(300);
        core.callAs(account, "cancelBuiltinDownload", "jobId", job);
        long started = System.currentTimeMillis();
        assertEquals("cancelled", follow(account, "queued", "running", "cancelling").getString("state"));
        // The limit is well under the 45-second read timeout, so the cancel, not a timeout, ended
        // the job.
        assertTrue(System.currentTimeMillis() - started < 15_000);
    }

    @Test void aJobWhoseDigestDiffersOrWhoseServerFailsEndsWithItsMessage() throws Exception {
        String account = "bbbbbbbb-0000-0000-0000-000000000005";
        // corrupt downloads without error but fails its digest check.
        JSONObject status = job(account, UUID.randomUUID().toString(), "corrupt");
        assertEquals("failed", status.getString("state"));
        assertTrue(status.getString("error").endsWith("[자료:VERIFY]"), status::toString);
        // missing fails all three attempts.
        status = job(account, UUID.randomUUID().toString(), "missing");
        assertEquals("자료를 내려받지 못했습니다. 인터넷 연결을 확인한 뒤 다시 시도해 주세요. [자료:DOWNLOAD]", status.getString("error"));
    }

    @Test void installAllowedFalseIsRefused() throws Exception {
        // The job layer refuses locked up front with its own message, while the direct call
        // reaches downloadEntry and gets invalid().
        assertTrue(core.error("startBuiltinDownload", "jobId", UUID.randomUUID().toString(), "id", "locked",
                "expectedHash", hash("locked")).startsWith("자료 목록이 바뀌었거나 설치할 수 없는 자료입니다."));
        assertTrue(core.error("downloadBuiltin", "id", "locked").startsWith("기본 자료를 확인하지 못했습니다."));
    }

    @Test void downloadBuiltinInstallsInOneCallAndEndsPagesAtLineEndsOrCharacters() throws Exception {
        // A wrong expectedHash gets the list-changed message from download.
        assertEquals("자료 목록이 바뀌었습니다. 목록을 새로고침해 주세요.", core.error("downloadBuiltin", "id", "long-pack", "expectedHash", "2".repeat(64)));
        JSONObject installed = core.object("downloadBuiltin", "id", "long-pack", "expectedHash", hash("long-pack"));
        // 183,004 bytes of text need at least six pages of at most 32,768 bytes each.
        assertTrue(installed.getInt("pages") > 2);
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= installed.getInt("pages"); page++) {
            String part = core.object("readBuiltinPage", "file", installed.getString("file"), "page", page).getString("text");
            // Each page ends at a newline, except pages inside LONG, which contain no newline at
            // all.
            assertTrue(part.endsWith("\n") || !part.contains("\n"), "page " + page);
            text.append(part);
        }
        // Joining the pages restores the text exactly, so no byte is lost or repeated at a page
        // boundary.
        assertEquals(LONG + "\n\n" + LINES + "\n\n", text.toString());
    }

    @Test void removeBuiltinCacheDropsTheDownloadThatLaterInstallsReuse() throws Exception {
        // The same path that cached builds for notes-pack, under core's data folder.
        File cache = new File(core.data, "cache/builtin-notes-pack.download");
        core.call("downloadBuiltin", "id", "notes-pack");
        assertArrayEquals(notes, Files.readAllBytes(cache.toPath()));
        // Zeros of the same length pass the size check but not the digest, so the next call
        // downloads again and rewrites the cache.
        Files.write(cache.toPath(), new byte[notes.length]);
        core.call("downloadBuiltin", "id", "notes-pack");
        assertArrayEquals(notes, Files.readAllBytes(cache.toPath()));
        File served = new File(stand.folder, "packs/notes-pack");
        // With the served file moved away, only the cache can satisfy the next call.
        assertTrue(served.renameTo(new File(stand.folder, "packs/away")));
        try {
            core.call("downloadBuiltin", "id", "notes-pack");
            core.call("removeBuiltinCache", "id", "notes-pack");
            assertFalse(cache.exists());
            // With both the cache and the served file gone, the call fails.
            assertTrue(core.error("downloadBuiltin", "id", "notes-pack").endsWith("[DESKTOP_CORE]"));
        } finally {
            // Restores the served file for the other tests.
            assertTrue(new File(stand.folder, "packs/away").renameTo(served));
        }
    }

    @Test void lexiconEntriesAndStrongNumbersAreFoundInAnInstalledResource() throws Exception {
        String file = core.object("downloadBuiltin", "id", "lexicon").getString("file");
        // g0026 finds the single entry titled G26 · agape.
        JSONArray byCode = core.object("searchResource", "file", file, "query", "g0026", "lexicon", true).getJSONArray("results");
        assertEquals(1, byCode.length());
        assertEquals("G26 · agape", byCode.getJSONObject(0).getString("entryTitle"));
        JSONArray body = core.object("searchResource", "file", file, "query", "love", "lexicon", true).getJSONArray("results");
        // love appears in the bodies of both entries.
        assertEquals(2, body.length());
        // With lexiconExact and the code G05368, only the entry coded G5368 comes back.
        JSONArray wanted = core.object("searchResource", "file", file, "query", "love", "lexicon", true, "lexiconExact", true,
                "lexiconCodes", new JSONArray().put("G05368")).getJSONArray("results");
        assertEquals("G5368", wanted.getJSONObject(0).getString("entryCode"));
        assertEquals(1, wanted.length());
        // A plain search for g026 finds one result at offset 0, the start of the G26 record, while
        // g536 finds none.
        JSONArray strong = core.object("searchResource", "file", file, "query", "g026").getJSONArray("results");
        assertEquals(1, strong.length());
        assertEquals(0, strong.getJSONObject(0).getLong("offset"));
        assertTrue(core.object("searchResource", "file", file, "query", "g536").getJSONArray("results").isEmpty());
    }

    @Test void downloadComparisonAlignmentReturnsTheVerifiedAlignment() throws Exception {
        String sha = BuiltinDownload.sha("{\"pairs\":[[1,2]]}".getBytes(UTF_8));
        // The expected hash is the digest of the served alignment bytes.
        JSONObject alignment = core.object("downloadComparisonAlignment", "id", "notes-pack", "workId", "work.one", "expectedHash", sha);
        assertEquals(2, alignment.getJSONArray("pairs").getJSONArray(0).getInt(1));
        // A different expected hash is refused by the catalog comparison before any fetch.
        assertTrue(core.error("downloadComparisonAlignment", "id", "notes-pack", "workId", "work.one",
                "expectedHash", "3".repeat(64)).startsWith("기본 자료를 확인하지 못했습니다."));
    }

    @Test void openPublicSourceGivesOnlyAnHttpsSource() throws Exception {
        // notes-pack returns its https source, kjv-sample has no source, and an unknown key fails
        // in entry.
        assertEquals("https://example.org/notes", core.call("openPublicSource", "key", "notes-pack"));
        assertEquals("이 자료에는 열 수 있는 공개 출처가 없습니다.", core.error("openPublicSource", "key", "kjv-sample"));
        assertEquals("자료 목록에 없는 자료입니다. 목록을 새로고침해 주세요.", core.error("openPublicSource", "key", "nothing"));
    }

    @Test void publicDataIsExportedOnlyWhereAllowed() throws Exception {
        core.call("validatePublicExport", "id", "notes-pack");
        File destination = new File(folder, "export.gz");
        core.call("exportPublicData", "id", "notes-pack", "destination", destination.getPath());
        // The export matches the served download byte for byte, still gzipped.
        assertArrayEquals(notes, Files.readAllBytes(destination.toPath()));
        String refused = "이 자료는 앱 안에서만 사용할 수 있습니다. 파일로 내보낼 수 없습니다.";
        // kjv-sample has no exportAllowed flag, and its absence means refusal.
        assertEquals(refused, core.error("validatePublicExport", "id", "kjv-sample"));
        File other = new File(folder, "other.gz");
        assertEquals(refused, core.error("exportPublicData", "id", "kjv-sample", "destination", other.getPath()));
        // The refused export leaves no destination file behind.
        assertFalse(other.exists());
    }
}
