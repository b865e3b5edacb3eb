/*
 * Builds one multipart/form-data POST by hand and streams it with a fixed length. The body is the
 * precomputed text head, then the raw file bytes, then the closing boundary, and a listener
 * receives byte progress along the way. The method returns the HTTP status code and logs the reply
 * body.
 */
package network;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import callback.OnProgressListener;
import util.Log;

/**
 * Uploads an exported database file to the data server as multipart/form-data: text parts
 * "region1" and "region2", then the file part "file". The server address is the system property
 * upload.url, by default the vendor's server.
 */
public class DBUpload {
	private static final String TAG = DBUpload.class.getSimpleName();
	private static final int TIMEOUT = 20000;

	public static int uploadFile(String filePath, String region1, String region2, OnProgressListener listener) throws Exception {
		File file = new File(filePath);
		// The boundary uses the current time in milliseconds, so it differs between uploads.
		String boundary = "----DBUpload" + System.currentTimeMillis();
		String head = part(boundary, "region1", null) + region1 + "\r\n"
				+ part(boundary, "region2", null) + region2 + "\r\n"
				+ part(boundary, "file", file.getName());
		byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
		byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		long total = file.length();

		URL url = new URL(System.getProperty("upload.url", "http://203.0.113.10:7010/api/saveData.do"));
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Fixed-length mode needs the exact byte count; if the file grows or shrinks after
			// length() is read, HttpURLConnection throws an IOException instead of sending a wrong
			// body.
			con.setFixedLengthStreamingMode(headBytes.length + total + tailBytes.length);

			try (OutputStream out = con.getOutputStream();
					InputStream in = new BufferedInputStream(new FileInputStream(file))) {
				out.write(headBytes);
				byte[] buf = new byte[8192];
				long sent = 0, lastReport = 0;
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					sent += n;
					// Progress is reported after at least progressInterval() bytes since the last
					// report, and always at the end. With an interval of 65536 and 8192-byte
					// reads, that is every eighth read.
					if (listener != null && (sent - lastReport >= listener.progressInterval() || sent == total)) {
						lastReport = sent;
						listener.onProgress(sent, total);
					}
				}
				out.write(tailBytes);
			}

			int code = con.getResponseCode();
			// Codes of 400 and above are read from the error stream, which may be null; in that
			// case no reply is logged.
			InputStream reply = code < 400 ? con.getInputStream() : con.getErrorStream();
			if (reply != null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				reply.transferTo(body);
				reply.close();
				Log.e(TAG, "upload reply " + code + ": " + body.toString("UTF-8"));
			}
			return code;
		} finally {
			con.disconnect();
		}
	}

	/**
	 * A text part ends its headers right away; a file part also gets a filename and an
	 * octet-stream content type.
	 */
	private static String part(String boundary, String name, String fileName) {
		return "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "\r\n\r\n"
						: "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
	}
}
