/*
 * Runs a desktop back end that reads one JSON request per line from standard input and runs each
 * one on a six-thread pool. For each request it writes one JSON reply line to standard output,
 * carrying the request's id and either a value or an error message. Replies can come back out of
 * order, so clients match them by id. call routes each method name either to static helpers or to
 * per-account stores and download-job sets, which are created lazily and cached under the instance
 * lock. Imported materials are stored under content-hash names through a temp-file-then-move
 * write. Linked study PDFs are recorded per account in a sources JSON file.
 */
package org.dorvalix.sermode;

import android.content.Context;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

/** 표준 입출력으로 한 줄씩 JSON 요청을 받아 처리하고 응답을 돌려준다. */
public final class DesktopCore {
    /**
     * Data directory that holds materials, account databases, download folders and per-account
     * sources files.
     */
    private final File root;
    private final Context context;
    /**
     * One store per account name, opened on first use, reused by later requests and closed at the
     * end of main.
     */
    private final Map<String, DesktopStore> stores = new HashMap<>();
    private final Map<String, ResourceDownloadJobs> jobs = new HashMap<>();
    /**
     * Built-in downloads run here in the background, so startBuiltinDownload can return the
     * prepared status at once; main stops this pool with shutdownNow at exit.
     */
    private final ExecutorService downloads =
            Executors.newFixedThreadPool(2);

    private DesktopCore(File root, File bundle) throws Exception {
        this.root = root;
        context = new Context(root, bundle);
        // The materials directory is created up front because imports, personal files and study
        // installs all write into it.
        new File(root, "materials").mkdirs();
    }

    /**
     * Returns the cached store or opens account-<name>.sqlite. It is synchronized so that two
     * concurrent requests for the same account share one instance instead of opening the database
     * twice.
     */
    private synchronized DesktopStore store(String name) throws Exception {
        DesktopStore store = stores.get(name);
        if (store == null) {
            store = new DesktopStore(new File(root, "account-" + name + ".sqlite"));
            stores.put(name, store);
        }
        return store;
    }

    /**
     * Creates the job set for an account on first use, under downloads/<account>. Each entry it
     * runs is delegated to BuiltinDownload.downloadEntry with the shared context.
     */
    private synchronized ResourceDownloadJobs jobs(String account) throws Exception {
        ResourceDownloadJobs jobs = this.jobs.get(account);
        if (jobs == null) {
            jobs = new ResourceDownloadJobs(new File(root, "downloads/" + account),
                    (entry, partial, bytes, control) -> BuiltinDownload.downloadEntry(
                            context, entry, partial, bytes, control));
            this.jobs.put(account, jobs);
        }
        return jobs;
    }

    /**
     * Every client-supplied material name is resolved through MaterialCleanup.path rather than by
     * building a File directly.
     */
    private File material(String name) throws Exception { return MaterialCleanup.path(root, name); }

    /**
     * Produces 64 lowercase hex characters; source() accepts keys only in this form, and
     * importFile uses it for stored names.
     */
    private static String hash(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Writes to a temp file in the target's own directory and syncs it to disk before moving it
     * over the target, so the target is replaced only once the full contents are written. If the
     * move fails, finally deletes the leftover temp; after a successful move, the delete finds
     * nothing.
     */
    private static void atomic(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Path output = Files.createTempFile(file.getParentFile().toPath(), "save-", ".tmp");
        try {
            try (FileOutputStream stream = new FileOutputStream(output.toFile())) {
                stream.write(data);
                stream.getFD().sync();
            }
            Files.move(output, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally { Files.deleteIfExists(output); }
    }

    /**
     * Rejects anything that is not a regular file or reports more than max bytes. It then reads up
     * to max+1 bytes, so a file that grew after the length check is still caught: with max
     * 24,000,000, a read of 24,000,001 bytes throws.
     */
    private static byte[] bounded(File file, int max) throws Exception {
        if (!file.isFile() || file.length() > max) {
            throw new IllegalArgumentException("파일 크기 한도를 초과했거나 파일을 읽을 수 없습니다.");
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] data = input.readNBytes(max + 1);
            if (data.length > max) throw new IllegalArgumentException("파일 크기 한도를 초과했습니다.");
            return data;
        }
    }

    /**
     * Lists the other account databases, named account- plus 36 hex or dash characters and
     * excluding the caller's own. It opens each through store() and returns true as soon as one
     * refers to the stored name.
     */
    private synchronized boolean usedElsewhere(String account, String stored) throws Exception {
        File[] stores = root.listFiles((directory, name) ->
                name.matches("account-[a-f0-9-]{36}\\.sqlite") && !name.equals("account-" + account + ".sqlite"));
        if (stores != null) for (File store : stores) {
            // Strips the prefix and the .sqlite suffix to recover the account id that store()
            // expects.
            String other = store.getName().substring("account-".length(), store.getName().length() - ".sqlite".length());
            if (store(other).refers(stored)) return true;
        }
        return false;
    }

    private File sources(String account) { return new File(root, "sources-" + account + ".json"); }

    /**
     * A missing file reads as an empty object; an existing one is capped at 2,000,000 bytes.
     */
    private synchronized JSONObject sourcesRead(String account) throws Exception {
        File file = sources(account);
        return file.isFile() ? new JSONObject(new String(bounded(file, 2_000_000),
                StandardCharsets.UTF_8)) : new JSONObject();
    }

    /**
     * The key must look like a SHA-256 hex string. getString throws for an unrecorded key, and
     * checkStudySource turns that into false.
     */
    private synchronized File source(String account, String key) throws Exception {
        if (!key.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
        return new File(sourcesRead(account).getString(key));
    }

    private JSONObject importFile(JSONObject request) throws Exception {
        File first = new File(request.getString("path"));
        String kind = request.getString("kind");
        String filename = first.getName();
        String extension = ManuscriptReader.extension(filename);
        // Resources may be up to 100,000,000 bytes and any other kind up to 24,000,000.
        // Non-resource kinds return right below as UTF-8 text with no format check.
        int max = kind.equals("resource") ? 100_000_000 : 24_000_000;
        byte[] data = bounded(first, max);
        JSONObject result = new JSONObject().put("name", filename).put("size", data.length);
        if (!kind.equals("resource")) return result.put("text", new String(data, StandardCharsets.UTF_8));
        if (extension.equals("json") || extension.equals("sermode-study")) {
            return StudyResource.install(data, new File(root, "materials"), filename);
        }
        if (!Arrays.asList("pdf", "docx", "txt", "md", "html", "htm", "epub").contains(extension)) {
            throw new IllegalArgumentException("PDF·DOCX·TXT·MD·HTML·EPUB을 지원합니다.");
        }
        // Content-addressed name: importing identical bytes again yields the same hash.ext and
        // skips the write.
        String sha = hash(data);
        String stored = sha + "." + extension;
        File target = material(stored);
        if (!target.exists()) atomic(target, data);
        result.put("hash", sha).put("file", stored).put("format", extension).put("accessible", true);
        // PDFs report only a page count, read from the stored copy; DOCX and EPUB are converted to
        // text and HTML; the remaining formats are returned as raw text.
        if (extension.equals("pdf")) {
            try (PDDocument document = Loader.loadPDF(target)) {
                result.put("pages", document.getNumberOfPages());
            }
        } else if (extension.equals("docx") || extension.equals("epub")) {
            DocumentReader.Content content = DocumentReader.read(data, extension);
            result.put("text", content.text).put("html", content.html);
        } else {
            String text = new String(data, StandardCharsets.UTF_8);
            // The limit counts Java string length, not bytes.
            if (text.length() > 2_000_000) throw new IllegalArgumentException("텍스트 문서는 200만 자까지 읽을 수 있습니다.");
            result.put("text", text);
        }
        return result;
    }

    private JSONObject manuscripts(JSONArray paths) throws Exception {
        // Fails the whole request when there are too many paths, or when the running total of file
        // sizes passes the batch limit; a missing file adds 0 because File.length returns 0.
        if (paths.length() > ManuscriptReader.MAX_FILES) throw new IllegalArgumentException("원고는 한 번에 10개까지 가져올 수 있습니다.");
        long totalBytes = 0;
        long richBytes = 0;
        JSONArray items = new JSONArray();
        for (int index = 0; index < paths.length(); index++) {
            File source = new File(paths.getString(index));
            String filename = source.getName();
            totalBytes += source.length();
            if (totalBytes > ManuscriptReader.MAX_BATCH_BYTES) {
                throw new IllegalArgumentException("선택한 원고 합계는 60MB까지 가져올 수 있습니다.");
            }
            JSONObject item = new JSONObject().put("name", filename)
                    .put("format", ManuscriptReader.extension(filename));
            // Errors while reading one file are attached to that item and the loop moves on, so
            // one bad manuscript does not fail the batch.
            try {
                byte[] data = bounded(source, ManuscriptReader.MAX_FILE_BYTES);
                ManuscriptReader.Content content = ManuscriptReader.read(data, filename);
                item.put("size", data.length).put("format", content.format).put("text", content.text)
                        .put("warnings", new JSONArray(content.warnings));
                // HTML is kept only while the batch's combined HTML stays within 8,000,000
                // characters. For example, 5,000,000 then 4,000,000: the second item gets text
                // only, plus a warning.
                if (!content.html.isEmpty() && richBytes + content.html.length() <= 8_000_000L) {
                    item.put("html", content.html);
                    richBytes += content.html.length();
                } else if (!content.html.isEmpty()) {
                    item.getJSONArray("warnings").put("서식의 양이 많아 텍스트로 가져옵니다. 파일을 나누어 선택해 주세요.");
                }
                if (content.rtfHeader != null) {
                    ManuscriptReader.ExportHeader header = content.rtfHeader;
                    item.put("rtfHeader", new JSONObject()
                            .put("type", "logos-sermon-v1").put("title", header.title)
                            .put("speaker", header.speaker).put("subjects", header.subjects)
                            .put("description", header.description)
                            .put("textStart", header.textStart).put("htmlStart", header.htmlStart));
                }
            } catch (Exception error) {
                // IllegalArgumentException messages are shown as they are; any other failure gets
                // a generic message asking the user to re-save the file.
                item.put("error", error instanceof IllegalArgumentException
                        ? error.getMessage() : "문서를 읽지 못했습니다. 원본에서 다시 저장해 주세요.");
            }
            items.put(item);
        }
        return new JSONObject().put("files", items);
    }

    /**
     * Dispatches by method name. Results are JSON objects or plain strings, such as paths or
     * Base64 PNG and audio data. Unknown names throw IllegalArgumentException, whose message main
     * passes back to the client.
     */
    Object call(String method, JSONObject body, String account) throws Exception {
        switch (method) {
            case "health": return new JSONObject().put("ok", true).put("core", "sermode-desktop-v1");
            case "load": return store(account).load(body);
            case "write": store(account).write(body, null); return new JSONObject().put("ok", true);
            // Passes the expected state to write and reports its boolean result as ok; a plain
            // write passes null and always answers ok.
            case "writeConditional": return new JSONObject().put("ok", store(account).write(
                    body.getJSONObject("patch"), body.getJSONObject("expected")));
            case "catalog": return BuiltinDownload.publicCatalog(BuiltinDownload.catalog(context));
            case "fetchBuiltinCatalog": return BuiltinDownload.refreshCatalog(context);
            case "startBuiltinDownload": {
                String job = body.getString("jobId");
                ResourceDownloadJobs resourceJobs = jobs(account);
                // The job is registered and its status captured before it is queued. The returned
                // status therefore reflects the prepared job, not download progress.
                JSONObject status = resourceJobs.prepare(job,
                        BuiltinDownload.entry(context, body.getString("id")),
                        body.getString("expectedHash"));
                downloads.submit(() -> resourceJobs.run(job, null));
                return status;
            }
            case "builtinDownloadStatus": return jobs(account).status();
            case "builtinDownloadResult": return jobs(account).result(body.getString("jobId"));
            case "cancelBuiltinDownload": {
                BuiltinDownload.Control control = jobs(account).cancel(body.getString("jobId"));
                if (control != null) {
                    // Closing the connection on a daemon thread keeps this request from blocking
                    // on network teardown and cannot hold the process open at exit.
                    Thread closer = new Thread(control::closeConnection);
                    closer.setDaemon(true);
                    closer.start();
                }
                return new JSONObject().put("ok", true);
            }
            case "acknowledgeBuiltinDownload":
                return jobs(account).acknowledge(body.getString("jobId"));
            case "downloadBuiltin": return BuiltinDownload.download(context,
                    body.getString("id"), body.optString("expectedHash"), (done, total) -> {});
            case "downloadComparisonAlignment": return BuiltinDownload.downloadAlignment(context,
                    body.getString("id"), body.getString("workId"), body.getString("expectedHash"));
            case "removeBuiltinCache":
                BuiltinDownload.removeCached(context, body.getString("id"));
                return new JSONObject().put("ok", true);
            case "wordDataStatus": {
                String language = body.getString("language");
                return new JSONObject()
                        .put("ready", OriginalWordData.ready(root, language))
                        .put("audioReady", OriginalWordData.audioReady(root, language));
            }
            case "downloadWordData":
                OriginalWordData.install(root, body.getString("language"));
                return new JSONObject().put("ready", true);
            case "downloadWordAudio":
                OriginalWordData.installAudio(root, body.getString("language"));
                return new JSONObject().put("ready", true);
            case "wordAudioEntry": return Base64.getEncoder()
                    .encodeToString(OriginalWordData.audioEntry(root, body.getString("path")));
            case "wordDataPath": {
                String requested = body.getString("path");
                // Only paths under OriginalWordData.ROUTE are located.
                if (!requested.startsWith(OriginalWordData.ROUTE)) throw new IllegalArgumentException();
                return OriginalWordData.locate(root, requested).getCanonicalPath();
            }
            case "readBuiltinPage": return BuiltinDownload.page(material(body.getString("file")),
                    body.getInt("page"));
            case "readStudyPage": return StudyResource.page(material(body.getString("file")),
                    body.getInt("page"));
            case "searchStudyResource": return StudyResource.search(
                    material(body.getString("file")), body.optString("query"),
                    body.optString("scope", "all"), body.optInt("offset", 0),
                    body.optInt("limit", 12), body.optBoolean("lexicon"),
                    body.optBoolean("lexiconExact"), body.optJSONArray("lexiconCodes"));
            case "searchResource": return ResourceSearch.search(
                    material(body.getString("file")), body.optString("query"),
                    body.optLong("offset", 0), body.optInt("limit", 6),
                    body.optBoolean("lexicon"), body.optBoolean("lexiconExact"),
                    body.optJSONArray("lexiconCodes"));
            case "readPersonalFile": return new JSONObject().put("text",
                    PersonalFile.read(material(body.getString("file"))));
            case "savePersonalFile": return PersonalFile.save(new File(root, "materials"),
                    body.getString("text"), body.getString("kind"));
            case "fetchTranslationCatalog": return ReferenceTranslation.catalog();
            case "downloadTranslationPart": return ReferenceTranslation.download(context, body);
            case "readTranslationPart": return ReferenceTranslation.read(
                    material(body.getString("file")));
            case "checkFiles": return MaterialCleanup.check(root, body.getJSONArray("files"));
            case "removeFile":
                // Deletes the material only when no other account's database refers to it; the
                // reply is ok either way.
                if (!usedElsewhere(account, body.getString("file"))) {
                    MaterialCleanup.remove(root, body.getString("file"));
                }
                return new JSONObject().put("ok", true);
            case "importFile": return importFile(body);
            case "importManuscripts": return manuscripts(body.getJSONArray("paths"));
            case "safeStartup": {
                // Rewrites the stored preferences with route set to manager.
                JSONObject preferences = store(account).preferences();
                preferences.put("route", "manager");
                store(account).write(new JSONObject().put("prefs", preferences), null);
                return new JSONObject().put("ok", true);
            }
            case "connectStudySource": {
                File source = new File(body.getString("path"));
                byte[] data = bounded(source, 100_000_000);
                String sha = hash(data);
                // The key hashes the account, a newline and the canonical path. The same file
                // linked from two accounts therefore gets two keys, while relinking the same path
                // gives the same key.
                String key = hash((account + "\n" + source.getCanonicalPath())
                        .getBytes(StandardCharsets.UTF_8));
                int pages;
                // Loading the PDF both counts the pages and rejects non-PDF files before anything
                // is recorded.
                try (PDDocument document = Loader.loadPDF(source)) { pages = document.getNumberOfPages(); }
                // The sources file is read, changed and rewritten under the instance lock, so
                // concurrent connects or forgets cannot drop each other's entries; the nested
                // synchronized calls re-enter the same lock.
                synchronized (this) {
                    JSONObject sources = sourcesRead(account);
                    sources.put(key, source.getCanonicalPath());
                    atomic(sources(account), sources.toString().getBytes(StandardCharsets.UTF_8));
                }
                return new JSONObject().put("sourceKey", key).put("name", source.getName())
                        .put("hash", sha).put("pages", pages).put("size", data.length)
                        .put("format", "pdf").put("accessible", true);
            }
            case "checkStudySource": {
                boolean available;
                // A malformed key, an unknown key or a missing file all report unavailable.
                try { available = source(account, body.getString("sourceKey")).isFile(); }
                catch (Exception missing) { available = false; }
                return new JSONObject().put("available", available);
            }
            case "forgetStudySource": {
                synchronized (this) {
                    JSONObject sources = sourcesRead(account);
                    sources.remove(body.getString("sourceKey"));
                    atomic(sources(account), sources.toString().getBytes(StandardCharsets.UTF_8));
                }
                return new JSONObject().put("ok", true);
            }
            case "sourcePath": return source(account, body.getString("sourceKey"))
                    .getCanonicalPath();
            case "pdfPage": {
                // A sourceKey takes precedence over a material file name.
                File file = body.has("sourceKey")
                        ? source(account, body.getString("sourceKey"))
                        : material(body.getString("file"));
                // Page numbers are zero-based.
                int page = body.getInt("page");
                try (PDDocument document = Loader.loadPDF(file)) {
                    if (page < 0 || page >= document.getNumberOfPages()) {
                        throw new IllegalArgumentException("페이지를 확인해 주세요.");
                    }
                    PDRectangle box = document.getPage(page).getCropBox();
                    double pixels = box.getWidth() * box.getHeight();
                    // Targets about 8,000,000 rendered pixels and caps the scale at 2. An A4 page
                    // of 595×842 points, about 501,000, gives sqrt(8e6/501e3) ≈ 4, capped to 2. A
                    // 3000×3000 page, 9,000,000, gives about 0.94. Math.max keeps an empty crop
                    // box from dividing by zero.
                    float scale = (float) Math.min(2.0, Math.sqrt(8_000_000d / Math.max(1f, pixels)));
                    BufferedImage image = new PDFRenderer(document).renderImage(page, scale);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", stream);
                    return Base64.getEncoder().encodeToString(stream.toByteArray());
                }
            }
            case "openPublicSource": return BuiltinDownload.publicURL(context, body.getString("key"));
            case "openLicenseWebsite": return LegalNotices.website(context, body.getString("id"));
            case "validatePublicExport":
                if (!BuiltinDownload.exportAllowed(BuiltinDownload.entry(context, body.getString("id")))) {
                    throw new IllegalArgumentException("이 자료는 앱 안에서만 사용할 수 있습니다. 파일로 내보낼 수 없습니다.");
                }
                return new JSONObject().put("ok", true);
            case "exportPublicData": case "exportLicenseSource": {
                File destination = new File(body.getString("destination"));
                // The temp file is created beside the destination so that the final move stays
                // within one directory.
                Path temp = Files.createTempFile(destination.getParentFile().toPath(),
                        "sermode-export-", ".tmp");
                try {
                    try (FileOutputStream output = new FileOutputStream(temp.toFile())) {
                        if (method.equals("exportPublicData")) {
                            BuiltinDownload.exportPublic(context, body.getString("id"), output);
                        } else {
                            try (InputStream source = LegalNotices.fontSource(
                                    context, body.getString("id"))) {
                                source.transferTo(output);
                            }
                        }
                        output.getFD().sync();
                    }
                    // A false result from replace becomes an IOException, so the client sees the
                    // generic error; finally removes the temp file either way.
                    if (!DesktopFiles.replace(temp.toFile(), destination)) throw new IOException();
                } finally { Files.deleteIfExists(temp); }
                return new JSONObject().put("ok", true);
            }
            case "downloadBible": {
                String edition = body.getString("id");
                JSONArray verses = new JSONArray();
                for (SwordReader.Verse verse : BibleDownload.download(edition)) {
                    verses.put(new JSONObject().put("book", verse.book).put("chapter", verse.chapter)
                            .put("verse", verse.verse).put("text", verse.text));
                }
                return new JSONObject().put("id", edition).put("name", "NASB")
                        .put("edition", edition.equals("NASB2020") ? "2020" : "1995")
                        .put("verses", verses);
            }
            default: throw new IllegalArgumentException("지원하지 않는 데스크톱 요청입니다.");
        }
    }

    public static void main(String[] args) throws Exception {
        // Expects the data root as the first argument and the bundle directory as the second.
        DesktopCore core = new DesktopCore(new File(args[0]), new File(args[1]));
        ExecutorService pool =
                Executors.newFixedThreadPool(6);
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(System.out,
                StandardCharsets.UTF_8), true);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in,
                StandardCharsets.UTF_8));
        while (true) {
            String line;
            // Reading stops at end of input or on a line longer than 32,000,000 characters; both
            // lead to the shutdown below.
            if ((line = reader.readLine()) == null || line.length() > 32_000_000) break;
            // Each line is handled on the pool, so a slow request does not hold back the ones read
            // after it.
            pool.submit(() -> {
                JSONObject reply = new JSONObject();
                try {
                    JSONObject request = new JSONObject(line);
                    // The id is copied first so that even a failed request's reply can be matched;
                    // without an id, the reply carries only the error.
                    reply.put("id", request.getString("id"));
                    String account = request.optString("account", "guest");
                    // Accounts other than guest must be 36 hex or dash characters. This also
                    // limits the account names that end up in file and folder names.
                    if (!account.equals("guest") && !account.matches("[a-f0-9-]{36}")) {
                        throw new IllegalArgumentException("계정을 확인해 주세요.");
                    }
                    reply.put("value", core.call(request.getString("method"),
                            request.optJSONObject("data") == null
                                    ? new JSONObject() : request.getJSONObject("data"),
                            account));
                } catch (Exception error) {
                    try {
                        // Only IllegalArgumentException messages that are not null reach the
                        // client; everything else becomes the generic message.
                        reply.put("error", error instanceof IllegalArgumentException
                                && error.getMessage() != null ? error.getMessage()
                                : "작업을 마치지 못했습니다. 파일·연결·저장 공간을 확인해 주세요. [DESKTOP_CORE]");
                    } catch (Exception ignored) { }
                }
                // The lock keeps lines from pool threads from interleaving; the writer was created
                // with auto-flush, so each reply goes out on println.
                synchronized (writer) { writer.println(reply.toString()); }
            });
        }
        // Runs once input ends: every request already read still runs and gets its reply, downloads
        // are told to stop, then every opened store is closed.
        pool.shutdown();
        pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        core.downloads.shutdownNow();
        for (DesktopStore store : core.stores.values()) store.close();
    }
}
