// Stand-in for the database upload server (POST /api/saveData.do) that network.DBUpload sends to
// (the app's -Dupload.url=http://127.0.0.1:7010/api/saveData.do). Stores every file part of the
// multipart/form-data request in DIR and answers 200; with --refuse it answers 403 and stores nothing.
// usage (from the project root): java stubs/upload/UploadServer.java DIR [--refuse] [--bind 127.0.0.1] [--port 7010]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

	static Path dir;
	static boolean refuse;

	public static void main(String[] args) throws IOException {
		List<String> a = List.of(args);
		dir = Files.createDirectories(Paths.get(args[0]));
		refuse = a.contains("--refuse");
		String bind = a.contains("--bind") ? a.get(a.indexOf("--bind") + 1) : "127.0.0.1";
		int port = a.contains("--port") ? Integer.parseInt(a.get(a.indexOf("--port") + 1)) : 7010;
		HttpServer server = HttpServer.create(new InetSocketAddress(bind, port), 0);
		server.createContext("/api/saveData.do", UploadServer::handle);
		server.start();
		System.out.println("upload stand-in on " + bind + ":" + port + (refuse ? ", refusing" : ", storing in " + dir));
	}

	static void handle(HttpExchange ex) throws IOException {
		try (ex) {
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
			int code = 400;
			if (refuse) {
				code = 403;
			} else if (ex.getRequestMethod().equals("POST") && m.find()) {
				code = saveParts(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1)) > 0 ? 200 : 400;
			}
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body.length + " bytes -> " + code);
			byte[] reply = (code == 200 ? "OK" : "Refused").getBytes();
			ex.sendResponseHeaders(code, reply.length);
			ex.getResponseBody().write(reply);
		}
	}

	// writes each part that has a filename to DIR, prints the text fields; returns the number of files
	static int saveParts(byte[] body, byte[] boundary) throws IOException {
		int files = 0;
		int pos = indexOf(body, boundary, 0);
		while (pos >= 0) {
			int start = pos + boundary.length + 2;
			int next = indexOf(body, boundary, start);
			if (next < 0) {
				break;
			}
			String part = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
			int headEnd = part.indexOf("\r\n\r\n");
			String head = part.substring(0, headEnd);
			byte[] data = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (file.find()) {
				Path out = dir.resolve(Paths.get(file.group(1).replace('\\', '/')).getFileName());
				Files.write(out, data);
				System.out.println("  stored " + out + " (" + data.length + " bytes)");
				files++;
			} else if (name.find()) {
				System.out.println("  " + name.group(1) + " = " + new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
		return files;
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
