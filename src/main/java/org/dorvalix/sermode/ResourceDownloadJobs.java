/*
 * Tracks one download-and-install job whose record is kept as JSON in state.json inside the given
 * directory, so its status survives a restart. prepare checks a catalog entry and stores a queued
 * job, then run claims it, calls the Work callback on the caller's thread without holding the
 * lock, writes the returned JSON to result.json and marks the job ready. result hands that output
 * back after re-checking it on disk, and acknowledge moves the job to complete and deletes the
 * file. cancel and interrupt set the shared Control, and the worker stops at its next check. All
 * fields are guarded by the object lock, and most changes are saved through persist.
 */
package org.dorvalix.sermode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResourceDownloadJobs {
    private final File directory;
    private final File file;
    private final File result;
    /**
     * Performs the actual install; whatever JSON it returns becomes the contents of result.json.
     */
    private final Work work;
    /**
     * The persisted job record; an object without jobId means no job, which status reports as
     * idle.
     */
    private JSONObject state = new JSONObject();
    /**
     * Cancellation token for the current job, replaced by each prepare so a cancel aimed at an
     * earlier job cannot reach a new one.
     */
    private BuiltinDownload.Control control = new BuiltinDownload.Control();
    /**
     * True only while run is between claiming a queued job and its finally block; it is not saved,
     * so it always starts false after a restart.
     */
    private boolean running;
    /**
     * Time of the last successful save, used by advance to limit progress saves to about one per
     * second.
     */
    private long persisted;
    /**
     * rateAt and rateBytes are the time and byte count of the previous speed sample; rate is the
     * smoothed speed in bytes per second.
     */
    private long rateAt;
    private long rateBytes;
    private double rate;

    interface Work {
        JSONObject install(
            JSONObject entry,
            String revision,
            BuiltinDownload.Progress progress,
            BuiltinDownload.Control control
        ) throws Exception;
    }

    interface Listener {
        void changed(JSONObject status);
    }

    /**
     * Creates the directory if needed and reloads any saved job; a file over 300,000 bytes,
     * malformed, or holding a bad jobId or entry id leaves the object idle.
     */
    ResourceDownloadJobs(File directory, Work work) throws Exception {
        this.directory = directory;
        this.work = work;
        this.file = new File(directory, "state.json");
        this.result = new File(directory, "result.json");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
        if (file.isFile()) {
            try {
                state = read(file, 300_000);
                // A missing entry or id makes getJSONObject or getString throw, which lands in the
                // same catch as the explicit IOException and discards the record.
                if (!validJob(state.optString("jobId"))
                    || !state.getJSONObject("entry").getString("id").matches("[A-Za-z0-9_-]{1,90}")) {
                    throw new IOException();
                }
                // A job that was still active when the program stopped cannot resume.
                if (active(state.optString("state"))) {
                    state.put("state", "interrupted")
                        .put("phase", "interrupted")
                        .put(
                            "error",
                            "다운로드가 중단되었습니다. 다시 내려받아 주세요. [자료:INTERRUPTED]"
                        );
                    // If this save fails, the catch also resets state to empty, so the object
                    // starts idle rather than holding an unsaved change.
                    persist();
                }
            } catch (Exception invalid) {
                state = new JSONObject();
            }
        }
    }

    /**
     * Accepts any 36 characters drawn from hex digits and hyphens, such as the usual UUID text
     * form; hyphen positions are not checked.
     */
    static boolean validJob(String value) {
        return value != null && value.matches("[a-fA-F0-9-]{36}");
    }

    /**
     * Callers pass optString results, which are never null and are "" for a missing key; ready and
     * the terminal states count as inactive.
     */
    static boolean active(String value) {
        return value.equals("queued") || value.equals("running") ||
            value.equals("cancelling");
    }

    synchronized JSONObject prepare(String id, JSONObject source, String revision)
        throws Exception {
        if (!validJob(id) || !revision.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("다운로드 요청을 확인해 주세요.");
        }
        // Repeating prepare with the current job id returns its status unchanged, so a retried
        // request does not create a second job.
        if (id.equals(state.optString("jobId"))) return status();
        // A new job may replace only a failed, cancelled, interrupted or complete one; a ready job
        // must be acknowledged first.
        if (running || active(state.optString("state")) ||
            state.optString("state").equals("ready")) {
            throw new IllegalArgumentException(
                "진행 중인 자료를 먼저 마치거나 취소해 주세요."
            );
        }
        // Round-tripping through a string gives a deep copy, so later changes to source cannot
        // alter the stored entry.
        JSONObject entry = new JSONObject(source.toString());
        BuiltinDownload.validateCatalog(new JSONObject()
            .put("schema", 1)
            .put("revision", 1)
            .put("downloadOnly", true)
            .put("entries", new JSONArray().put(entry)));
        // installAllowed defaults to true when absent, and the revision must equal the first
        // download's sha256, so a request built from an outdated list is refused.
        if (!entry.optBoolean("installAllowed", true) ||
            !entry.getJSONArray("downloads").getJSONObject(0).getString("sha256")
                .equals(revision)) {
            throw new IllegalArgumentException(
                "자료 목록이 바뀌었거나 설치할 수 없는 자료입니다. 목록을 새로고침해 주세요."
            );
        }
        long now = System.currentTimeMillis();
        control = new BuiltinDownload.Control();
        rate = 0;
        rateAt = 0;
        rateBytes = 0;
        // The previous record is kept so a failed save can restore it and leave the older job
        // visible.
        JSONObject old = state;
        // No revision key is set here, so the first persist numbers this record 1, because optLong
        // returns 0 for a missing key.
        state = new JSONObject()
            .put("jobId", id)
            .put("entry", entry)
            .put("hash", revision)
            .put("state", "queued")
            .put("phase", "preparing")
            .put("doneBytes", 0)
            .put(
                "totalBytes",
                entry.getJSONArray("downloads").getJSONObject(0).getLong("bytes")
            )
            .put("startedAt", now)
            .put("updatedAt", now)
            .put("lastByteAt", 0)
            .put("error", "");
        try {
            persist();
        } catch (Exception failed) {
            state = old;
            throw failed;
        }
        // The old result file is removed only after the new record has been saved.
        result.delete();
        return status();
    }

    /**
     * Builds the client-facing view by copying the listed keys when present and adding the entry's
     * id, title and kind.
     */
    synchronized JSONObject status() throws Exception {
        if (!state.has("jobId")) return new JSONObject().put("state", "idle");
        JSONObject entry = state.getJSONObject("entry");
        JSONObject out = new JSONObject();
        for (String key : new String[]{
            "jobId",
            "state",
            "phase",
            "doneBytes",
            "totalBytes",
            "startedAt",
            "updatedAt",
            "lastByteAt",
            "error",
            "unitDone",
            "unitTotal",
            "revision"
        }) {
            if (state.has(key)) out.put(key, state.get(key));
        }
        // Report no speed once no bytes have arrived for ten seconds.
        double currentRate =
            System.currentTimeMillis() - state.optLong("lastByteAt") < 10_000
                ? rate
                : 0;
        return out
            .put("id", entry.getString("id"))
            .put("title", entry.getString("title"))
            .put("kind", entry.getString("kind"))
            .put("hash", state.getString("hash"))
            .put("speedBps", Math.max(0, currentRate))
            .put(
                "canCancel",
                state.optString("state").equals("queued") ||
                    state.optString("state").equals("running")
            );
    }

    synchronized boolean isRunning() {
        return running;
    }

    synchronized BuiltinDownload.Control cancel(String id) throws Exception {
        return stop(id, false);
    }

    synchronized BuiltinDownload.Control interrupt(String id) throws Exception {
        return stop(id, true);
    }

    /**
     * Returns null for a different or inactive job. With a worker running the state becomes
     * cancelling and run records the final outcome; a queued job with no worker goes straight to
     * cancelled or interrupted.
     */
    private BuiltinDownload.Control stop(String id, boolean interrupt)
        throws Exception {
        if (!id.equals(state.optString("jobId")) ||
            !active(state.optString("state"))) {
            return null;
        }
        String next = running ? "cancelling" : (
            interrupt ? "interrupted" : "cancelled"
        );
        control.requestCancel();
        state.put("state", next)
            .put("phase", next)
            .put(
                "error",
                interrupt
                    ? "다운로드가 중단되었습니다. 다시 내려받아 주세요. [자료:INTERRUPTED]"
                    : ""
            )
            .put("updatedAt", System.currentTimeMillis());
        persist();
        return control;
    }

    /**
     * Marks a still-queued job as failed when no worker has claimed it, so it does not stay queued
     * forever.
     */
    synchronized void startFailed(String id) throws Exception {
        if (!id.equals(state.optString("jobId")) || running ||
            !state.optString("state").equals("queued")) {
            return;
        }
        state.put("state", "failed")
            .put("phase", "failed")
            .put(
                "error",
                "다운로드를 시작하지 못했습니다. 앱 화면에서 다시 시도해 주세요. [자료:START]"
            );
        persist();
    }

    /**
     * Blocks until the install ends; returns false when the job was not claimed or the running
     * state could not be saved, and true once a claimed job finished in any outcome.
     */
    boolean run(String id, Listener listener) {
        BuiltinDownload.Control current;
        JSONObject entry;
        String revision;
        synchronized (this) {
            if (running || !id.equals(state.optString("jobId")) ||
                !state.optString("state").equals("queued")) {
                return false;
            }
            running = true;
            current = control;
            try {
                // The Work callback gets its own copy of the entry so it cannot change the stored
                // record.
                entry = new JSONObject(state.getJSONObject("entry").toString());
                revision = state.getString("hash");
                state.put("state", "running");
                persist();
            } catch (Exception failed) {
                running = false;
                // finish is reentrant here because this thread already holds the lock.
                finish(
                    "failed",
                    "다운로드 상태를 저장하지 못했습니다. [자료:SAVE]",
                    true
                );
                emit(listener);
                return false;
            }
        }
        try {
            emit(listener);
            // install runs outside the lock so status, cancel and interrupt stay responsive while
            // it works.
            JSONObject verified = work.install(entry, revision, new BuiltinDownload.Progress() {
                @Override
                public void update(int done, int total) {
                    transfer("processing", done, total);
                }

                @Override
                public void transfer(String phase, long done, long total) {
                    // Every progress report is also a point where a pending cancel stops the
                    // transfer.
                    current.check();
                    advance(phase, done, total, listener);
                }
            }, current);
            // Checked before writing and again under the lock that stop takes, so a late cancel
            // still keeps the job from reaching ready.
            current.check();
            // The 32,000,000-byte limit matches the one result uses when reading the file back.
            write(result, verified, 32_000_000);
            synchronized (this) {
                current.check();
                // Recording the file's size and SHA-256 lets result detect a file that changed or
                // was truncated on disk.
                state.put("resultBytes", result.length())
                    .put("resultHash", fileHash(result))
                    .put("state", "ready")
                    .put("phase", "saving")
                    .put("doneBytes", state.getLong("totalBytes"))
                    .put("updatedAt", System.currentTimeMillis());
                persist();
            }
        } catch (CancellationException cancelled) {
            String next;
            String message;
            synchronized (this) {
                message = state.optString("error");
                // After an interrupt the error holds the marker, so the job ends interrupted with
                // that message; a plain cancel left the error empty, so it ends cancelled.
                next = message.contains("[자료:INTERRUPTED]")
                    ? "interrupted"
                    : "cancelled";
            }
            finish(next, message, true);
        } catch (Exception failed) {
            // A TransferFailure's own message is shown as is, an IOException maps to the SAVE
            // message, and anything else, including the IllegalStateException from advance, maps
            // to INSTALL.
            finish(
                "failed",
                failed instanceof BuiltinDownload.TransferFailure
                    ? failed.getMessage()
                    : failed instanceof IOException
                        ? "자료의 다운로드 상태를 저장하지 못했습니다. 저장 공간을 확인해 주세요. [자료:SAVE]"
                        : "자료 설치를 마치지 못했습니다. 다시 시도해 주세요. [자료:INSTALL]",
                true
            );
        } finally {
            synchronized (this) {
                running = false;
            }
            // Emitted after running is cleared, so the listener's last view shows the final state
            // with no worker.
            emit(listener);
        }
        return true;
    }

    /**
     * Called from the worker's progress callbacks to update the phase, counters and speed; any
     * save failure is rethrown unchecked and ends the run as an install failure.
     */
    private void advance(
        String phase,
        long done,
        long total,
        Listener listener
    ) {
        try {
            synchronized (this) {
                long now = System.currentTimeMillis();
                String old = state.optString("phase");
                state.put("phase", phase).put("updatedAt", now);
                if (phase.equals("downloading")) {
                    // Entering the downloading phase, or a byte count going backwards because the
                    // transfer restarted, starts a fresh speed measurement.
                    if (!old.equals(phase) || done < rateBytes) {
                        rate = 0;
                        rateAt = now;
                        rateBytes = done;
                    } else if (done > rateBytes) {
                        // Exponentially smoothed transfer rate in bytes per second.
                        double sample =
                            Math.min(
                                1_000_000_000.0,
                                (done - rateBytes) * 1000.0 /
                                    Math.max(1, now - rateAt)
                            );
                        rate = rate > 0 ? rate * .65 + sample * .35 : sample;
                        rateAt = now;
                        rateBytes = done;
                        state.put("lastByteAt", now);
                    }
                    // doneBytes is clamped between 0 and totalBytes, whatever the Work callback
                    // reports.
                    state.put(
                        "doneBytes",
                        Math.max(
                            0,
                            Math.min(done, state.getLong("totalBytes"))
                        )
                    );
                } else if (phase.equals("retrying") ||
                    phase.equals("connecting")) {
                    // A reconnect starts the transfer over, so both the count and the speed return
                    // to zero.
                    rate = 0;
                    rateAt = now;
                    rateBytes = 0;
                    state.put("doneBytes", 0);
                } else if (phase.equals("processing")) {
                    state
                        .put("doneBytes", state.getLong("totalBytes"))
                        .put("unitDone", Math.max(0, done))
                        .put("unitTotal", Math.max(0, total));
                }
                // A phase change is saved at once; otherwise saves happen at most once per second,
                // while the listener is notified on every call.
                if (!old.equals(phase) || now - persisted >= 1000) persist();
            }
            emit(listener);
        } catch (Exception failed) {
            throw new IllegalStateException("자료 상태를 저장하지 못했습니다.");
        }
    }

    /**
     * Listener failures are swallowed so that a broken listener cannot fail the job.
     */
    private void emit(Listener listener) {
        try {
            if (listener != null) listener.changed(status());
        } catch (Exception ignored) {
        }
    }

    /**
     * The in-memory state changes even if the save fails, since errors are ignored here.
     */
    private synchronized void finish(
        String next,
        String message,
        boolean purge
    ) {
        try {
            state.put("state", next)
                .put("phase", next)
                .put("error", message)
                .put("updatedAt", System.currentTimeMillis());
            if (purge) result.delete();
            persist();
        } catch (Exception ignored) {
        }
    }

    /**
     * Serves only a ready job, re-checking the file's size and hash first; a mismatch marks the
     * job failed, deletes the file and throws.
     */
    synchronized JSONObject result(String id) throws Exception {
        if (!id.equals(state.optString("jobId")) ||
            !state.optString("state").equals("ready")) {
            throw new IllegalArgumentException("완료된 다운로드를 확인해 주세요.");
        }
        if (!result.isFile() ||
            result.length() != state.getLong("resultBytes") ||
            !fileHash(result).equals(state.getString("resultHash"))) {
            String reason =
                "내려받은 자료를 확인하지 못했습니다. 다시 내려받아 주세요. [자료:RESULT]";
            finish("failed", reason, true);
            throw new IllegalArgumentException(reason);
        }
        JSONObject catalog = new JSONObject()
            .put("schema", 1)
            .put("revision", 1)
            .put(
                "entries",
                new JSONArray().put(state.getJSONObject("entry"))
            );
        // The entry goes through publicCatalog so callers receive its public form.
        return new JSONObject()
            .put(
                "entry",
                BuiltinDownload.publicCatalog(catalog).getJSONArray("entries")
                    .getJSONObject(0)
            )
            .put("result", read(result, 32_000_000));
    }

    /**
     * Only a ready job changes; other states just return status, so repeating the call is
     * harmless.
     */
    synchronized JSONObject acknowledge(String id) throws Exception {
        if (!id.equals(state.optString("jobId"))) {
            throw new IllegalArgumentException("다운로드 요청을 확인해 주세요.");
        }
        if (state.optString("state").equals("ready")) {
            // A deep copy is needed because put changes state in place, and a failed save must
            // roll back.
            JSONObject old = new JSONObject(state.toString());
            state.put("state", "complete").put("phase", "complete").put("error", "");
            try {
                persist();
            } catch (Exception failed) {
                state = old;
                throw failed;
            }
            // The file is removed only after complete has been saved, so a failed save leaves a
            // ready job with its result intact.
            result.delete();
        }
        return status();
    }

    private void persist() throws Exception {
        // Each save raises revision by one, and status exposes it so clients can tell one saved
        // record from the next.
        state.put("revision", state.optLong("revision") + 1);
        write(file, state, 300_000);
        persisted = System.currentTimeMillis();
    }

    private static JSONObject read(File input, int limit) throws Exception {
        // Files under 2 bytes or over the limit are rejected before reading; since the limit is an
        // int, the cast to int cannot overflow.
        if (input.length() < 2 || input.length() > limit) throw new IOException();
        byte[] bytes = new byte[(int) input.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(input))) {
            in.readFully(bytes);
        }
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    // Writes to a synced temporary file first, then swaps it into place.
    private static void write(File output, JSONObject object, int limit)
        throws Exception {
        byte[] bytes = object.toString().getBytes(StandardCharsets.UTF_8);
        // The size check runs before any temporary file is created, so an oversized object leaves
        // nothing behind.
        if (bytes.length > limit) throw new IOException();
        File temporary =
            File.createTempFile("job-", ".tmp", output.getParentFile());
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(bytes);
                // Syncing puts the bytes on disk before the swap, so the target holds either the
                // old or the new complete content.
                out.getFD().sync();
            }
            if (!DesktopFiles.replace(temporary, output)) {
                throw new IOException();
            }
        } finally {
            // After a successful replace the temporary file may already be gone, and a failed
            // delete is ignored.
            temporary.delete();
        }
    }

    /**
     * Produces 64 lowercase hex characters, the same form prepare requires for a revision.
     */
    private static String fileHash(File input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(input)) {
            byte[] buffer = new byte[32_768];
            for (int count; (count = in.read(buffer)) != -1;) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder out = new StringBuilder();
        for (byte value : digest.digest()) {
            out.append(String.format(Locale.ROOT, "%02x", value));
        }
        return out.toString();
    }
}
