// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.util.compression;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Compresses bytes into the zlib format that ZipUncompress reads.
 */
public class ZipCompress {

	private int m_level = Deflater.DEFAULT_COMPRESSION;

	/** @param strategy "best" for the smallest result, else the default level */
	public void setCompressionStrategy(String strategy) {
		m_level = "best".equals(strategy) ? Deflater.BEST_COMPRESSION : Deflater.DEFAULT_COMPRESSION;
	}

	/**
	 * @param buf holds the data in its first len bytes
	 * @param bufSize size of the work buffer
	 * @return the compressed bytes
	 */
	public byte[] compress(byte[] buf, int len, int bufSize) {
		Deflater deflater = new Deflater(m_level);
		deflater.setInput(buf, 0, len);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(bufSize);
		byte[] chunk = new byte[Math.max(bufSize, 64)];
		while (!deflater.finished()) {
			out.write(chunk, 0, deflater.deflate(chunk));
		}
		deflater.end();
		return out.toByteArray();
	}
}
