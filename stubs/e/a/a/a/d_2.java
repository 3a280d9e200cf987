package e.a.a.a;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

import e.a.a.c.a_2;
import e.a.a.e.f_2;

/**
 * Stand-in (own code, not the original library) for the zip reader that the code names e.a.a.*
 * (zip4j 1.x layout: core.ZipFile, patched to also read an archive held in memory), handing on to
 * commons-compress's ZipFile. An archive on disk is opened for each call and closed after it, as
 * zip4j 1.x does; an archive in memory stays open on its channel.
 */
public class d_2 {

    private final File file;
    private final ZipFile memory;

    public d_2(String path) throws a_2 {
        if (path == null || path.length() == 0) {
            throw new a_2("zip file path is null or empty");
        }
        this.file = new File(path);
        this.memory = null;
    }

    public d_2(b_2 channel, File file) throws a_2 {
        this.file = file;
        try {
            this.memory = new ZipFile(channel, file.getPath(), "UTF8", true);
        } catch (IOException e) {
            throw new a_2(e);
        }
    }

    private ZipFile open() throws a_2 {
        if (memory != null) {
            return memory;
        }
        try {
            return new ZipFile(file);
        } catch (IOException e) {
            throw new a_2(e);
        }
    }

    private void release(ZipFile zip) {
        if (zip != memory) {
            ZipFile.closeQuietly(zip);
        }
    }

    /** Extracts every entry into the given directory. */
    public void c(String dir) throws a_2 {
        ZipFile zip = open();
        try {
            File root = new File(dir).getCanonicalFile();
            for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
                File target = new File(root, entry.getName()).getCanonicalFile();
                if (!target.getPath().startsWith(root.getPath() + File.separator)) {
                    throw new a_2("entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    IOUtils.copy(in, out);
                }
            }
        } catch (IOException e) {
            throw new a_2(e);
        } finally {
            release(zip);
        }
    }

    /** The archive's entries, in the order of its central directory. */
    public List<f_2> e() throws a_2 {
        ZipFile zip = open();
        try {
            List<f_2> headers = new ArrayList<f_2>();
            for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
                headers.add(new f_2(entry));
            }
            return headers;
        } finally {
            release(zip);
        }
    }

    /** Opens the content of an entry; closing the stream releases the archive. */
    public InputStream f(f_2 header) throws a_2 {
        if (header == null) {
            throw new a_2("file header is null, cannot get input stream");
        }
        final ZipFile zip = open();
        boolean handedOut = false;
        try {
            ZipArchiveEntry entry = zip.getEntry(header.k());
            if (entry == null) {
                throw new a_2("no such entry: " + header.k());
            }
            InputStream in = zip.getInputStream(entry);
            handedOut = true;
            if (zip == memory) {
                return in;
            }
            return new FilterInputStream(in) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        zip.close();
                    }
                }
            };
        } catch (IOException e) {
            throw new a_2(e);
        } finally {
            if (!handedOut) {
                release(zip);
            }
        }
    }
}
