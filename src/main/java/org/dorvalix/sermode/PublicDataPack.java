package org.dorvalix.sermode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicDataPack {
    private static final long MAX_UNPACKED = 220_000_000L;

    static JSONObject bible(byte[] bytes, JSONObject metadata) throws Exception {
        return bible(bytes, metadata, () -> {});
    }

    static JSONObject bible(byte[] bytes, JSONObject metadata, Runnable keepAlive) throws Exception {
        JSONArray verses = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        Set<String> books = new HashSet<>();
        Set<String> chapters = new HashSet<>();
        read(bytes, metadata, true, (reference, text) -> {
            keepAlive.run();
            String[] part = reference.split("\\.");
            if (part.length != 3 || !Arrays.asList(BibleCanon.BOOKS).contains(part[0]) || !seen.add(reference))
                throw invalid();
            String[] verse = part[2].split("-");
            int chapter = Integer.parseInt(part[1]), start = Integer.parseInt(verse[0]);
            int end = verse.length == 2 ? Integer.parseInt(verse[1]) : start;
            if (chapter < 1 || chapter > 150 || start < 1 || end < start || end > 176 || text.length() > 16_000)
                throw invalid();
            books.add(part[0]);
            chapters.add(part[0] + "." + chapter);
            JSONObject item = new JSONObject().put("book", part[0]).put("chapter", chapter)
                    .put("verse", start).put("text", text);
            if (end > start) item.put("end", end);
            verses.put(item);
        });
        if (verses.length() != metadata.getInt("verseCount") || books.size() != metadata.getInt("bookCount")
                || chapters.size() != metadata.getInt("chapterCount")) throw invalid();
        return new JSONObject().put("id", metadata.getString("id")).put("name", metadata.getString("title"))
                .put("edition", metadata.optString("edition")).put("verses", verses);
    }

    static void read(byte[] bytes, JSONObject metadata, boolean bible, Sink sink) throws Exception {
        try (CountingInputStream counted = new CountingInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));
             DataInputStream input = new DataInputStream(counted)) {
            byte[] actual = new byte[6];
            input.readFully(actual);
            // Header: "SMPK1" followed by 'B' for a bible pack or 'R' otherwise
            if (!Arrays.equals(actual, new byte[]{'S', 'M', 'P', 'K', '1', (byte) (bible ? 'B' : 'R')})) throw invalid();
            int count = input.readInt();
            if (count < 1 || count > 1_000_000 || count != metadata.getInt("recordCount")) throw invalid();
            int anchors = 0;
            for (int index = 0; index < count; index++) {
                String key = string(input, 40);
                String text = string(input, 6_000_000);
                if (text.trim().isEmpty() || (!key.isEmpty() && !key.matches(bible
                        ? "[1-3A-Z]{3}\\.[0-9]{1,3}\\.[0-9]{1,3}(?:-[0-9]{1,3})?"
                        : "[1-3A-Z]{3}\\.[0-9]{1,3}\\.[0-9]{1,3}"))) throw invalid();
                if (!key.isEmpty()) anchors++;
                sink.add(key, text);
            }
            if (input.read() != -1 || counted.total != metadata.getLong("unpackedBytes")
                    || (!bible && anchors != metadata.getInt("anchorCount"))) throw invalid();
        } catch (EOFException | ZipException error) {
            throw invalid();
        }
    }

    private static String string(DataInputStream input, int limit) throws Exception {
        int length = input.readInt();
        if (length < 0 || length > limit) throw invalid();
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        String value = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        if (value.indexOf('\u0000') >= 0) throw invalid();
        return value;
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("기본 자료의 내용 확인에 실패했습니다. 설치하지 않았습니다.");
    }

    private static final class CountingInputStream extends FilterInputStream {
        long total;
        CountingInputStream(InputStream input) { super(input); }
        @Override public int read() throws IOException { int value = in.read(); if (value >= 0) count(1); return value; }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = in.read(buffer, offset, length); if (count > 0) count(count); return count;
        }
        void count(int amount) throws IOException {
            total += amount; if (total > MAX_UNPACKED) throw new IOException("자료 크기 한도를 초과했습니다.");
        }
    }

    interface Sink { void add(String key, String text) throws Exception; }
}
