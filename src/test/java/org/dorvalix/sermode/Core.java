/*
 * Runs the desktop core as a separate Java process on the test classpath and exchanges JSON lines
 * with it over standard input and output. send writes one request with a fresh id and reads reply
 * lines until the one with that id appears, keeping the others in replies; call, callAs, object
 * and error wrap send and assert whether an error came back. sendAndClose writes raw requests,
 * closes the input and collects all remaining output, after which send can no longer write. close
 * ends the input and waits for the process to exit.
 */
package org.dorvalix.sermode;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Starts the core as its own program, the way a user does, and sends it one JSON line a request. */
final class Core implements AutoCloseable {
    /**
     * Folder the program is started on, passed as its first argument.
     */
    final File data;
    private final Process process;
    private final BufferedWriter input;
    private final BufferedReader output;
    /**
     * Replies read while waiting for a different id, keyed by their id string.
     */
    private final Map<String, JSONObject> replies = new HashMap<>();
    /**
     * Counter for request ids, so one Core sends r0, r1, r2 and so on.
     */
    private int next;

    Core(File data, String... properties) throws Exception {
        this.data = data;
        // The child uses the same java binary and classpath as the test run, so it can load the
        // main and test classes.
        List<String> command = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path")));
        // Extra arguments go before the main class name, so they reach the JVM as options such as
        // -D properties.
        command.addAll(List.of(properties));
        command.addAll(List.of("org.dorvalix.sermode.DesktopCore", data.getPath(), "src/main/assets"));
        // Standard error goes to the test's console so that core errors stay visible, while
        // standard output is kept for replies.
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        input = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), UTF_8));
        output = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
    }

    static String java() { return Path.of(System.getProperty("java.home"), "bin", "java").toString(); }

    static JSONObject body(Object... pairs) {
        JSONObject body = new JSONObject();
        // Arguments are read as key, value pairs; an odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a key that is not a String fails the cast.
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        return body;
    }

    /** Replies may come out of order, so each is kept under its id until asked for. */
    synchronized JSONObject send(String account, String method, JSONObject body) throws Exception {
        String id = "r" + next++;
        // Each request wraps the body under data together with id, account and method; newLine and
        // flush then deliver it as one complete line.
        input.write(body("id", id, "account", account, "method", method, "data", body).toString());
        input.newLine();
        input.flush();
        // Replies for other ids are stored and reading goes on: waiting for r3 while the reply to
        // r2 arrives first leaves r2 in the map for its own caller, and a reply without an id is
        // stored under the empty string.
        while (!replies.containsKey(id)) {
            String line = output.readLine();
            // A null line means the output closed before the awaited reply arrived.
            assertNotNull(line, "the core stopped");
            JSONObject reply = new JSONObject(line);
            replies.put(reply.optString("id"), reply);
        }
        // Removing the reply stops the map from keeping ids that have already been answered.
        return replies.remove(id);
    }

    /**
     * Requests without an explicit account are sent as guest.
     */
    Object call(String method, Object... pairs) throws Exception { return callAs("guest", method, pairs); }

    Object callAs(String account, String method, Object... pairs) throws Exception {
        JSONObject reply = send(account, method, body(pairs));
        // Fails the test with the whole reply as the message if the core returned an error, and
        // otherwise returns whatever value holds.
        assertFalse(reply.has("error"), reply::toString);
        return reply.get("value");
    }

    /**
     * The cast throws ClassCastException when the value is not a JSON object.
     */
    JSONObject object(String method, Object... pairs) throws Exception { return (JSONObject) call(method, pairs); }

    String error(String method, Object... pairs) throws Exception {
        JSONObject reply = send("guest", method, body(pairs));
        assertTrue(reply.has("error"), reply::toString);
        return reply.getString("error");
    }

    /** Sends the requests without waiting, closes standard input and returns every reply line that still comes. */
    List<String> sendAndClose(List<JSONObject> requests) throws Exception {
        for (JSONObject request : requests) {
            input.write(request.toString());
            input.newLine();
        }
        // Closing the input marks the end of the requests; the line list is complete only once the
        // process closes its output.
        input.close();
        return output.lines().toList();
    }

    @Override public void close() throws Exception {
        input.close();
        // Closing the input lets the core finish; if it is still running after 20 seconds, it is
        // killed.
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
