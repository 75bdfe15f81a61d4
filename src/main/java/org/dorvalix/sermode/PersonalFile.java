/*
 * Loads and stores personal data as strict UTF-8 text, capped at MAX. read pulls a whole file into
 * memory and decodes it, rejecting malformed bytes. save sends "study" text to
 * StudyResource.install and writes "json" text to a file named by the SHA-256 hex digest of its
 * bytes. That file is written to a temporary file, synced, and then put in place, and the result
 * reports its name, hash and size.
 */
package org.dorvalix.sermode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class PersonalFile {
    /**
     * Used as a byte limit for file length and encoded text, and as a char limit for text.length()
     * in save.
     */
    static final int MAX = 12_000_000;

    static String read(File file) throws Exception {
        // Keeping length at or below MAX also keeps the int cast on the next line from
        // overflowing.
        if (!file.isFile() || file.length() > MAX) throw new IllegalArgumentException("자료 파일의 크기를 확인해 주세요.");
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(bytes);
        }
        // REPORT makes invalid UTF-8 throw a CharacterCodingException instead of being silently
        // replaced.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    static JSONObject save(File directory, String text, String kind) throws Exception {
        // kind must match the whole string "study" or "json"; a null kind throws
        // NullPointerException here.
        if (text == null || text.length() > MAX || !kind.matches("study|json"))
            throw new IllegalArgumentException("저장할 자료를 확인해 주세요.");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX) throw new IllegalArgumentException("개인 자료는 12MB까지 저장할 수 있습니다.");
        if (kind.equals("study"))
            return StudyResource.install(bytes, directory, "개인 편집본.sermode-study.json");
        if (text.length() > 6_000_000)
            throw new IllegalArgumentException("번역·편집 임시 파일은 6MB까지 저장할 수 있습니다.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder hash = new StringBuilder();
        // Each of the 32 digest bytes becomes two lowercase hex digits, 64 chars in all; a
        // negative byte such as -1 formats as "ff".
        for (byte value : digest.digest(bytes)) hash.append(String.format(Locale.ROOT, "%02x", value));
        String fingerprint = hash.toString();
        File output = new File(directory, fingerprint + ".json");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException();
        // Identical text hashes to the same name, so an existing file is reused rather than
        // rewritten.
        if (!output.exists()) {
            File temporary = File.createTempFile("personal-", ".tmp", directory);
            try {
                try (FileOutputStream stream = new FileOutputStream(temporary)) {
                    stream.write(bytes);
                    // Syncing before the replace keeps a partly written file from appearing under
                    // the final name.
                    stream.getFD().sync();
                }
                if (!DesktopFiles.replace(temporary, output)) throw new IOException();
            } finally {
                // Cleans up the temporary file when the write or the replace fails.
                temporary.delete();
            }
        }
        return new JSONObject().put("file", output.getName()).put("hash", fingerprint)
                .put("size", bytes.length).put("accessible", true);
    }
}
