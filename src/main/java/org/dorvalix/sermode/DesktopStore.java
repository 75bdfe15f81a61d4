/*
 * Persists JSON values by string key in a SQLite file, alongside a single revision counter that
 * each successful write raises. Every value is stored wrapped as {"value": ...}; readers unwrap
 * it, except paged loads, which send the stored text as is. Every public method is synchronized on
 * the store, so one connection serves all callers and the autocommit switching in load and write
 * never interleaves. A paged load compares the caller's revision, so a client can notice a write
 * between pages and start over.
 */
package org.dorvalix.sermode;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class DesktopStore implements AutoCloseable {
  private final Connection db;
  DesktopStore(File file) throws Exception {
    // The driver is loaded by name first; if any setup statement fails, the catch closes the
    // connection before rethrowing.
    Class.forName("org.sqlite.JDBC"); db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    try (Statement s = db.createStatement()) {
      // WAL with FULL sync makes each commit durable, and the 10-second busy timeout lets a call
      // wait for another process's lock instead of failing at once.
      s.execute("PRAGMA journal_mode=WAL"); s.execute("PRAGMA synchronous=FULL"); s.execute("PRAGMA busy_timeout=10000");
      s.execute("CREATE TABLE IF NOT EXISTS kv(k TEXT PRIMARY KEY,v TEXT NOT NULL)"); s.execute("CREATE TABLE IF NOT EXISTS revision(n INTEGER NOT NULL)");
      // Seeds the single revision row only when the table is empty, so reopening an existing file
      // keeps its count.
      s.execute("INSERT INTO revision SELECT 0 WHERE NOT EXISTS(SELECT 1 FROM revision)");
    } catch (Exception e) { db.close(); throw e; }
  }
  /**
   * Returns 0 if the row is missing; only load calls it, already holding the store lock.
   */
  private long revision() throws Exception { try (Statement s = db.createStatement(); ResultSet r = s.executeQuery("SELECT n FROM revision")) { return r.next() ? r.getLong(1) : 0; } }
  /**
   * Returns the unwrapped value under the prefs key, or an empty object when the key is absent; a
   * stored value that is not an object makes getJSONObject throw.
   */
  synchronized JSONObject preferences() throws Exception { try (PreparedStatement p = db.prepareStatement("SELECT v FROM kv WHERE k='prefs'"); ResultSet r = p.executeQuery()) { return r.next() ? new JSONObject(r.getString(1)).getJSONObject("value") : new JSONObject(); } }
  synchronized JSONObject load(JSONObject req) throws Exception {
    // Without paged, every key maps to its unwrapped value in one object.
    if (!req.optBoolean("paged")) { JSONObject out = new JSONObject(); try (Statement s = db.createStatement(); ResultSet r = s.executeQuery("SELECT k,v FROM kv ORDER BY k")) { while (r.next()) out.put(r.getString(1), new JSONObject(r.getString(2)).get("value")); } return out; }
    // The transaction makes the revision and the rows come from one snapshot; finally always rolls
    // back because nothing is written.
    db.setAutoCommit(false);
    try {
      String revision = Long.toString(revision()), after = req.optString("after"); JSONObject out = new JSONObject().put("protocol", "sermode-kv-rows").put("schema", 1).put("revision", revision);
      // A caller that sends the revision it began with gets only the stale flag once a write has
      // happened since, and must restart paging.
      if (req.has("revision") && !revision.equals(req.optString("revision"))) return out.put("stale", true);
      JSONArray rows = new JSONArray(); int size = 0; boolean done = true;
      // Fetching 33 rows shows whether more exist after a full page of 32. Example: with 40 small
      // keys the first call gives 32 rows and done false; calling again with the returned after
      // gives 8 rows and done true.
      try (PreparedStatement p = db.prepareStatement("SELECT k,v FROM kv WHERE k>? ORDER BY k LIMIT 33")) {
        // A page also ends before the stored text would pass 2,000,000 characters, but the first
        // row is always taken, so a larger value still goes out alone. An empty after starts from
        // the first key.
        p.setString(1, after); try (ResultSet r = p.executeQuery()) { while (r.next()) { String k = r.getString(1), v = r.getString(2); if (rows.length() >= 32 || (rows.length() > 0 && size + v.length() > 2000000)) { done = false; break; } rows.put(new JSONArray().put(k).put(v)); after = k; size += v.length(); } }
      }
      return out.put("rows", rows).put("done", done).put("after", after);
    } finally { db.rollback(); db.setAutoCommit(true); }
  }
  synchronized boolean write(JSONObject entries, JSONObject expected) throws Exception {
    if (entries.length() > 200000) throw new IllegalArgumentException("저장할 항목이 너무 많습니다.");
    db.setAutoCommit(false);
    try {
      // With expected given, each key in entries must currently hold the expected value, an absent
      // row and a missing expected key both counting as JSON null; one mismatch rolls back and
      // returns false with nothing changed.
      if (expected != null) for (String k : entries.keySet()) { Object current = JSONObject.NULL; try (PreparedStatement p = db.prepareStatement("SELECT v FROM kv WHERE k=?")) { p.setString(1, k); try (ResultSet r = p.executeQuery()) { if (r.next()) current = new JSONObject(r.getString(1)).get("value"); } } if (!equal(current, expected.opt(k) == null ? JSONObject.NULL : expected.opt(k))) { db.rollback(); return false; } }
      for (String k : entries.keySet()) {
        // Keys are checked inside the loop, so a bad key after earlier upserts aborts the whole
        // batch through the catch's rollback.
        if (k.length() > 240 || k.isEmpty()) throw new IllegalArgumentException("저장 항목을 확인해 주세요.");
        Object value = entries.get(k);
        // A JSON null value deletes the key rather than storing null.
        if (value == JSONObject.NULL) { try (PreparedStatement p = db.prepareStatement("DELETE FROM kv WHERE k=?")) { p.setString(1, k); p.executeUpdate(); } }
        else { String encoded = new JSONObject().put("value", value).toString(); if (encoded.length() > 24000000) throw new IllegalArgumentException("저장 항목이 너무 큽니다."); try (PreparedStatement p = db.prepareStatement("INSERT INTO kv(k,v) VALUES(?,?) ON CONFLICT(k) DO UPDATE SET v=excluded.v")) { p.setString(1, k); p.setString(2, encoded); p.executeUpdate(); } }
      }
      // The revision rises by one per committed batch, even an empty one, and this is the number
      // load's stale check compares.
      try (Statement s = db.createStatement()) { s.executeUpdate("UPDATE revision SET n=n+1"); }
      db.commit(); return true;
    } catch (Exception e) { db.rollback(); throw e; } finally { db.setAutoCommit(true); }
  }
  /**
   * JSON objects and arrays compare by content through similar; everything else by Objects.equals.
   */
  static boolean equal(Object a, Object b) { if (a instanceof JSONObject && b instanceof JSONObject) return ((JSONObject) a).similar(b); if (a instanceof JSONArray && b instanceof JSONArray) return ((JSONArray) a).similar(b); return Objects.equals(a, b); }
  synchronized boolean refers(String path) throws Exception {
    // A plain substring test on the stored JSON text of every localResources: key and of prefs.
    try (PreparedStatement p = db.prepareStatement("SELECT v FROM kv WHERE k LIKE 'localResources:%' OR k='prefs'"); ResultSet r = p.executeQuery()) { while (r.next()) if (r.getString(1).contains(path)) return true; return false; }
  }
  @Override public synchronized void close() throws Exception { db.close(); }
}
