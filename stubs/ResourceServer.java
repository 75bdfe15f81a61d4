// Stand-in for the resource server (https://resources.example/), which cannot be reached here.
// A small HTTPS server that serves the files of one folder, 404 for anything else, on loopback,
// with a self-signed certificate for localhost that keytool makes on the first start.
// Start: java stubs/ResourceServer.java FOLDER PORT KEYSTORE   (PORT 0 takes a free one)
// It prints its origin, to pass to the core as -Dsermode.origin, and KEYSTORE doubles as the
// core's trust store (password "changeit").

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ResourceServer {
    public static void main(String[] args) throws Exception {
        File root = new File(args[0]).getCanonicalFile();
        File store = new File(args[2]);
        char[] password = "changeit".toCharArray();
        if (!store.isFile()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            // keytool's words go to standard error, so the origin stays the first line of output.
            keytool.getInputStream().transferTo(System.err);
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(store)) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = exchange.getRequestMethod().equals("GET") && file.isFile()
                    && file.toPath().startsWith(root.toPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("https://localhost:" + server.getAddress().getPort() + "/");
    }
}
