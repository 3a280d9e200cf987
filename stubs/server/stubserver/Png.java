// Stand-in for the app's server (see StubServer): plain placeholder images (one solid shape on a
// light background) for user pictures, written with the JDK only.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Png {

	private Png() {
	}

	/** A width x height RGB image: a filled circle (circle true) or a filled inset rectangle. */
	static byte[] shape(int width, int height, int rgb, boolean circle) {
		byte[] raw = new byte[height * (1 + 3 * width)];
		int i = 0;
		double cx = (width - 1) / 2.0;
		double cy = (height - 1) / 2.0;
		double r = Math.min(width, height) * 0.4;
		int inset = Math.min(width, height) / 8;
		for (int y = 0; y < height; y++) {
			raw[i++] = 0; // filter: none
			for (int x = 0; x < width; x++) {
				boolean in = circle
						? (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r
						: x >= inset && x < width - inset && y >= inset && y < height - inset;
				int c = in ? rgb : 0xF2F2F2;
				raw[i++] = (byte) (c >> 16);
				raw[i++] = (byte) (c >> 8);
				raw[i++] = (byte) c;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' }, 0, 8);
		byte[] ihdr = new byte[13];
		put32(ihdr, 0, width);
		put32(ihdr, 4, height);
		ihdr[8] = 8; // bit depth
		ihdr[9] = 2; // colour type: RGB
		chunk(out, "IHDR", ihdr);
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			int n = deflater.deflate(buf);
			z.write(buf, 0, n);
		}
		deflater.end();
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] len = new byte[4];
		put32(len, 0, data.length);
		out.write(len, 0, 4);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		byte[] c = new byte[4];
		put32(c, 0, (int) crc.getValue());
		out.write(c, 0, 4);
	}

	private static void put32(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}
