/*
 * Runs on its own thread, reading one MJPEG stream over HTTP and passing each image's raw bytes to
 * the ImageReceiver given at construction. run() checks the response type, then calls
 * retrieveNextImage on the same stream until terminate() sets the shared flag or the stream ends;
 * the stream is closed in the finally block.
 */
package com.torbeto.ezuc.client.phone;

import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MjpegReader extends Thread {

	private static final String CONTENT_TYPE = "Content-type: image/jpeg";
	private static final String CONTENT_LENGTH = "Content-Length: ";

	private String demoUrl = "http://203.0.113.8:1003/cgi-bin/guest/Video.cgi?authorization=YOUR_AUTHORIZATION&media=MJPEG&profile=4";

	private ImageReceiver mImageReceiver;
	/**
	 * Set by terminate() from any thread and read by the reader thread; the AtomicBoolean makes
	 * the write visible without locking.
	 */
	private AtomicBoolean mTerminated = new AtomicBoolean(false);

	private HttpClient mHttpClient;

	public MjpegReader(final ImageReceiver imageReceiver) {
		mImageReceiver = imageReceiver;
	}

	public void terminate() {
		mTerminated.set(true);
	}

	protected boolean isTerminate() {
		return mTerminated.get();
	}

	@Override
	public void run() {
		InputStream urlStream = null;
		try {
			mHttpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(demoUrl);
			HttpResponse response = mHttpClient.execute(httpGet);

			StatusLine statusLine = response.getStatusLine();
			Log.i(CommonUtil.class.getSimpleName(), "StatusLine:" + statusLine);

			HttpEntity entity = response.getEntity();

			// Splits on semicolons and the whitespace around them, so index 0 holds the media type
			// and index 1 the first parameter; without a parameter, index 1 throws, which the
			// outer catch logs.
			String[] contentTypeParts = entity.getContentType().getValue().split("\\s*;\\s*");

			Log.i("Content-type '{}'", entity.getContentType().getValue());

			if (!"multipart/x-mixed-replace".equals(contentTypeParts[0])) {
				httpGet.abort();
				throw new IOException("Content-type is not multipart/x-mixed-replace but " + contentTypeParts[0]);
			}

			if (!contentTypeParts[1].matches("^boundary\\s*=\\s*.+$")) {
				httpGet.abort();
				throw new IOException("Content-type should have boundary option");
			}

			urlStream = entity.getContent();

			// A failed part is logged and the loop goes on; only terminate(), checked between
			// images, or the end of the stream ends it.
			while (!isTerminate()) {
				try {
					byte[] imageBytes = retrieveNextImage(urlStream);
					mImageReceiver.onImageReceived(imageBytes);
				} catch (EOFException e) {
					throw e;
				} catch (Throwable e) {
					System.err.println("failed stream read: " + e);
				}
			}
		} catch (Throwable e) {
			Log.i(MjpegReader.class.getSimpleName(), "ERROR:" + e.getMessage(), e);
		} finally {
			try {
				if (urlStream != null) {
					urlStream.close();
				}
			} catch (IOException e) {
			}
		}

	}

	private static byte[] retrieveNextImage(InputStream urlStream) throws IOException {
		int currByte = -1;

		String header = null;

		boolean captureContentLength = false;
		StringWriter contentLengthStringWriter = new StringWriter(128);

		StringWriter headerWriter = new StringWriter(128);

		int contentLength = 0;
		// Header bytes pile up until "Content-Length: " appears after at least one earlier
		// character, then digits are collected up to the next CR or LF; if the stream ends first,
		// contentLength stays 0.
		while ((currByte = urlStream.read()) > -1) {
			if (!captureContentLength) {
				headerWriter.write(currByte);
				String tempString = headerWriter.toString();
				int indexOf = tempString.indexOf(CONTENT_LENGTH);
				if (indexOf > 0) {
					captureContentLength = true;
				}
			} else if (currByte == '\n' || currByte == '\r') {
				contentLength = Integer.parseInt(contentLengthStringWriter.toString());
				break;
			} else {
				contentLengthStringWriter.write(currByte);
			}
		}
		if (contentLength < 0) {
			throw new IOException("Invalid Content-Length: " + contentLength);
		}
		int skipped;
		// Discards the blank line and anything else up to the 0xFF byte that starts the image;
		// that byte is consumed here and written back below.
		while ((skipped = urlStream.read()) != 0xFF) {
			// Just skip extra bytes
			if (skipped == -1) {
				throw new EOFException("End of stream");
			}
		}
		ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
		imageStream.write(0xFF);
		byte[] buffer = new byte[8192];
		int numRead = 0;
		int remaining = contentLength;
		// Reads at most 8192 bytes at a time, capped by what remains: Content-Length 20000 asks
		// for 8192, 8192, then 3616. An early end of stream returns what was read so far.
		while (remaining > 0 && (numRead = urlStream.read(buffer, 0, Math.min(buffer.length, remaining))) >= 0) {
			imageStream.write(buffer, 0, numRead);
			remaining -= numRead;
		}

		return imageStream.toByteArray();
	}

}
