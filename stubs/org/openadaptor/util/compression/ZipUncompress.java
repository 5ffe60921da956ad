// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.util.compression;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Restores bytes compressed by ZipCompress.
 */
public class ZipUncompress {

	private int m_bufSize;

	public ZipUncompress() {
		this(8192);
	}

	/** @param initialBufSize size of the work buffer */
	public ZipUncompress(int initialBufSize) {
		m_bufSize = Math.max(initialBufSize, 64);
	}

	/**
	 * @throws DataFormatException if the data is not one whole compressed block, such as data
	 * that was never compressed
	 */
	public byte[] uncompress(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(m_bufSize);
			byte[] chunk = new byte[m_bufSize];
			while (!inflater.finished()) {
				int n = inflater.inflate(chunk);
				if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("Data is not compressed or is incomplete");
				}
				out.write(chunk, 0, n);
			}
			if (inflater.getRemaining() > 0) {
				throw new DataFormatException("Data continues after the compressed block");
			}
			return out.toByteArray();
		} finally {
			inflater.end();
		}
	}
}
