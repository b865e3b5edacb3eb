// Stand-in for the vendor's web servers serial.vendor.example and update.vendor.example (port 80)
// called by util.NetworkUtil, util.SerialUtil and util.UpdateUtil. The serial activation always refuses.
// usage (from the project root): java stubs/vendor/VendorServer.java [--bind 127.0.0.3] [--port 80]
//   [--version N] [--size INSTALLER_BYTES] [--product-version N] [--product DIR]
// The app reaches it with -Djdk.net.hosts.file=stubs/vendor/hosts

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VendorServer {

	static Map<String, String> opt = new HashMap<>(Map.of("bind", "127.0.0.3", "port", "80", "version", "1",
			"size", "4194304", "product-version", "1", "product", "stubs/vendor/product"));

	public static void main(String[] args) throws IOException {
		for (int i = 0; i + 1 < args.length; i += 2) {
			opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(opt.get("bind"), Integer.parseInt(opt.get("port"))), 0);
		server.createContext("/", VendorServer::handle);
		// UpdateUtil and SerialUtil open a second connection while the first one is still open
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("vendor stand-in on " + opt.get("bind") + ":" + opt.get("port") + ", app version " + opt.get("version"));
	}

	static void handle(HttpExchange ex) throws IOException {
		String[] seg = ex.getRequestURI().getPath().split("/");
		String api = seg.length > 2 && seg[1].equals("api") ? seg[2] : "";
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + " " + ex.getRequestURI().getPath());
		try (ex) {
			if (ex.getRequestURI().getPath().equals("/")) {
				send(ex, 200, "text/plain", "OK".getBytes());
			} else if (api.equals("serial") && seg.length == 4) {
				// licence check: always refused
				json(ex, "{\"Result\":{\"isSuccess\":\"00\"}}");
			} else if (api.equals("downurl") && seg.length == 4) {
				json(ex, "{\"Result\":{\"isSuccess\":\"01\",\"downloadUrl\":\"/api/product/" + seg[3] + "/" + opt.get("product-version") + "\"}}");
			} else if (api.equals("product") && seg.length == 5) {
				send(ex, 200, "application/zip", productZip());
			} else if (api.equals("version") && seg.length == 4) {
				json(ex, "{\"Result\":{\"version\":\"" + opt.get("version") + "\"}}");
			} else if (api.equals("download") && seg.length == 4) {
				sendInstaller(ex, Long.parseLong(opt.get("size")));
			} else {
				send(ex, 404, "text/plain", "Not Found".getBytes());
			}
		}
	}

	static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	// the product package: every file under the product folder, zipped at request time
	static byte[] productZip() throws IOException {
		Path dir = Paths.get(opt.get("product"));
		List<Path> files;
		try (var walk = Files.walk(dir)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			for (Path f : files) {
				zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(f));
				zip.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	// the installer: SIZE bytes with a Content-Length, sent in paced chunks so a progress bar moves
	static void sendInstaller(HttpExchange ex, long size) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, size);
		OutputStream out = ex.getResponseBody();
		byte[] chunk = new byte[32768];
		for (long sent = 0; sent < size; sent += chunk.length) {
			out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
