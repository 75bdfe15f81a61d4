/*
 * Tests that the pack readers accept well-formed input and throw IllegalArgumentException when
 * metadata or content disagree. Raw packs come from the pack and gzip helpers of BuiltinJobsTest,
 * and counts builds the metadata each reader checks them against. Each refusal case changes one
 * thing from an accepted input, so the reader's check for that one thing is what fails. The last
 * tests check the BibleCanon tables against known versification totals, and check how
 * SwordCommentary turns markup into plain text.
 */
package org.dorvalix.sermode;

import static org.dorvalix.sermode.BuiltinJobsTest.gzip;
import static org.dorvalix.sermode.BuiltinJobsTest.pack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PackRulesTest {
    /**
     * Builds the metadata a reader compares a pack with: unpackedBytes is the length before gzip,
     * and records and anchors are the counts the caller claims.
     */
    static JSONObject counts(byte[] raw, int records, int anchors) {
        return new JSONObject().put("id", "p").put("title", "P").put("recordCount", records)
                .put("unpackedBytes", raw.length).put("anchorCount", anchors);
    }

    @Test void aBiblePackMustMatchItsCountsAndHoldEachVerseOnce() throws Exception {
        byte[] raw = pack('B', "GEN.1.1", "a", "GEN.1.2", "b");
        // With one book, one chapter and two verses, these counts match the pack, so the first
        // read must succeed and return both verses.
        JSONObject metadata = counts(raw, 2, 0).put("verseCount", 2).put("bookCount", 1).put("chapterCount", 1);
        assertEquals(2, PublicDataPack.bible(gzip(raw), metadata).getJSONArray("verses").length());
        // Copying through toString leaves metadata untouched for the later asserts; only bookCount
        // changes, to 2 where the pack holds a single book.
        assertThrows(IllegalArgumentException.class, () -> PublicDataPack.bible(gzip(raw), new JSONObject(metadata.toString()).put("bookCount", 2)));
        byte[] twice = pack('B', "GEN.1.1", "a", "GEN.1.1", "b");
        // GEN.1.1 has the same length as GEN.1.2, so the counts still fit and only the repeated
        // verse key can cause the refusal.
        assertThrows(IllegalArgumentException.class, () -> PublicDataPack.bible(gzip(twice), new JSONObject(metadata.toString()).put("unpackedBytes", twice.length)));
        byte[] unknown = pack('B', "XYZ.1.1", "a", "GEN.1.2", "b");
        // XYZ is as long as GEN, so the unchanged metadata still matches the sizes and the unknown
        // book code alone is refused.
        assertThrows(IllegalArgumentException.class, () -> PublicDataPack.bible(gzip(unknown), metadata));
    }

    @Test void aResourcePackIsRefusedForAWrongKindCountOrTruncation() throws Exception {
        // The second record has an empty key, and the sink is still expected to receive it in
        // order.
        byte[] raw = pack('R', "GEN.1.1", "a", "", "b");
        List<String> keys = new ArrayList<>();
        PublicDataPack.read(gzip(raw), counts(raw, 2, 1), false, (key, text) -> keys.add(key));
        assertEquals(List.of("GEN.1.1", ""), keys);
        PublicDataPack.Sink ignore = (key, text) -> {};
        // The same pack passes with anchorCount 1 and fails with 2, so a wrong anchor count is
        // enough to refuse it.
        assertThrows(IllegalArgumentException.class, () -> PublicDataPack.read(gzip(raw), counts(raw, 2, 2), false, ignore));
        // Passing true for the flag refuses this 'R' pack even with correct counts; this is the
        // wrong-kind case in the test name.
        assertThrows(IllegalArgumentException.class, () -> PublicDataPack.read(gzip(raw), counts(raw, 2, 1), true, ignore));
        // Only the last byte is dropped before gzip, so the gzip stream is valid while the content
        // stops early and no longer fills the claimed unpackedBytes.
        byte[] cut = gzip(Arrays.copyOf(raw, raw.length - 1));
        assertThrows(IllegalArgumentException.class, () -> PublicDataPack.read(cut, counts(raw, 2, 1), false, ignore));
        // A key that names a verse range is refused, although its counts match.
        byte[] ranged = pack('R', "GEN.1.1-3", "a");
        assertThrows(IllegalArgumentException.class, () -> PublicDataPack.read(gzip(ranged), counts(ranged, 1, 1), false, ignore));
    }

    @Test void aCommentaryModuleMustBeAKnownPublicDomainZipModule() throws Exception {
        byte[] module = BuiltinJobsTest.commentary(BuiltinJobsTest.CONF);
        List<String> references = new ArrayList<>();
        // The module read under the name MHC yields an entry with an empty reference before
        // JHN.3.16.
        SwordCommentary.read(module, "MHC", (reference, text) -> references.add(reference));
        assertEquals(List.of("", "JHN.3.16"), references);
        assertEquals("지원하지 않는 주석입니다.", assertThrows(IllegalArgumentException.class,
                () -> SwordCommentary.read(module, "Other", (reference, text) -> {})).getMessage());
        // Each pair replaces one substring of the accepted configuration, and every changed module
        // must be refused; change[1] becomes the failure message, so a failing case names itself.
        for (String[] change : new String[][]{{"Public Domain", "Copyrighted"}, {"ZIP", "LZSS"}, {"zCom", "zText"},
                {"Encoding", "CipherKey=secret\nEncoding"}, {"./modules/comments", "../modules/comments"}}) {
            byte[] changed = BuiltinJobsTest.commentary(BuiltinJobsTest.CONF.replace(change[0], change[1]));
            assertThrows(IllegalArgumentException.class, () -> SwordCommentary.read(changed, "MHC", (reference, text) -> {}), change[1]);
        }
    }

    @Test void theCanonWalksTheKjvVersification() {
        int chapters = 0, verses = 0, oldTestament = 0;
        for (int book = 0; book < 66; book++) {
            assertTrue(BibleCanon.BOOKS[book].matches("[1-3A-Z]{3}"));
            chapters += BibleCanon.VERSES[book].length;
            for (int count : BibleCanon.VERSES[book]) verses += count;
            if (book == 38) oldTestament = verses;
        }
        assertEquals(List.of(1189, 31102, 23145), List.of(chapters, verses, oldTestament));
        assertEquals(List.of("MAL", "MAT", "PSA"), List.of(BibleCanon.BOOKS[38], BibleCanon.BOOKS[39], BibleCanon.BOOKS[18]));
        // Zero-based, [18][118] is Psalm 119, whose 176 verses make it the longest chapter.
        assertEquals(176, BibleCanon.VERSES[18][118]);
    }

    @Test void commentaryMarkupIsStrippedAndItsEntitiesDecoded() {
        // The script is dropped with its contents, &#x41; becomes A, <br/> becomes a newline, and
        // the named entities decode to <b> & "x".
        assertEquals("A\n<b> & \"x\"", SwordCommentary.plain("<script>x</script>&#x41;<br/>&lt;b&gt; &amp; &quot;x&quot;"));
        // A character reference to code point zero is refused rather than decoded.
        assertThrows(IllegalArgumentException.class, () -> SwordCommentary.plain("&#0;"));
    }
}
