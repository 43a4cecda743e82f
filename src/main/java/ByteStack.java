/**
 * Collects bytes in a 32-byte array: push appends at size, contains scans the filled part, and
 * reset empties it and clears both flags.
 */
public final class ByteStack {

	public byte[] buffer;
	public int size;
	public int capacity;
	public int marks;
	public boolean ended;
	public boolean dirty;

	public ByteStack() {
		this.buffer = new byte[32];
	}

	public final void push(final byte b) {
		this.buffer[this.size] = b;
		++this.size;
	}

	public final boolean contains(final byte b) {
		int n = this.size;
		// Scans newest first down to index 0, so an empty stack returns false.
		while (--n >= 0) {
			if (this.buffer[n] == b) {
				return true;
			}
		}
		return false;
	}

	public final void reset() {
		this.size = 0;
		this.dirty = false;
		this.ended = false;
	}
}
