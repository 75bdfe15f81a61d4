/*
 * Locates, deletes and checks stored material files under a materials folder. Every operation goes
 * through path, which accepts only a 64-hex-character name with a short extension and confirms
 * that the canonical file sits directly in that folder.
 */
package org.dorvalix.sermode;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class MaterialCleanup {
  static File path(File directory, String resourceId) throws Exception {
    if (resourceId == null || !resourceId.matches("[a-f0-9]{64}\\.[a-z0-9]{1,8}"))
      throw new IllegalArgumentException("Invalid resource");
    File parent = new File(directory, "materials");
    File file = new File(parent, resourceId);
    // The canonical comparison also rejects a name that resolves elsewhere through a link.
    if (!file.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile()))
      throw new IllegalArgumentException("Invalid resource");
    return file;
  }

  /** 자료 파일과 그 .idx 색인 파일을 지운다. */
  static void remove(File directory, String resourceId) throws Exception {
    File file = path(directory, resourceId);
    File sidecar = new File(file.getPath() + ".idx");
    // The index file is removed before the material. A missing file is not an error; only a failed
    // delete is.
    if (sidecar.exists() && !sidecar.delete())
      throw new IOException("파일 색인을 제거하지 못했습니다.");
    if (file.exists() && !file.delete())
      throw new IOException("파일을 제거하지 못했습니다.");
  }

  /** 각 자료 ID의 파일이 있고 읽을 수 있는지 확인한다. 잘못된 ID는 false다. */
  static JSONObject check(File directory, JSONArray resourceIds) throws Exception {
    JSONObject result = new JSONObject();
    for (int index = 0; index < resourceIds.length(); index++) {
      String id = resourceIds.getString(index);
      try {
        File file = path(directory, id);
        result.put(id, file.isFile() && file.canRead());
      } catch (Exception invalid) {
        result.put(id, false);
      }
    }
    return result;
  }
}
