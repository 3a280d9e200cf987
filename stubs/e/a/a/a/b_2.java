package e.a.a.a;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

/**
 * Stand-in (own code, not the original library) for the in-memory channel of the patched zip
 * reader that the code names e.a.a.*: the bytes of a stream held in commons-compress's
 * SeekableInMemoryByteChannel, so that a decrypted archive is read from memory, never from disk.
 */
public class b_2 extends SeekableInMemoryByteChannel {

    public b_2(InputStream in) throws IOException {
        super(IOUtils.toByteArray(in));
    }

    /** Sets the channel's size to the given number of bytes. */
    public void j(int size) {
        truncate(size);
    }
}
