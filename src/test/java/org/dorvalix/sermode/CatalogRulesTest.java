/*
 * Checks the catalog validator and the public form of a catalog built in memory, without starting
 * a core process. valid() builds a one-entry catalog that passes validation. Each break in the
 * list changes a fresh copy of it in one way and must make validateCatalog throw
 * IllegalArgumentException. publicCatalog is checked to strip every url while keeping hashes and
 * ids, and to leave the urls of its input in place.
 */
package org.dorvalix.sermode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CatalogRulesTest {
    /**
     * The hashes are 64 lowercase hex characters, which the validator accepts; one break turns
     * them uppercase, and that is refused.
     */
    static JSONObject valid() {
        return new JSONObject("{\"schema\":1,\"revision\":2,\"entries\":[{\"id\":\"a-1\",\"title\":\"A\",\"kind\":\"resource\","
                + "\"module\":\"MHC\",\"source\":\"https://example.org/a\",\"installAllowed\":true,\"recordCount\":3,"
                + "\"downloads\":[{\"url\":\"https://example.org/a.zip\",\"sha256\":\"" + "a".repeat(64) + "\",\"bytes\":10}],"
                + "\"alignments\":[{\"workId\":\"work.one\",\"url\":\"https://example.org/w.json\",\"sha256\":\"" + "b".repeat(64)
                + "\",\"bytes\":5}]}]}");
    }

    /**
     * Both helpers reach only the first entry and its first download, which is where the breaks
     * act.
     */
    static JSONObject entry(JSONObject catalog) { return catalog.getJSONArray("entries").getJSONObject(0); }
    static JSONObject download(JSONObject catalog) { return entry(catalog).getJSONArray("downloads").getJSONObject(0); }

    @Test void theValidCatalogPassesAndItsPublicFormDropsOnlyTheUrls() {
        JSONObject catalog = valid();
        BuiltinDownload.validateCatalog(catalog);
        JSONObject published = BuiltinDownload.publicCatalog(catalog);
        // Searching the serialised text for the quoted key catches a url at any depth, in
        // downloads and alignments alike.
        assertFalse(published.toString().contains("\"url\""));
        assertEquals("a".repeat(64), download(published).getString("sha256"));
        assertEquals("work.one", entry(published).getJSONArray("alignments").getJSONObject(0).getString("workId"));
        // The input catalog still has its url, so publicCatalog builds a new object instead of
        // editing its argument.
        assertTrue(download(catalog).has("url"));
    }

    @Test void eachBrokenFieldIsRefused() {
        // Each lambda breaks one rule: schema not 1, revision not a positive whole number, no
        // entries, an id with a slash, a duplicate entry, an unknown kind, a blank title, a source
        // that is plain http or carries user info, the module KJV, a non-boolean installAllowed, a
        // negative count, downloads that are not an array, an uppercase hash, zero bytes, a
        // download without url, an alignment without workId, and downloadOnly with no downloads.
        List<Consumer<JSONObject>> breaks = List.<Consumer<JSONObject>>of(
                c -> c.put("schema", 2), c -> c.put("revision", 0), c -> c.put("revision", 1.5), c -> c.remove("entries"),
                c -> entry(c).put("id", "a/b"), c -> c.getJSONArray("entries").put(new JSONObject(entry(c).toString())),
                c -> entry(c).put("kind", "video"), c -> entry(c).put("title", " "),
                c -> entry(c).put("source", "http://example.org/a"), c -> entry(c).put("source", "https://user@example.org/a"),
                c -> entry(c).put("module", "KJV"), c -> entry(c).put("installAllowed", "yes"),
                c -> entry(c).put("recordCount", -1), c -> entry(c).put("downloads", "none"),
                c -> download(c).put("sha256", "A".repeat(64)), c -> download(c).put("bytes", 0), c -> download(c).remove("url"),
                c -> entry(c).getJSONArray("alignments").getJSONObject(0).remove("workId"),
                c -> {
                    entry(c).remove("downloads");
                    c.put("downloadOnly", true);
                });
        // A new valid catalog is built for each break so that no two breaks combine, and the
        // message supplier names the break index if one is accepted.
        for (int i = 0; i < breaks.size(); i++) {
            JSONObject catalog = valid();
            breaks.get(i).accept(catalog);
            // The loop variable changes, so it is copied to an effectively final local that the
            // message lambda can capture.
            int index = i;
            assertThrows(IllegalArgumentException.class, () -> BuiltinDownload.validateCatalog(catalog), () -> "break " + index);
        }
        // An entry without downloads is still valid on its own; only together with downloadOnly,
        // as in the last break, is it refused.
        JSONObject withoutDownloads = valid();
        entry(withoutDownloads).remove("downloads");
        BuiltinDownload.validateCatalog(withoutDownloads);
    }
}
