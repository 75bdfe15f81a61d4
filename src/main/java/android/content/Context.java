/*
 * Supplies a files directory, a cache folder beneath it, and reads of files inside an assets
 * directory. The constructor creates the files directory if needed, and Assets resolves names
 * against the outer assets directory.
 */
package android.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Context {
    private final File files;
    private final File assets;

    public Context(File filesDirectory, File assetsDirectory) throws IOException {
        this.files = filesDirectory;
        this.assets = assetsDirectory;
        if (!filesDirectory.isDirectory() && !filesDirectory.mkdirs()) {
            throw new IOException();
        }
    }

    public File getFilesDir() { return files; }
    public File getCacheDir() { File result = new File(files, "cache"); result.mkdirs(); return result; }
    public Assets getAssets() { return new Assets(); }

    public final class Assets {
        public InputStream open(String name) throws IOException {
            File target = new File(assets, name);
            String prefix = assets.getCanonicalPath() + File.separator;
            // Comparing canonical paths with a trailing separator added rejects names that escape
            // the assets directory, such as "../x", and also sibling directories that merely share
            // the prefix.
            if (!target.getCanonicalPath().startsWith(prefix)) throw new IOException();
            return new FileInputStream(target);
        }
    }
}
