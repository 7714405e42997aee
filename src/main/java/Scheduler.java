import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Runs the program's background tasks one after another on one worker
 * thread, looks up its messages, and serves response streams: when a reader
 * waits on a stream that has no owner, a scheduler opens the stream's file on
 * the worker thread, binds itself as the owner and then fills the reader's
 * buffers from the file.
 */
final class Scheduler implements Runnable {
	// tasks waiting for the worker thread
	private static Vector tasks = new Vector();
	private static Thread worker;
	// the chain of open streams
	private static ResponseStream chain;

	// the stream this scheduler serves, and its file
	private ResponseStream stream;
	private FileConnection connection;
	private InputStream input;

	private Scheduler(ResponseStream stream) {
		this.stream = stream;
	}

	/**
	 * Queues a task; the worker thread runs the queued tasks in order and ends
	 * when none is left.
	 */
	static void schedule(Runnable task) {
		synchronized (tasks) {
			tasks.addElement(task);
			if (worker == null) {
				worker = new Thread() {
					public void run() {
						for (;;) {
							Runnable next;
							synchronized (tasks) {
								if (tasks.isEmpty()) {
									worker = null;
									return;
								}
								next = (Runnable) tasks.elementAt(0);
								tasks.removeElementAt(0);
							}
							try {
								next.run();
							} catch (Throwable e) {
								Logger.log("Scheduler", e.toString());
							}
						}
					}
				};
				worker.start();
			}
		}
	}

	/**
	 * Returns the program's message with the given number, from the lines
	 * "number=message" of /messages.txt.
	 */
	static String lookup(int id) {
		InputStream in = Scheduler.class.getResourceAsStream("/messages.txt");
		StringBuffer text = new StringBuffer("\n");
		try {
			int c;
			while ((c = in.read()) != -1) {
				text.append((char) c);
			}
		} catch (Exception e) {
		} finally {
			ResourceLoader.close(in);
		}
		String all = text.toString();
		String key = "\n" + id + "=";
		int start = all.indexOf(key);
		if (start < 0) {
			return null;
		}
		start += key.length();
		int end = all.indexOf('\n', start);
		return all.substring(start, end < 0 ? all.length() : end).trim();
	}

	/**
	 * Closes a connection quietly; null is allowed.
	 */
	static void release(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Returns the length of a file, through the given connection or, when it is
	 * null, one opened for the file; 0 when it can't be had.
	 */
	static int computeLength(String file, FileConnection connection) {
		FileConnection opened = null;
		try {
			if (connection == null) {
				connection = opened = (FileConnection) Connector.open(file,
						Connector.READ);
			}
			return (int) connection.fileSize();
		} catch (Exception e) {
			return 0;
		} finally {
			release(opened);
		}
	}

	/**
	 * Wakes the stream's reader; a stream that is not served yet is handed to
	 * a new scheduler on the worker thread.
	 */
	static void wake(ResponseStream stream) {
		if (stream.getOwner() == null && !stream.isFlagged()) {
			stream.setFlag();
			schedule(new Scheduler(stream));
		}
		synchronized (stream) {
			stream.notifyAll();
		}
	}

	/**
	 * Waits until the stream gets an owner or fails, at most the given time.
	 */
	static void waitFor(ResponseStream stream, int millis) {
		synchronized (stream) {
			if (stream.getOwner() == null && !stream.hasError()) {
				try {
					stream.wait(millis);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Releases the file of the stream's owner and unlinks the stream from the
	 * chain; a failed stream also fails for its reader.
	 */
	static void closeStream(ResponseStream stream, boolean failed) {
		Scheduler owner = stream.getOwner();
		if (owner != null) {
			ResourceLoader.close(owner.input);
			release(owner.connection);
		}
		synchronized (tasks) {
			if (chain != null) {
				chain = chain.removeFromChain(stream);
			}
		}
		if (failed) {
			stream.fail(1);
		}
	}

	/**
	 * Opens the stream's file, links the stream into the chain and binds this
	 * scheduler as its owner.
	 */
	public void run() {
		try {
			connection = (FileConnection) Connector.open((String) stream
					.getData()[53], Connector.READ);
			input = connection.openInputStream();
			synchronized (tasks) {
				if (chain != null) {
					chain = chain.removeFromChain(stream);
				}
				stream.setNext(chain);
				chain = stream;
			}
			stream.bindOwner(this, 0);
			wake(stream);
		} catch (Exception e) {
			release(connection);
			closeStream(stream, true);
		}
	}

	/**
	 * Fills the reader's buffer from the file; at its end the stream is
	 * finished.
	 */
	void process(ResponseStream stream) {
		try {
			int count = input.read(stream.getBuffer(), stream.getReadOffset(),
					stream.getReadLength());
			if (count < 0) {
				stream.markFinished();
				stream.fail(0);
			} else {
				stream.addBytesRead(count);
				stream.completeRead(count);
			}
		} catch (IOException e) {
			closeStream(stream, true);
		}
	}

	/**
	 * Tells whether the file has data to deliver.
	 */
	boolean checkReady() {
		try {
			return input.available() > 0;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The owner buffers what it serves itself.
	 */
	Scheduler getBuffer() {
		return this;
	}

}
