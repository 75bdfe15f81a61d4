/*
 * Resolves legal-notice resources: fontSource opens the single bundled font source archive from
 * the app assets, and website maps a license id to its source address, which it reads from a
 * bundled JSON index. Both methods reject ids they do not know with an IllegalArgumentException.
 */
package org.dorvalix.sermode;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class LegalNotices {
  static final String FONT_SOURCE_ID = "liberation-fonts-1.07.4";
  static final String FONT_SOURCE_FILE = FONT_SOURCE_ID + ".tar.gz";

  static InputStream fontSource(Context context, String id) throws IOException {
    // Only the one id equal to FONT_SOURCE_ID is served, so the asset path is never built from
    // caller input.
    if (!FONT_SOURCE_ID.equals(id))
      throw new IllegalArgumentException("지원하지 않는 소스 파일입니다.");
    return context.getAssets().open("legal/sources/" + FONT_SOURCE_FILE);
  }

  static String website(Context c, String id) throws Exception {
    if ("hancom-hwp-format".equals(id))
      return "https://cdn.hancom.com/link/docs/한글문서파일형식_5.0_revision1.3.pdf";
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (InputStream asset = c.getAssets().open("licenses/index.json")) {
      byte[] b = new byte[8192];
      for (int r; (r = asset.read(b)) != -1; ) {
        // Reading fails once the index would pass 2,000,000 bytes; for example, an 8192-byte chunk
        // that arrives at 1,995,000 bytes throws.
        if (output.size() + r > 2_000_000)
          throw new IOException();
        output.write(b, 0, r);
      }
    }
    JSONArray entries = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("entries");
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);
      if (!id.equals(entry.getString("id")))
        continue;
      String source = entry.optString("source");
      URI uri = new URI(source);
      // A source that is not https, has no host, or carries user info ends the loop. Later entries
      // with the same id are not tried, so only the first matching entry counts.
      if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null)
        break;
      return source;
    }
    throw new IllegalArgumentException("지원하지 않는 라이선스 출처입니다.");
  }
}
