/*
 * Runs a real Core against a Stand server in one temporary folder, calling core commands by name
 * and checking their results or error messages. All tests share the same server, core and data
 * folder, so files one test installs stay there for the next. Setup publishes a builtin catalog
 * with a resource entry and a bible entry and fetches it before any test runs. Word-data tests
 * create files of fixed names and sizes directly under original-word-data, instead of downloading
 * them. Teardown closes the core before it stops the server.
 */
package org.dorvalix.sermode;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReferenceDataTest {
    /**
     * The message the core returns when a command fails without a more specific message.
     */
    static final String GENERIC = "작업을 마치지 못했습니다. 파일·연결·저장 공간을 확인해 주세요. [DESKTOP_CORE]";
    /**
     * File name stem under original-word-data that the definitions lookup resolves; the test
     * writes this file itself.
     */
    static final String DEFINITIONS = "524f017e6936a51f94a212b57cb8f5e80f89849ee03faedae62cf1616528c9c9";
    /**
     * File name stem of the audio zip under original-word-data that the pronunciation lookups
     * open.
     */
    static final String AUDIO = "30990ab2681740de1c2f97345e89d252889f47353ce0393a3c69e2d35086f548";
    /**
     * Static so a single folder serves both the BeforeAll setup and every test.
     */
    @TempDir static File folder;
    static Stand stand;
    static Core core;

    @BeforeAll static void start() throws Exception {
        stand = new Stand(folder);
        // Publishes ko-notes as a resource and ko-bible as a bible; the translation test relies on
        // that difference in kind.
        stand.put("builtin/catalog.json", new JSONObject().put("schema", 1).put("revision", 1).put("entries", new JSONArray()
                .put(new JSONObject().put("id", "ko-notes").put("title", "Notes").put("kind", "resource"))
                .put(new JSONObject().put("id", "ko-bible").put("title", "Bible").put("kind", "bible"))).toString().getBytes(UTF_8));
        core = new Core(new File(folder, "data"), stand.properties);
        // Loaded once before the tests, so commands that check a key against the catalog entries
        // can find them.
        core.call("fetchBuiltinCatalog");
        // The folder must exist so the word-data tests can write files into it directly.
        new File(core.data, "original-word-data").mkdirs();
    }

    @AfterAll static void stop() throws Exception {
        core.close();
        stand.close();
    }

    @Test void fetchTranslationCatalogReturnsTheServersCatalog() throws Exception {
        stand.put("translations/catalog.json", "{\"parts\":[\"one\"]}".getBytes(UTF_8));
        assertEquals("one", core.object("fetchTranslationCatalog").getJSONArray("parts").getString(0));
    }

    @Test void aTranslationPartIsDownloadedVerifiedAndReadBack() throws Exception {
        byte[] part = "{\"schema\":1,\"text\":\"태초에\"}".getBytes(UTF_8);
        // The key nests the part under the entry id and its own digest; the digest is computed
        // from the part itself.
        String sha = BuiltinDownload.sha(part), key = "translations/ko-notes/ko/" + sha + "/part-1.json";
        stand.put(key, part);
        JSONObject saved = core.object("downloadTranslationPart", "key", key, "sha256", sha, "bytes", part.length);
        assertEquals(sha + ".json", saved.getString("file"));
        assertEquals("태초에", core.object("readTranslationPart", "file", saved.getString("file")).getString("text"));
        String invalid = BuiltinDownload.invalid().getMessage();
        // Claiming one byte more than the part holds is refused with the same invalid message.
        assertEquals(invalid, core.error("downloadTranslationPart", "key", key, "sha256", sha, "bytes", part.length + 1));
        String bible = "translations/ko-bible/ko/" + sha + "/part-1.json";
        stand.put(bible, part);
        // The same valid part under the bible-kind entry is refused as well.
        assertEquals(invalid, core.error("downloadTranslationPart", "key", bible, "sha256", sha, "bytes", part.length));
        // Overwrites the saved part with JSON that has no text, after which reading it back gives
        // the invalid message.
        Files.write(new File(core.data, "materials/" + saved.getString("file")).toPath(), "{\"schema\":1}".getBytes(UTF_8));
        assertEquals(invalid, core.error("readTranslationPart", "file", saved.getString("file")));
    }

    @Test void wordDataStatusDownloadsAndPathsFollowTheInstalledFiles() throws Exception {
        assertFalse(core.object("wordDataStatus", "language", "greek").getBoolean("ready"));
        assertEquals("지원하는 원어를 선택해 주세요.", core.error("wordDataStatus", "language", "hebrew"));
        // The stand-in cannot serve the exact files whose sizes and digests OriginalWordData fixes.
        assertEquals(GENERIC, core.error("downloadWordData", "language", "greek"));
        assertEquals(GENERIC, core.error("downloadWordAudio", "language", "greek"));
        assertEquals(GENERIC, core.error("wordDataPath", "path", "/original-word-data/greek/definitions.json"));
        File definitions = new File(core.data, "original-word-data/" + DEFINITIONS + ".json");
        // A zero-filled file of this length is enough for the path lookup to succeed and return
        // its canonical path.
        try (RandomAccessFile file = new RandomAccessFile(definitions, "rw")) { file.setLength(578_107L); }
        assertEquals(definitions.getCanonicalPath(), core.call("wordDataPath", "path", "/original-word-data/greek/definitions.json"));
        // Only definitions has been placed, so asking for glosses still fails.
        assertEquals(GENERIC, core.error("wordDataPath", "path", "/original-word-data/greek/glosses.json"));
        // Paths outside the original-word-data prefix fail even though the file is installed.
        assertEquals(GENERIC, core.error("wordDataPath", "path", "/elsewhere/greek/definitions.json"));
    }

    @Test void wordAudioEntryReadsFromAnInstalledAudioPack() throws Exception {
        String route = "/original-word-data/greek/pronunciation/";
        assertFalse(core.object("wordDataStatus", "language", "greek").getBoolean("audioReady"));
        assertEquals(GENERIC, core.error("wordAudioEntry", "path", route + "lookup.json"));
        // A pack of the exact expected size: zeros, then a zip that ZipFile finds from the end.
        byte[] zip = Samples.zip("lookup.json", "{\"λόγος\":1}", "audio/00001.mp3", "ID3-sound");
        // The zip goes at the very end of a file padded to the full length; this is what the
        // existing comment relies on.
        try (RandomAccessFile file = new RandomAccessFile(new File(core.data, "original-word-data/" + AUDIO + ".zip"), "rw")) {
            file.setLength(103_008_243L);
            file.seek(103_008_243L - zip.length);
            file.write(zip);
        }
        // The length-matched file is enough to make audioReady true.
        assertTrue(core.object("wordDataStatus", "language", "greek").getBoolean("audioReady"));
        // wordAudioEntry returns entry contents as Base64 text, decoded here to compare them.
        assertEquals("{\"λόγος\":1}", new String(Base64.getDecoder().decode((String) core.call("wordAudioEntry", "path", route + "lookup.json")), UTF_8));
        assertArrayEquals("ID3-sound".getBytes(UTF_8), Base64.getDecoder().decode((String) core.call("wordAudioEntry", "path", route + "00001.mp3")));
        // 1.mp3 is not mapped to audio/00001.mp3, and 00002.mp3 has no entry; both give the
        // generic error.
        assertEquals(GENERIC, core.error("wordAudioEntry", "path", route + "1.mp3"));
        assertEquals(GENERIC, core.error("wordAudioEntry", "path", route + "00002.mp3"));
    }
}
