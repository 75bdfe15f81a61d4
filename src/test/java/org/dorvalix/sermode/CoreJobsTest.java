/*
 * Drives the core's store, personal files, startup and refusal paths through one shared process.
 * The store test writes 40 keys for one account, reads them whole and in pages of 32, then checks
 * conditional writes and stale revisions. Other tests use their own account ids, so their keys do
 * not mix. One test starts two extra processes on a separate folder to check that writes still
 * queued when input closes are answered and kept across a restart.
 */
package org.dorvalix.sermode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreJobsTest {
    /**
     * A second account, used to hold a reference to a file that the guest account tries to remove.
     */
    static final String OTHER = "11111111-2222-3333-4444-555555555555";
    @TempDir static File folder;
    static Core core;

    @BeforeAll static void start() throws Exception { core = new Core(new File(folder, "data")); }
    @AfterAll static void stop() throws Exception { core.close(); }

    /**
     * Like Core.object but for a chosen account, failing the test on any error reply.
     */
    static JSONObject value(String account, String method, JSONObject body) throws Exception {
        JSONObject reply = core.send(account, method, body);
        assertFalse(reply.has("error"), reply::toString);
        return reply.getJSONObject("value");
    }

    @Test void health() throws Exception {
        assertEquals("sermode-desktop-v1", core.object("health").getString("core"));
    }

    @Test void theStoreWritesLoadsWholeAndPagedAndWritesConditionally() throws Exception {
        String account = "aaaaaaaa-0000-0000-0000-000000000001";
        JSONObject batch = new JSONObject();
        // Keys are zero-padded, key00 to key39, so their string order matches their numeric order
        // when paging.
        for (int i = 0; i < 40; i++) batch.put(String.format("key%02d", i), new JSONObject().put("n", i));
        value(account, "write", batch);
        JSONObject whole = value(account, "load", new JSONObject());
        assertEquals(40, whole.length());
        assertEquals(7, whole.getJSONObject("key07").getInt("n"));
        JSONObject first = value(account, "load", Core.body("paged", true));
        // The first page holds 32 rows, key00 to key31, so after names the last of them and done
        // is false.
        assertEquals(32, first.getJSONArray("rows").length());
        assertFalse(first.getBoolean("done"));
        assertEquals("key31", first.getString("after"));
        // Passing the first page's revision ties the second page to the same snapshot; it returns
        // the remaining 40 - 32 = 8 rows and reports done.
        JSONObject second = value(account, "load", Core.body("paged", true, "after", "key31", "revision", first.getString("revision")));
        assertEquals(8, second.getJSONArray("rows").length());
        assertTrue(second.getBoolean("done"));
        // The patch applies only while key00 still holds the expected {"n":0}; this first call
        // succeeds and sets key00 to 5.
        assertTrue(value(account, "writeConditional", Core.body("patch", Core.body("key00", 5),
                "expected", Core.body("key00", new JSONObject().put("n", 0)))).getBoolean("ok"));
        // The same expectation now fails because key00 holds 5, so ok is false and 6 is never
        // written.
        assertFalse(value(account, "writeConditional", Core.body("patch", Core.body("key00", 6),
                "expected", Core.body("key00", new JSONObject().put("n", 0)))).getBoolean("ok"));
        assertEquals(5, value(account, "load", new JSONObject()).getInt("key00"));
        // The conditional write changed the store, so the first page's revision is now reported
        // stale.
        assertTrue(value(account, "load", Core.body("paged", true, "revision", first.getString("revision"))).getBoolean("stale"));
    }

    @Test void writesStillQueuedWhenInputClosesAreAnsweredAndKept() throws Exception {
        File data = new File(folder, "closing");
        List<JSONObject> writes = new ArrayList<>();
        // Requests are built by hand with ids w0 to w59, because sendAndClose writes them as
        // given, without adding ids.
        for (int i = 0; i < 60; i++) writes.add(Core.body("id", "w" + i, "account", "guest", "method", "write", "data", Core.body("k" + i, i)));
        // All 60 replies come back even though the input closes right after the requests are
        // written.
        try (Core closing = new Core(data)) { assertEquals(60, closing.sendAndClose(writes).size()); }
        // A new process on the same folder finds all 60 keys, so the writes were stored before the
        // first process ended.
        try (Core again = new Core(data)) { assertEquals(60, again.object("load").length()); }
    }

    @Test void aConditionalWriteTakesAnAbsentKeyAsNullAndABadKeyRollsTheBatchBack() throws Exception {
        // The first conditional write expects NULL for a key that has never been written, and it
        // goes through.
        String account = "aaaaaaaa-0000-0000-0000-000000000002";
        assertTrue(value(account, "writeConditional", Core.body("patch", Core.body("fresh", 1),
                "expected", Core.body("fresh", JSONObject.NULL))).getBoolean("ok"));
        // The empty key is invalid, so the whole write fails and the valid key kept is not stored
        // either.
        JSONObject reply = core.send(account, "write", Core.body("kept", 1, "", 2));
        assertEquals("저장 항목을 확인해 주세요.", reply.getString("error"));
        assertTrue(Core.body("fresh", 1).similar(value(account, "load", new JSONObject())));
        // Writing NULL for a key removes it, which leaves the account empty.
        value(account, "write", Core.body("fresh", JSONObject.NULL));
        assertTrue(value(account, "load", new JSONObject()).isEmpty());
    }

    @Test void safeStartupSetsTheNextRouteAndKeepsThePreferences() throws Exception {
        String account = "aaaaaaaa-0000-0000-0000-000000000003";
        value(account, "write", Core.body("prefs", Core.body("theme", "dark", "route", "editor")));
        // safeStartup rewrites the stored route to manager and leaves the theme as it was.
        value(account, "safeStartup", new JSONObject());
        assertTrue(Core.body("theme", "dark", "route", "manager").similar(
                value(account, "load", new JSONObject()).getJSONObject("prefs")));
    }

    @Test void personalFilesAreSavedUnderTheirHashAndReadBack() throws Exception {
        JSONObject saved = core.object("savePersonalFile", "text", "{\"draft\":\"본문\"}", "kind", "json");
        // The file name is the hash plus the kind's extension, and saving identical text gives the
        // same name again.
        assertEquals(saved.getString("hash") + ".json", saved.getString("file"));
        assertEquals("{\"draft\":\"본문\"}", core.object("readPersonalFile", "file", saved.getString("file")).getString("text"));
        assertEquals(saved.getString("file"), core.object("savePersonalFile", "text", "{\"draft\":\"본문\"}", "kind", "json").getString("file"));
        JSONObject study = core.object("savePersonalFile", "text", Samples.study("edited").toString(), "kind", "study");
        assertTrue(study.getString("file").endsWith(".study"));
        // pdf is not a kind that personal files accept.
        assertEquals("저장할 자료를 확인해 주세요.", core.error("savePersonalFile", "text", "x", "kind", "pdf"));
    }

    @Test void removeFileKeepsAFileThatAnotherAccountStillUses() throws Exception {
        String file = core.object("savePersonalFile", "text", "shared", "kind", "json").getString("file");
        // The other account's store refers to the file under a resource key, which counts as a use
        // of it.
        value(OTHER, "write", Core.body("localResources:1", Core.body("file", file)));
        core.call("removeFile", "file", file);
        JSONArray names = new JSONArray().put(file).put("../escape.json");
        // checkFiles answers each name on its own, and a name that climbs out of the folder is
        // reported false.
        assertTrue(Core.body(file, true, "../escape.json", false).similar(core.object("checkFiles", "files", names)));
        value(OTHER, "write", Core.body("localResources:1", JSONObject.NULL));
        // Once the reference is cleared, the second remove deletes the file.
        core.call("removeFile", "file", file);
        assertFalse(core.object("checkFiles", "files", names).getBoolean(file));
    }

    @Test void downloadBibleIsRefusedUntilInstallationIsPermitted() throws Exception {
        // NASB2020 is refused until installation is permitted, while KJV is not a download id at
        // all.
        assertTrue(core.error("downloadBible", "id", "NASB2020").startsWith("NASB는 유료 앱에서 제공할 수 있는 설치 허가를 확인 중입니다."));
        assertEquals("지원하지 않는 성경 다운로드입니다.", core.error("downloadBible", "id", "KJV"));
    }

    @Test void unknownMethodsAndAccountsAreRefused() throws Exception {
        assertEquals("지원하지 않는 데스크톱 요청입니다.", core.error("nothing"));
        // An account value containing a path part is refused, even for health, which succeeds for
        // a valid account.
        assertEquals("계정을 확인해 주세요.", core.send("../x", "health", new JSONObject()).getString("error"));
    }
}
