/*
 * An InputStream whose single-byte read, three-argument read, available and close all throw
 * NullPointerException; read(byte[]) forwards to the three-argument read.
 */
package stream;

import java.io.InputStream;

public final class StubInputStream extends InputStream {
	@Override
	public final int read(byte[] b) {
		return read(b, 0, b.length);
	}

	@Override
	public final int read() {
		throw null;
	}

	@Override
	public final int read(byte[] b, int off, int len) {
		throw null;
	}

	@Override
	public final int available() {
		throw null;
	}

	@Override
	public final void close() {
		throw null;
	}
}
