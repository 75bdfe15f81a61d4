/*
 * Maps two accepted edition names to archive names, and builds download addresses and expected
 * SHA-256 digests from them. It checks a supplied archive against its digest before handing it to
 * SwordReader. Every entry point first validates the name through module, which throws
 * IllegalArgumentException for any other value.
 */
package org.dorvalix.sermode;

import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

final class BibleDownload {
    static String module(String requested) {
        if ("NASB2020".equals(requested)) return "NASB";
        if ("NASB1995".equals(requested)) return "NASB1995";
        throw new IllegalArgumentException("지원하지 않는 성경 다운로드입니다.");
    }

    static String url(String requested) {
        return "https://crosswire.org/ftpmirror/pub/sword/lockmanpackages/" + module(requested) + ".zip";
    }

    static String expectedHash(String requested) {
        // Called only to reject unknown names, so the ternary below can treat every name other
        // than NASB2020 as NASB1995.
        module(requested);
        return "NASB2020".equals(requested)
            ? "69808a76c54dd118cdf23bd4ade61072138f61ce7df4c2ad624e0e158103af68"
            : "4b39457e8ce1e12fcea19b84333873cf8b3d7b4bfe82e092fdf9fa9fe3e8462c";
    }

    static String sha256(byte[] bytes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(bytes);
        StringBuilder out = new StringBuilder();
        for (byte value : hash) {
            // %02x prints each byte as two lowercase hex digits and a negative byte as unsigned,
            // so -1 becomes ff; the whole digest comes to 64 characters.
            out.append(String.format(Locale.ROOT, "%02x", value));
        }
        return out.toString();
    }

    static List<SwordReader.Verse> parse(byte[] zip, String requested) throws Exception {
        if (!expectedHash(requested).equals(sha256(zip))) {
            throw new IllegalArgumentException("배포 성경 파일이 변경되었거나 손상되었습니다. 앱 업데이트 후 다시 시도해 주세요.");
        }
        return SwordReader.read(zip, module(requested));
    }

    static List<SwordReader.Verse> download(String requested) throws Exception {
        module(requested);
        throw new IllegalArgumentException("NASB는 유료 앱에서 제공할 수 있는 설치 허가를 확인 중입니다. 현재 새로 설치할 수 없습니다. 이미 등록한 성경은 계속 읽을 수 있습니다.");
    }
}
