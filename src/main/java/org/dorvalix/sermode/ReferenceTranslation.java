/*
 * Fetches a translation catalog and translation JSON files over HTTPS from BASE, checks them, and
 * stores them in the app's materials directory under their SHA-256 hash. download validates the
 * catalog item, checks the local entry for the key's second segment, and fetches the bytes. It
 * then verifies their exact length, hash and schema and writes them through a synced temporary
 * file. read accepts only hash-named files and recomputes the hash before parsing. fetch restricts
 * requests to the catalog key or the translation key pattern.
 */
package org.dorvalix.sermode;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ReferenceTranslation {
    // The resource server; the system property sermode.origin points it elsewhere, such as the stand-in.
    static final String BASE = System.getProperty("sermode.origin", "https://resources.example/");

    static JSONObject catalog() throws Exception {
        // The catalog response is capped at 512,000 bytes.
        return new JSONObject(BuiltinDownload.utf8(fetch("translations/catalog.json", 512_000)));
    }

    static JSONObject download(Context context, JSONObject item) throws Exception {
        String key = item.getString("key"), sha = item.getString("sha256");
        int size = item.getInt("bytes");
        // The key must embed this same sha, for example translations/abc/ko/<64 hex
        // digits>/x.json, so the stored name, the path and the checked hash all agree.
        if (!sha.matches("[a-f0-9]{64}") || size < 1 || size > 6_000_000
                || !key.matches("translations/[a-zA-Z0-9_-]{1,90}/ko/" + sha + "/[a-zA-Z0-9_-]{1,90}\\.json"))
            throw BuiltinDownload.invalid();
        // For the example key this looks up "abc"; a missing installAllowed counts as allowed.
        JSONObject local = BuiltinDownload.entry(context, key.split("/")[1]);
        if (!local.optString("kind").equals("resource") || !local.optBoolean("installAllowed", true))
            throw BuiltinDownload.invalid();
        byte[] bytes = fetch(key, size);
        // Rejects the download unless the byte count equals the catalog's size and the computed
        // hash equals its sha.
        if (bytes.length != size || !BuiltinDownload.sha(bytes).equals(sha)) throw BuiltinDownload.invalid();
        // A missing schema reads as 0 and is rejected; content that is not a JSON object fails
        // while parsing.
        if (new JSONObject(BuiltinDownload.utf8(bytes)).optInt("schema") != 1) throw BuiltinDownload.invalid();
        File directory = new File(context.getFilesDir(), "materials");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException();
        // Unlike personal saves, an existing file with this name is replaced on every download.
        File output = new File(directory, sha + ".json");
        File temporary = File.createTempFile("translation-", ".tmp", directory);
        try {
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                stream.write(bytes);
                stream.getFD().sync();
            }
            if (!DesktopFiles.replace(temporary, output)) throw new IOException();
        } finally {
            temporary.delete();
        }
        return new JSONObject().put("file", output.getName()).put("hash", sha).put("size", size);
    }

    static JSONObject read(File file) throws Exception {
        // Only names shaped like those written by download are accepted.
        if (!file.getName().matches("[a-f0-9]{64}\\.json")) throw BuiltinDownload.invalid();
        byte[] bytes;
        try (InputStream stream = new FileInputStream(file)) { bytes = BuiltinDownload.read(stream, 6_000_000); }
        // Recomputing the hash rejects content that was changed or cut short after it was saved.
        if (!BuiltinDownload.sha(bytes).equals(file.getName().substring(0, 64))) throw BuiltinDownload.invalid();
        return new JSONObject(BuiltinDownload.utf8(bytes));
    }

    static byte[] fetch(String key, int limit) throws Exception {
        if (!key.equals("translations/catalog.json")
                && !key.matches("translations/[a-zA-Z0-9_-]{1,90}/ko/[a-f0-9]{64}/[a-zA-Z0-9_-]{1,90}\\.json"))
            throw BuiltinDownload.invalid();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + key).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(45_000);
        connection.setRequestProperty("User-Agent", "Sermode reference translation installer");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Translation download unavailable");
            // A missing Content-Length header reads as -1 and passes this check, so the read below
            // still applies the limit.
            if (connection.getContentLengthLong() > limit) throw BuiltinDownload.invalid();
            try (InputStream stream = connection.getInputStream()) {
                return BuiltinDownload.read(stream, limit);
            }
        } finally {
            // Disconnecting in finally releases the connection even when the status or size check
            // throws.
            connection.disconnect();
        }
    }
}
