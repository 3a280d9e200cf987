package e.a.a.e;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * Stand-in (own code, not the original library) for the zip reader's file header (zip4j 1.x
 * layout: model.FileHeader), wrapping a commons-compress ZipArchiveEntry.
 */
public class f_2 {

    private final ZipArchiveEntry entry;

    public f_2(ZipArchiveEntry entry) {
        this.entry = entry;
    }

    /** The entry's path inside the archive. */
    public String k() {
        return entry.getName();
    }

    /** The entry's last modification time. */
    public long l() {
        return entry.getTime();
    }

    /** The entry's uncompressed size in bytes. */
    public long o() {
        return entry.getSize();
    }
}
