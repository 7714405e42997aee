import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Input stream whose data is delivered by a scheduler: a read hands the
 * caller's buffer to the owning scheduler and waits until the scheduler has
 * filled it, failed the stream or marked it as finished.
 */
final class ResponseStream extends InputStream {

	/**
	 * The scheduler this response stream is connected to; <var>null</var> if
	 * none is assigned.
	 */
	private Scheduler owner;

	/**
	 * The next response stream in the chain.
	 */
	private ResponseStream next;

	/**
	 * The run-time information handed over on construction.
	 */
	private Object data[];

	/**
	 * Integer values shared with the scheduler.
	 */
	private int data_int[];

	/**
	 * Table taken from the run-time information on construction.
	 */
	private Hashtable headers;

	/**
	 * The index given when binding the owner.
	 */
	private int index;

	/**
	 * Indicators for a failed or finished stream; see also
	 * <var>errorCode</var> field.
	 */
	private boolean err, done;

	/**
	 * The error code given on failure, and the offset set by the owner.
	 */
	private int errorCode, offset;

	/**
	 * Parameters and result of the current read, the number of bytes read so
	 * far and the result value.
	 */
	private int read_offset, read_length, read_bytes, result;

	private int retries = 0;

	/**
	 * Releases the run-time information.
	 */
	final void clearArrays() {
		this.data = null;
		this.data_int = null;
	}

	/**
	 * Tells the caller if this stream has been failed.
	 */
	public final boolean hasError() {
		return this.err;
	}

	/**
	 * Initializes this stream.
	 */
	ResponseStream() {
	}

	/**
	 * Returns the internal data of this response stream.
	 */
	final Object[] getData() {
		return this.data;
	}

	/**
	 * Initializes this stream and takes the table stored at index 9 of the
	 * run-time information.
	 */
	ResponseStream(final Object[] data, final int[] data_int, final int result) {
		this.data = data;
		this.data_int = data_int;
		this.result = result;

		// data_int[46] holds the flag read by isFlagged. It is cleared on construction and on
		// every restart.
		this.data_int[46] = 0;

		// Moves the table out of the shared array, so only this stream keeps a reference to it.
		this.headers = (Hashtable) data[9];
		data[9] = null;

	}

	/**
	 * Restarts this stream with the given file; at most three times.
	 */
	final boolean begin(final String file) {
		// After the third restart this returns false and leaves all state unchanged.
		if (this.retries >= 3)
			return false;
		this.retries++;
		// The owner is dropped, so a scheduler must bind again before data flows.
		this.result = Scheduler.computeLength(file, null);
		this.owner = null;
		// Only the first restart saves data[53] into data[90]. data[90] therefore keeps the value
		// from before any restart.
		if (this.retries == 1)
			data[90] = data[53];
		data[53] = file;
		data_int[46] = 0;
		return true;
	}

	/**
	 * Increments the counter of bytes read by the caller.
	 */
	final void addBytesRead(final int bytesRead) {
		this.read_bytes += bytesRead;
	}

	/**
	 * Returns the result value of this stream.
	 */
	final int getResult() {
		return this.result;
	}

	/**
	 * Returns a reference to the scheduler this response stream belongs to.
	 */
	final Scheduler getOwner() {
		return this.owner;
	}

	/**
	 * Connects a scheduler to this response stream.
	 */
	final void bindOwner(final Scheduler owner, final int index) {
		this.owner = owner;
		this.index = index;
	}

	/**
	 * Disconnects the connected owner from this response stream.
	 */
	final void clearOwner() {
		this.owner = null;
	}

	/**
	 * Sets the next response stream in the chain.
	 */
	final void setNext(final ResponseStream next) {
		this.next = next;
	}

	/**
	 * Returns the length of the current read.
	 */
	final int getReadLength() {
		return this.read_length;
	}

	/**
	 * Returns the next stream in the chain.
	 */
	final ResponseStream getNext() {
		return this.next;
	}

	/**
	 * Removes a given response stream from the chain of response streams and
	 * returns the new head of the chain.
	 */
	final ResponseStream removeFromChain(final ResponseStream stream) {
		// Removing the head returns its successor; otherwise the head stays. A stream not in the
		// chain leaves the chain unchanged.
		if (stream == this) {
			final ResponseStream next = this.next;
			this.next = null;
			return next;
		}
		for (ResponseStream pos = this; pos.next != null; pos = pos.next)
			if (pos.next == stream) {
				pos.next = stream.next;
				stream.next = null;
				break;
			}
		return this;
	}

	/**
	 * Returns the index given when binding the owner.
	 */
	final int getIndex() {
		return this.index;
	}

	/**
	 * Reads some data; waits until the owner has filled the buffer.
	 *
	 * @returns the number of bytes read, or -1 if the stream is finished.
	 * @throws IOException
	 *             if this stream has been failed.
	 */
	public final int read(final byte[] data, final int offset_read, final int length)
			throws IOException {
		// A non-null buffer marks a pending request, and completeRead clears it. A completion with
		// length 0 sends the request again.
		for (;;) {
			this.read_offset = offset_read;
			this.read_length = length;
			this.buffer = data;

			Scheduler.wake(this);

			for (;;) {
				// -1 is returned only when the stream is both failed and finished. A failure alone
				// throws.
				if (this.err) {
					if (this.done)
						return -1;
					throw new IOException();
				}
				// The owner is read once into a local so a concurrent clearOwner cannot null it
				// between the check and the call.
				final Scheduler scheduler = this.owner;
				if (scheduler != null)
					scheduler.process(this);
				// While the buffer is still set, the reader waits on this stream (timeout 1000)
				// and then checks again.
				if (this.buffer == null) {
					if (this.read_length != 0)
						return this.read_length;
					else
						break;// nothing delivered, request again
				} else
					Scheduler.waitFor(this, 1000);
			}
		}
	}

	/**
	 * The buffer of the current read.
	 */
	private byte[] buffer;

	/**
	 * Completes the current read with the given number of bytes and wakes
	 * waiting readers.
	 */
	final synchronized void completeRead(final int length) {
		// read takes a null buffer as the sign that read_length is final, so the length must be
		// set first.
		this.read_length = length;
		this.buffer = null;
		notifyAll();
	}

	/**
	 * Fails this stream with the given error code.
	 */
	final void fail(final int errorCode) {
		// read checks err before anything else, so the next read stops waiting.
		this.err = true;
		this.errorCode = errorCode;

		Scheduler.wake(this);
	}

	/**
	 * Returns the integer values shared with the scheduler.
	 */
	final int[] getFlags() {
		return this.data_int;
	}

	/**
	 * Returns the internal hash table, optionally releasing it so that later
	 * calls return <var>null</var>.
	 */
	final Hashtable takeHashtable(final boolean release) {
		final Hashtable headers = this.headers;
		// With release set, the caller becomes the only holder and later calls return null.
		if (release)
			this.headers = null;
		return headers;
	}

	/**
	 * Buffer of the current read.
	 */
	final byte[] getBuffer() {
		return this.buffer;
	}

	/**
	 * Offset in the buffer of the current read.
	 */
	final int getReadOffset() {
		return this.read_offset;
	}

	/**
	 * Sets the offset.
	 */
	final void setOffset(final int offset) {
		this.offset = offset;
	}

	/**
	 * Marks this response stream as finished and wakes waiting readers.
	 */
	final void markFinished() {
		this.done = true;

		Scheduler.wake(this);
	}

	/**
	 * Returns <var>true</var> if the run-time information has been released.
	 */
	final boolean isReleased() {
		return this.data == null;
	}

	/**
	 * Marks this stream as being flagged.
	 */
	final void setFlag() {
		this.data_int[46] = 1;
	}

	/**
	 * Indicates that this stream has been flagged.
	 */
	final boolean isFlagged() {
		return this.data_int[46] != 0;
	}

	/**
	 * The byte buffer used by the method <var>read()</var>.
	 */
	private byte[] singleByte = new byte[1];

	/**
	 * Returns the next data byte, or -1 if the stream is finished.
	 *
	 * @throws IOException
	 *             if this stream has been failed.
	 */
	public final int read() throws IOException {
		if (this.read(this.singleByte, 0, 1) < 0)
			return -1;
		// The mask maps the byte to 0..255, so a data byte 0xFF is not mistaken for the -1 end
		// marker.
		return this.singleByte[0] & 0xff;
	}

	/**
	 * Returns the offset.
	 */
	final int getOffset() {
		return this.offset;
	}

	/**
	 * Closes this response stream through the scheduler.
	 */
	public final void close() {
		Scheduler.closeStream(this, false);
	}

	/**
	 * Returns the error code given on failure.
	 */
	public final int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * Returns how many bytes have been read so far.
	 */
	public final int getBytesRead() {
		return this.read_bytes;
	}

	/**
	 * Indicates if an owner exists and reports itself ready.
	 */
	public final boolean isOwnerReady() {
		// Returns false without asking any scheduler when no owner is bound.
		if (this.owner == null)
			return false;
		else
			return this.owner.checkReady();
	}

	/**
	 * Returns the buffer of the current owner.
	 */
	final Scheduler getOwnerBuffer() {
		return this.owner.getBuffer();
	}

}
