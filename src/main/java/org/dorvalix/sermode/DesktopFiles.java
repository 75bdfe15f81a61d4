/*
 * Moves a finished file over its destination, using an atomic move when possible and a plain
 * replacing move when the file system refuses atomic moves.
 */
package org.dorvalix.sermode;

import java.io.File;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** 원자적 이동이 지원되지 않으면 일반 이동으로 파일을 교체한다. */
final class DesktopFiles {
    /**
     * Returns false on any failure, including in the fallback, instead of throwing, so callers
     * must check the result.
     */
    static boolean replace(File source, File destination) {
        try {
            try {
                Files.move(source.toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(source.toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception error) { return false; }
    }
}
