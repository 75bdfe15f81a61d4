/*
 * Starts stubs/ResourceServer.java as a child process that serves a served folder under the given
 * base directory. The first line the server prints is taken as its origin, and properties builds
 * from it the JVM options that point Core at the server and at its keystore as trust store. put
 * writes files into the served folder, and close stops the process.
 */
package org.dorvalix.sermode;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** The resource-server stand-in, started as the README starts it, serving a folder of the test's. */
final class Stand implements AutoCloseable {
    final File folder;
    final String origin;
    final String[] properties;
    private final Process process;

    Stand(File base) throws Exception {
        folder = new File(base, "served");
        folder.mkdirs();
        File store = new File(base, "stand.p12");
        // Port 0 asks the server to pick a free port; standard error is discarded, so only
        // standard output is read.
        process = new ProcessBuilder(Core.java(), "stubs/ResourceServer.java", folder.getPath(), "0", store.getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the server prints its origin, so the constructor returns only once the
        // server is listening.
        origin = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8)).readLine();
        properties = new String[]{"-Dsermode.origin=" + origin, "-Djavax.net.ssl.trustStore=" + store.getPath(),
                "-Djavax.net.ssl.trustStorePassword=changeit"};
    }

    /** Serves the bytes under path and returns their url. */
    String put(String path, byte[] bytes) throws Exception {
        // Creates any parent folders the path names, so nested keys such as translations/… can be
        // served.
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return origin + path;
    }

    @Override public void close() { process.destroy(); }
}
