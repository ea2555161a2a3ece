/*
 * Sends a rank record to an HTTP server on a background thread and keeps the outcome for polling
 * through getStatus. The constructor builds a pipe-separated frame and a length-prefixed copy of
 * its bytes, then starts the thread. run tries up to three request styles in turn: the frame in a
 * request header, a POST body, or a body with the default method. The first style to get HTTP 200
 * ends the loop. The style index is static, so a later upload starts from the style that last
 * worked.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RankUploader implements Runnable {
	/**
	 * Keeps run looping until a style gets HTTP 200, a SecurityException occurs, or every style
	 * has been tried.
	 */
	private boolean running = true;
	private String rankFrame;
	private byte[] payload;
	private int length;
	/**
	 * 0 is pending, 1 is HTTP 200 with no reply data, 2 is HTTP 200 with reply data stored, 3 is
	 * every style failed, 4 is a SecurityException.
	 */
	private volatile int status = 0;
	private String url;
	private byte[] response;
	// Request style to try; kept across instances so a working style is reused.
	private static int mode = 0;
	private HttpConnection connection = null;
	private OutputStream outputStream = null;
	private DataInputStream inputStream = null;

	public RankUploader(String url, String firstField, String secondField, String[] extraFields) {
		this.url = url;
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("RANK|");
		buffer.append(firstField);
		buffer.append('|');
		buffer.append(secondField);

		for(int i = 0; i < extraFields.length; ++i) {
			buffer.append('|');
			buffer.append(extraFields[i]);
		}

		buffer.append("&");
		this.rankFrame = buffer.toString();
		this.payload = this.rankFrame.getBytes();
		this.length = this.payload.length;
		ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;

		// Prefix the frame bytes with their length.
		try {
			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
			dataStream.writeInt(this.length);
			dataStream.write(this.payload, 0, this.length);
		} catch (Exception e) {
		} finally {
			try {
				// This runs even if writing failed, so payload holds whatever was written: 4
				// length bytes plus 9 frame bytes gives 13 bytes for the example above.
				this.payload = byteStream.toByteArray();
				if (dataStream != null) {
					dataStream.close();
				}
				if (byteStream != null) {
					byteStream.close();
				}
			} catch (Exception e) {
			}

		}

		this.status = 0;
		(new Thread(this)).start();

		try {
			Thread.sleep(10L);
		} catch (InterruptedException e) {
		}

	}

	public final int getStatus() {
		return this.status;
	}

	public final void run() {
		// lock runs before any attempt and checkShown after the loop ends, once per upload
		// whatever the outcome.
		GameCanvas.lock();

		do {
			try {
				switch (mode) {
					case 0:
						if (this.sendHeaderRequest()) {
							this.running = false;
						}
						break;
					case 1:
						if (this.sendPostRequest()) {
							this.running = false;
						}
						break;
					case 2:
						if (this.sendBodyRequest()) {
							this.running = false;
						}
						break;
					// All three styles have failed, so mode resets to 0 and the next upload starts
					// again from the header style.
					default:
						this.running = false;
						this.status = 3;
						mode = 0;
				}
				if (this.running) {
					// Answered, but not with 200: fall back to the next request style too.
					++mode;
				}
			} catch (SecurityException e) {
				// A refused connection permission ends the loop at once instead of trying the
				// other styles.
				this.running = false;
				this.status = 4;
			} catch (Exception e) {
				// This request style failed; fall back to the next one.
				++mode;
			} finally {
				// Streams and the connection are closed after every attempt, so each style opens
				// its own connection.
				try {
					if (this.outputStream != null) {
						this.outputStream.close();
						this.outputStream = null;
					}
				} catch (Throwable ignored) {
				}

				try {
					if (this.inputStream != null) {
						this.inputStream.close();
						this.inputStream = null;
					}
				} catch (Throwable ignored) {
				}

				try {
					if (this.connection != null) {
						this.connection.close();
						this.connection = null;
					}
				} catch (Throwable ignored) {
				}

			}
		} while(this.running);

		this.payload = null;
		GameCanvas.checkShown();
	}

	/**
	 * The text frame travels in a "rank-frame" header and no body is written.
	 */
	private boolean sendHeaderRequest() throws IOException {
		this.length = this.payload.length;
		this.connection = (HttpConnection)Connector.open(this.url, Connector.READ_WRITE, true);
		this.connection.setRequestProperty("rank-frame", this.rankFrame);
		this.inputStream = this.connection.openDataInputStream();
		int responseCode = this.connection.getResponseCode();
		try {
			// The reply is expected to begin with a 4-byte length. If it is missing, length
			// becomes 0, which gives status 1 on HTTP 200.
			this.length = this.inputStream.readInt();
		} catch (IOException e) {
			this.length = 0;
		}

		if (responseCode == HttpConnection.HTTP_OK) {
			if (this.length > 0) {
				this.response = readResponse(this.inputStream, this.length);
				this.status = 2;
			} else {
				this.status = 1;
			}

			return true;
		}

		return false;
	}

	private boolean sendPostRequest() throws IOException {
		this.length = this.payload.length;
		this.connection = (HttpConnection)Connector.open(this.url, Connector.READ_WRITE, true);
		this.connection.setRequestMethod("POST");
		this.outputStream = this.connection.openOutputStream();
		this.outputStream.write(this.payload);
		this.inputStream = this.connection.openDataInputStream();
		int responseCode = this.connection.getResponseCode();
		try {
			this.length = this.inputStream.readInt();
		} catch (IOException e) {
			this.length = 0;
		}

		if (responseCode == HttpConnection.HTTP_OK) {
			if (this.length > 0) {
				this.response = readResponse(this.inputStream, this.length);
				this.status = 2;
			} else {
				this.status = 1;
			}

			return true;
		}

		return false;
	}

	private static byte[] readResponse(DataInputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A length of 300 uses a 300-byte buffer, and 5000 uses 1024 bytes read in a loop.
		byte[] chunk = new byte[Math.min(length, 1024)];
		int remaining = length;
		while (remaining > 0) {
			int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
			// At end of stream the loop stops early, so the returned array can be shorter than
			// length.
			if (read < 0) {
				break;
			}
			out.write(chunk, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	/**
	 * Like the POST style, but the request method is not set, so the connection's default is used.
	 */
	private boolean sendBodyRequest() throws IOException {
		this.length = this.payload.length;
		this.connection = (HttpConnection)Connector.open(this.url, Connector.READ_WRITE, true);
		this.outputStream = this.connection.openOutputStream();
		this.outputStream.write(this.payload);
		this.inputStream = this.connection.openDataInputStream();
		int responseCode = this.connection.getResponseCode();
		try {
			this.length = this.inputStream.readInt();
		} catch (IOException e) {
			this.length = 0;
		}

		if (responseCode == HttpConnection.HTTP_OK) {
			if (this.length > 0) {
				this.response = readResponse(this.inputStream, this.length);
				this.status = 2;
			} else {
				this.status = 1;
			}

			return true;
		}

		return false;
	}
}
