/*
 * Downloads and serves fixed original-language data files. Each Asset pins a remote path, an exact
 * byte size and a SHA-256 hash, and is stored under original-word-data with its hash as the name.
 * install and installAudio go through download, which skips a file whose size and hash already
 * match. Otherwise download streams the data into a .part file while counting and hashing it, and
 * moves the file into place only when both checks pass. ready, locate and audioEntry judge
 * presence by size alone; locate returns study JSON files and audioEntry reads single entries from
 * the audio zip.
 */
package org.dorvalix.sermode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

/** 고정된 크기와 SHA-256으로 검증한 원어 데이터를 내려받아 저장·제공한다. */
final class OriginalWordData {
  static final String ROUTE = "/original-word-data/";
  static final String AUDIO_ROUTE = ROUTE + "greek/pronunciation/";
  private static final String ORIGIN = ReferenceTranslation.BASE;

  /**
   * Describes one downloadable file; the short constructor fills in the study folder and the JSON
   * extensions.
   */
  private static final class Asset {
    final String type, slug, hash, folder, remoteExtension, localExtension;
    final long bytes;

    Asset(String type, String slug, String hash, long bytes) {
      this(type, slug, hash, bytes, "studies/", ".sermode.json", ".json");
    }

    Asset(String type, String slug, String hash, long bytes,
        String folder, String remoteExtension, String localExtension) {
      this.type = type;
      this.slug = slug;
      this.hash = hash;
      this.bytes = bytes;
      this.folder = folder;
      this.remoteExtension = remoteExtension;
      this.localExtension = localExtension;
    }
  }

  private static final Asset[] GREEK = {
      new Asset("morphology", "sermode-greek-morphology",
          "a18fa64bc5656998b925585f109067fb2cf1a7788b09521bbf151133adb2c224", 6_121_040L),
      new Asset("definitions", "sermode-greek-glosses",
          "524f017e6936a51f94a212b57cb8f5e80f89849ee03faedae62cf1616528c9c9", 578_107L),
  };
  private static final Asset GREEK_AUDIO = new Asset(
      "pronunciation", "opengnt-greek-pronunciation",
      "30990ab2681740de1c2f97345e89d252889f47353ce0393a3c69e2d35086f548",
      103_008_243L, "audio-packs/", ".zip", ".zip");

  /**
   * Only "greek" is supported. The audio methods call this only to reject other languages.
   */
  private static Asset[] assets(String language) {
    if ("greek".equals(language))
      return GREEK;
    throw new IllegalArgumentException("지원하는 원어를 선택해 주세요.");
  }

  private static File local(File directory, Asset asset) {
    return new File(new File(directory, "original-word-data"), asset.hash + asset.localExtension);
  }

  /**
   * Checks size only; the hash is verified in download.
   */
  private static boolean present(File file, Asset asset) {
    return file.isFile() && file.length() == asset.bytes;
  }

  static boolean ready(File directory, String language) {
    for (Asset asset : assets(language))
      if (!present(local(directory, asset), asset))
        return false;
    return true;
  }

  static boolean audioReady(File directory, String language) {
    assets(language);
    return present(local(directory, GREEK_AUDIO), GREEK_AUDIO);
  }

  static void installAudio(File directory, String language) throws Exception {
    assets(language);
    // Locks on the shared audio asset so two concurrent installs never write the same .part file.
    synchronized (GREEK_AUDIO) {
      download(directory, GREEK_AUDIO);
    }
  }

  static String audioType(String path) {
    return path.equals(AUDIO_ROUTE + "lookup.json") ? "application/json" : "audio/mpeg";
  }

  static byte[] audioEntry(File directory, String path) throws IOException {
    // Only lookup.json or five-digit mp3 names are served. For example, the route ending
    // pronunciation/00042.mp3 reads audio/00042.mp3 from the zip.
    if (!path.startsWith(AUDIO_ROUTE) || !audioReady(directory, "greek"))
      throw new IOException();
    String name = path.substring(AUDIO_ROUTE.length());
    boolean lookup = name.equals("lookup.json");
    if (!lookup && !name.matches("[0-9]{5}\\.mp3"))
      throw new IOException();
    try (ZipFile zip = new ZipFile(local(directory, GREEK_AUDIO))) {
      ZipEntry entry = zip.getEntry(lookup ? name : "audio/" + name);
      // lookup.json may be at most 10,000,000 bytes and a clip at most 128,000. Entries of unknown
      // size (-1) or size zero are refused.
      long max = lookup ? 10_000_000L : 128_000L;
      if (entry == null || entry.getSize() < 1L || entry.getSize() > max)
        throw new IOException();
      try (InputStream input = zip.getInputStream(entry)) {
        byte[] body = new byte[(int) entry.getSize()];
        // Fills the buffer to exactly the declared size; a stream that ends early, or has bytes
        // left over, fails.
        for (int read, offset = 0; offset < body.length; offset += read) {
          read = input.read(body, offset, body.length - offset);
          if (read < 0)
            throw new IOException();
        }
        if (input.read() != -1)
          throw new IOException();
        return body;
      }
    }
  }

  static File locate(File directory, String path) throws IOException {
    // For example, greek/definitions.json splits into "greek" and "definitions.json". The -1 keeps
    // trailing empty parts, so a trailing slash gives three parts and fails.
    String[] parts = path.substring(ROUTE.length()).split("/", -1);
    if (parts.length != 2)
      throw new IOException();
    for (Asset asset : assets(parts[0])) {
      if (!parts[1].equals(asset.type + ".json"))
        continue;
      File file = local(directory, asset);
      if (present(file, asset))
        return file;
    }
    throw new IOException();
  }

  /**
   * Locks on the class, while installAudio locks on GREEK_AUDIO, so a study install and an audio
   * download can run at the same time.
   */
  static synchronized void install(File directory, String language) throws Exception {
    for (Asset asset : assets(language)) {
      download(directory, asset);
    }
  }

  private static void download(File directory, Asset asset) throws Exception {
    File target = local(directory, asset);
    File folder = target.getParentFile();
    // A file of the right size is hashed again. Only a full match skips the download; otherwise
    // the file is fetched again and replaced.
    if (present(target, asset)) {
      try (InputStream input = Files.newInputStream(target.toPath())) {
        if (Arrays.equals(hash(input), hex(asset.hash)))
          return;
      }
    }
    Files.createDirectories(folder.toPath());
    File partial = new File(folder, asset.hash + ".part");
    HttpsURLConnection connection = (HttpsURLConnection) new URL(
        ORIGIN + asset.folder + asset.hash + "/" + asset.slug + asset.remoteExtension)
        .openConnection();
    // Redirects are not followed, so any non-200 response, including a redirect, fails.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(40000);
    connection.setRequestProperty("User-Agent", "Sermode original-language reader");
    // Asks for identity encoding so the received bytes are the file itself and can be counted
    // against asset.bytes.
    connection.setRequestProperty("Accept-Encoding", "identity");
    try {
      if (connection.getResponseCode() != 200)
        throw new IOException();
      long declared = connection.getContentLengthLong();
      // A declared length is checked only when the server sends one; -1 means unknown.
      if (declared >= 0L && declared != asset.bytes)
        throw new IOException();
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long total = 0L;
      try (InputStream input = connection.getInputStream();
          FileOutputStream output = new FileOutputStream(partial)) {
        byte[] buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1; ) {
          total += read;
          // Fails as soon as more bytes than expected arrive, instead of waiting for the stream to
          // end.
          if (total > asset.bytes)
            throw new IOException();
          digest.update(buffer, 0, read);
          output.write(buffer, 0, read);
        }
        // Syncs to disk before the move so the renamed file holds the complete data.
        output.getFD().sync();
      }
      if (total != asset.bytes || !Arrays.equals(digest.digest(), hex(asset.hash)))
        throw new IOException();
      // The atomic move lets readers see either the old file or the complete new one.
      Files.move(partial.toPath(), target.toPath(),
          StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      connection.disconnect();
      // This also runs on success, when the move has already taken the .part file away, so it only
      // removes leftovers from a failed attempt.
      Files.deleteIfExists(partial.toPath());
    }
  }

  private static byte[] hash(InputStream input) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[65536];
    for (int count; (count = input.read(buffer)) != -1; )
      digest.update(buffer, 0, count);
    return digest.digest();
  }

  /**
   * Turns the 64-character hex hash into 32 bytes, two characters per byte, for comparison with
   * the digest.
   */
  private static byte[] hex(String value) {
    byte[] result = new byte[32];
    for (int index = 0; index < result.length; index++)
      result[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
    return result;
  }
}
