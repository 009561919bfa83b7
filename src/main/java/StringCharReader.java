/*
 * Reader over a String held in memory: read, skip, mark and reset all move one position index
 * through the string under the Reader lock. Closing drops the string, after which every call
 * except close and markSupported throws IOException.
 */
import java.io.IOException;
import java.io.Reader;

public final class StringCharReader extends Reader {

	/** The String being read */
	private String	source;

	private int			length;

	/**
	 * Position saved by mark and restored by reset; the read-ahead limit passed to mark is
	 * ignored, so reset works however far reading has gone.
	 */
	private int			mark;

	private int			position;

	public StringCharReader(String str) {
		super();
		this.source = str;
		this.length = str.length();
		this.mark = this.position = 0;
	}

	public final void close() {
		synchronized (this.lock) {
			this.source = null;
		}
	}

	public final void mark(int i) throws IOException {
		synchronized (this.lock) {
			if (this.source == null) throw new IOException("Stream closed");
			this.mark = this.position;
		}
	}

	public final boolean markSupported() {
		return true;
	}

	public final int read() throws IOException {
		synchronized (this.lock) {
			if (this.source == null) throw new IOException("Stream closed");
			if (this.position < this.length) return this.source.charAt(this.position++);
			return -1;
		}
	}

	public final int read(char[] target, int offset, int length) throws IOException {
		synchronized (this.lock) {
			if (this.source == null) throw new IOException("Stream closed");
			if ((offset < 0) || (length < 0) || ((offset + length) > target.length)) throw new ArrayIndexOutOfBoundsException();
			// Returns -1 only at the end; otherwise copies up to length chars. Example: a 10-char
			// string at position 8 with length 5 gives end 10, copies 2 and returns 2; length 0
			// returns 0.
			if (this.position >= this.length) return -1;
			int end = Math.min(this.length, this.position + length);
			this.source.getChars(this.position, end, target, offset);
			int ret = end - this.position;
			this.position = end;
			return ret;
		}
	}

	public final boolean ready() throws IOException {
		if (this.source == null) throw new IOException("Stream closed");
		return true;
	}

	public final void reset() throws IOException {
		synchronized (this.lock) {
			if (this.source == null) throw new IOException("Stream closed");
			this.position = this.mark;
		}
	}

	public final long skip(long num) throws IOException {
		synchronized (this.lock) {
			if (this.source == null) throw new IOException("Stream closed");
			// Negative counts skip nothing, and the count is capped at the chars left, which
			// always fits the int cast.
			if (num < 0L) num = 0L;
			long skipped = Math.min(this.length - this.position, num);
			this.position += (int) skipped;
			return skipped;
		}
	}

}
