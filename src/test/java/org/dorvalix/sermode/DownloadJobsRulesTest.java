/*
 * Exercises ResourceDownloadJobs directly on a temporary folder, with the transfer replaced by a
 * lambda that takes entry, revision, progress and control. A job is prepared with an id and the
 * revision, run, and then read through status and result. The folder holds the job state, so a new
 * instance on the same folder sees what the previous one left there. The tests cover restart after
 * an active job, refusals at prepare, a ready result that blocks new jobs and is checked before it
 * is handed out, the message ending for each kind of failure, and a cancel during the transfer.
 */
package org.dorvalix.sermode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadJobsRulesTest {
    static final String JOB = "aaaaaaaa-1111-2222-3333-444444444444", NEXT = "bbbbbbbb-1111-2222-3333-444444444444";
    static final String HASH = "c".repeat(64);
    /**
     * Not static, so each test gets its own empty folder and no job state carries over between
     * tests.
     */
    @TempDir File directory;

    /**
     * The download's sha256 is HASH, the same value the tests pass to prepare as the revision.
     */
    static JSONObject entry() {
        return new JSONObject("{\"id\":\"pack\",\"title\":\"Pack\",\"kind\":\"resource\",\"downloads\":[{\"url\":"
                + "\"https://example.org/p\",\"sha256\":\"" + HASH + "\",\"bytes\":100}]}");
    }

    @Test void aJobActiveWhenTheProgramStoppedIsInterruptedOnRestart() throws Exception {
        // This instance prepares the job but never runs it, leaving it active in the folder as if
        // the program had stopped.
        new ResourceDownloadJobs(directory, (entry, revision, progress, control) -> null).prepare(JOB, entry(), HASH);
        ResourceDownloadJobs restarted = new ResourceDownloadJobs(directory, (entry, revision, progress, control) -> null);
        JSONObject status = restarted.status();
        assertEquals("interrupted", status.getString("state"));
        assertTrue(status.getString("error").endsWith("[자료:INTERRUPTED]"));
        // An interrupted job cannot be run again, but a new job id can be prepared at once.
        assertFalse(restarted.run(JOB, null));
        assertEquals("queued", restarted.prepare(NEXT, entry(), HASH).getString("state"));
    }

    @Test void aRequestForAnOutdatedListOrWithABadJobIdIsRefused() throws Exception {
        ResourceDownloadJobs jobs = new ResourceDownloadJobs(directory, (entry, revision, progress, control) -> null);
        // The revision given differs from the download hash, so the entry counts as changed or not
        // installable.
        assertEquals("자료 목록이 바뀌었거나 설치할 수 없는 자료입니다. 목록을 새로고침해 주세요.",
                assertThrows(IllegalArgumentException.class, () -> jobs.prepare(JOB, entry(), "d".repeat(64))).getMessage());
        // A job id without the hyphenated form of JOB is refused.
        assertEquals("다운로드 요청을 확인해 주세요.",
                assertThrows(IllegalArgumentException.class, () -> jobs.prepare("job", entry(), HASH)).getMessage());
        // Neither refusal leaves a job behind.
        assertEquals("idle", jobs.status().getString("state"));
    }

    @Test void aReadyResultBlocksTheNextJobAndIsCheckedBeforeItIsHandedOut() throws Exception {
        ResourceDownloadJobs jobs = new ResourceDownloadJobs(directory, (entry, revision, progress, control) -> {
            // The transfer reports 3 of 4 units; once the job is ready, the status keeps unitDone
            // at 3 while doneBytes reads 100, the entry's full size.
            progress.update(3, 4);
            return new JSONObject().put("file", "x");
        });
        jobs.prepare(JOB, entry(), HASH);
        assertTrue(jobs.run(JOB, null));
        JSONObject status = jobs.status();
        assertEquals("ready", status.getString("state"));
        assertEquals(3, status.getInt("unitDone"));
        assertEquals(100, status.getLong("doneBytes"));
        assertEquals("진행 중인 자료를 먼저 마치거나 취소해 주세요.",
                assertThrows(IllegalArgumentException.class, () -> jobs.prepare(NEXT, entry(), HASH)).getMessage());
        // Overwriting result.json after the run makes the stored file disagree with the result the
        // job recorded, so result refuses it and the job turns failed.
        Files.writeString(new File(directory, "result.json").toPath(), "{\"file\":\"y\"}");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> jobs.result(JOB)).getMessage().endsWith("[자료:RESULT]"));
        assertEquals("failed", jobs.status().getString("state"));
    }

    @Test void eachFailureEndsWithItsOwnMessage() throws Exception {
        // A TransferFailure keeps its own message, while an IOException ends with the save tag and
        // an IllegalStateException ends with the install tag.
        List<Exception> failures = List.of(new BuiltinDownload.TransferFailure("전송 실패 [자료:DOWNLOAD]"),
                new IOException("disk"), new IllegalStateException("parse"));
        List<String> endings = List.of("전송 실패 [자료:DOWNLOAD]", "[자료:SAVE]", "[자료:INSTALL]");
        for (int i = 0; i < failures.size(); i++) {
            Exception failure = failures.get(i);
            ResourceDownloadJobs jobs = new ResourceDownloadJobs(directory, (entry, revision, progress, control) -> { throw failure; });
            // The last character of JOB is replaced by the round number, giving a new id each
            // round in the same folder, since a failed job does not block the next prepare.
            String job = JOB.substring(0, 35) + i;
            jobs.prepare(job, entry(), HASH);
            jobs.run(job, null);
            assertEquals("failed", jobs.status().getString("state"));
            assertTrue(jobs.status().getString("error").endsWith(endings.get(i)), jobs.status()::toString);
        }
    }

    @Test void aCancelDuringTheTransferEndsTheJobCancelled() throws Exception {
        // A one-element array lets the lambda reach the instance that is still being constructed.
        ResourceDownloadJobs[] jobs = new ResourceDownloadJobs[1];
        jobs[0] = new ResourceDownloadJobs(directory, (entry, revision, progress, control) -> {
            assertEquals("running", jobs[0].status().getString("state"));
            jobs[0].cancel(JOB);
            assertEquals("cancelling", jobs[0].status().getString("state"));
            // After the cancel, this progress call must throw to end the transfer; reaching the
            // next line fails the test.
            progress.transfer("downloading", 10, 100);
            throw new AssertionError("the transfer went on after a cancel");
        });
        jobs[0].prepare(JOB, entry(), HASH);
        // run still returns true for a job that ends cancelled.
        assertTrue(jobs[0].run(JOB, null));
        JSONObject status = jobs[0].status();
        assertEquals("cancelled", status.getString("state"));
        assertFalse(status.getBoolean("canCancel"));
        // A cancelled job leaves no result file behind.
        assertFalse(new File(directory, "result.json").exists());
    }
}
