/*
 * Starts one core process for the class on a temporary data folder and checks the bundled legal
 * jobs through it: the listed license source addresses, the export of a bundled source archive to
 * a chosen path, and the bundled catalog. All tests send their requests over the same Core, so
 * they share one process and one data folder.
 */
package org.dorvalix.sermode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundleJobsTest {
    @TempDir static File folder;
    static Core core;

    /**
     * The core is started once before all tests and closed after all of them, so every test reuses
     * the same process.
     */
    @BeforeAll static void start() throws Exception { core = new Core(new File(folder, "data")); }
    @AfterAll static void stop() throws Exception { core.close(); }

    @Test void openLicenseWebsiteGivesAListedSource() throws Exception {
        assertEquals("https://github.com/liberationfonts/liberation-fonts", core.call("openLicenseWebsite", "id", "liberation-fonts"));
        assertEquals("https://pdfbox.apache.org/", core.call("openLicenseWebsite", "id", "pdfbox"));
        // Only the start of this address is checked, so the rest of it may change without failing
        // the test.
        assertTrue(((String) core.call("openLicenseWebsite", "id", "hancom-hwp-format")).startsWith("https://cdn.hancom.com/"));
        assertEquals("지원하지 않는 라이선스 출처입니다.", core.error("openLicenseWebsite", "id", "unknown"));
    }

    @Test void exportLicenseSourceWritesTheBundledArchive() throws Exception {
        File destination = new File(folder, "fonts.tar.gz");
        core.call("exportLicenseSource", "id", "liberation-fonts-1.07.4", "destination", destination.getPath());
        // The exported file is compared byte for byte with the archive under the assets folder
        // that Core passes to the program, so any change to the content fails the test.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/legal/sources/liberation-fonts-1.07.4.tar.gz").toPath()),
                Files.readAllBytes(destination.toPath()));
        // An id that is not a bundled source gets an error reply instead of a value.
        assertEquals("지원하지 않는 소스 파일입니다.", core.error("exportLicenseSource", "id", "other", "destination", destination.getPath()));
    }

    @Test void catalogGivesTheBundledCatalog() throws Exception {
        // similar compares JSON by content, so key order in the bundled catalog does not matter;
        // the bundled catalog holds no entries.
        assertTrue(new JSONObject("{\"schema\":1,\"revision\":1,\"entries\":[]}").similar(core.object("catalog")));
    }
}
