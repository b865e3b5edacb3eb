package ui;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.ds.ipcam.IpCamDeviceRegistry;
import com.github.sarxos.webcam.ds.ipcam.IpCamDriver;
import com.github.sarxos.webcam.ds.ipcam.IpCamMode;
import javafx.application.Platform;
import util.SerialUtil;
import util.Utils;

/**
 * Starts the program once for all tests, as a user does: the stand-ins of stubs/, a working folder seeded from
 * workdir/ with an activated serial written into its settings and serial-info files (tests begin behind device
 * activation), then ui.AramLite.main. Addresses come from the same settings the README's run uses.
 */
public class AppHarness {
	/** Activated in the working folder's files only; it does not pass SerialUtil.isValidSerial. */
	public static final String SERIAL = "K10A00000000000";
	public static final Path BASE = Path.of(System.getProperty("project.basedir", "../.."));
	public static final Path UPLOADS = Path.of("uploads").toAbsolutePath();
	private static final List<Process> STUBS = new ArrayList<>();
	private static final Map<String, Process> BY_NAME = new HashMap<>();
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		Path work = Path.of(System.getProperty("user.dir"));
		seed(work);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> STUBS.forEach(Process::destroy)));
		stub("device", "java", "stubs/device/FakeDevice.java", "--host", System.getProperty("device.host"));
		stub("vendor", "java", "stubs/vendor/VendorServer.java", "--bind",
				InetAddress.getByName("serial.vendor.example").getHostAddress(), "--version", "1");
		URL upload = new URL(System.getProperty("upload.url"));
		stub("upload", "java", "stubs/upload/UploadServer.java", UPLOADS.toString(), "--bind", upload.getHost(), "--port",
				String.valueOf(upload.getPort()));
		if (new File("/usr/bin/socat").exists()) {
			stub("sensor", "bash", "stubs/sensor/sensor.sh", System.getProperty("sensor.dev", "/dev/ttyUSB7"), "23.5", "41.0");
		}
		Thread.sleep(3000);
		Thread app = new Thread(() -> AramLite.main(new String[0]), "AramLite.main");
		app.setDaemon(true);
		app.start();
		waitFor(() -> SharedData.getInstance().getMainMenuScene() != null && SharedData.getInstance().getMainMenuController() != null, 30);
		waitFor(() -> !Utils.isProgressDialogShowing(), 30);
	}

	/** Copies workdir/ into the working folder and activates SERIAL there. */
	private static void seed(Path work) throws IOException {
		try (Stream<Path> old = Files.walk(work)) {
			old.sorted(java.util.Comparator.reverseOrder()).filter(p -> !p.equals(work)).forEach(p -> p.toFile().delete());
		}
		// DBUtils joins the database path with "\\", which on Linux names a file beside the working folder.
		Files.deleteIfExists(work.resolveSibling(work.getFileName() + "\\database\\ARSkin_S.db"));
		try (Stream<Path> files = Files.walk(BASE.resolve("workdir"))) {
			for (Path from : (Iterable<Path>) files::iterator) {
				Path to = work.resolve(BASE.resolve("workdir").relativize(from).toString());
				if (Files.isDirectory(from)) {
					Files.createDirectories(to);
				} else {
					Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Files.writeString(work.resolve("setting.json"), "{\"setting_last_connected_serial\":\"" + SERIAL
				+ "\",\"setting_auto_update\":false}", StandardCharsets.UTF_8);
		Files.writeString(work.resolve("serial_info.json"), "[{\"serial\":\"" + SERIAL
				+ "\",\"authstatus\":true,\"manualstatus\":false,\"version\":\"\",\"sub_vendor\":\"\",\"zip\":\"\"}]");
		if (SerialUtil.isValidSerial(SERIAL)) {
			throw new IllegalStateException("the test serial must not pass the serial check");
		}
	}

	private static void stub(String name, String... command) throws IOException {
		STUBS.add(new ProcessBuilder(command).directory(BASE.toFile())
				.redirectOutput(new File(name + ".log")).redirectErrorStream(true).start());
		BY_NAME.put(name, STUBS.get(STUBS.size() - 1));
	}

	/** Types a line on a stand-in's stdin (the device stand-in takes keys and "bt L C" there). */
	public static void stubInput(String name, String line) throws IOException {
		BY_NAME.get(name).getOutputStream().write((line + "\n").getBytes());
		BY_NAME.get(name).getOutputStream().flush();
	}

	/** Stops the device stand-in, as a user switching the device off. */
	public static void stopDevice() throws InterruptedException {
		BY_NAME.get("device").destroy();
		BY_NAME.get("device").waitFor();
	}

	/** Starts the device stand-in again, reporting the given serial if any (its log starts anew). */
	public static void startDevice(String... serial) throws IOException {
		List<String> command = new ArrayList<>(List.of("java", "stubs/device/FakeDevice.java", "--host", System.getProperty("device.host")));
		command.addAll(List.of(serial));
		stub("device", command.toArray(new String[0]));
	}

	/** The README's webcam stand-in (standin.WebcamLauncher): webcam-capture's IP-camera driver on the device's snapshots. */
	public static synchronized void standInWebcam() throws Exception {
		if (!IpCamDeviceRegistry.isRegistered("Stand-in webcam")) {
			Webcam.setDriver(new IpCamDriver());
			IpCamDeviceRegistry.register("Stand-in webcam", "http://" + System.getProperty("device.host") + ":8080/?action=snapshot", IpCamMode.PULL);
		}
	}

	/** Runs on the FX thread and returns its result. */
	public static <T> T fx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	public static void fx(Runnable run) throws Exception {
		fx(() -> {
			run.run();
			return null;
		});
	}

	/** Closes every window but the main one, as a user closes what a test left open. */
	public static void closeOtherWindows() throws Exception {
		fx(() -> List.copyOf(javafx.stage.Window.getWindows()).stream()
				.filter(w -> w instanceof javafx.stage.Stage && w != SharedData.getInstance().getStage())
				.forEach(w -> ((javafx.stage.Stage) w).close()));
	}

	/** Waits until the condition holds, read on the FX thread, or fails after the given seconds. */
	public static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (fxReady() ? fx(condition::getAsBoolean) : condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out after " + seconds + " s");
	}

	private static boolean fxReady() {
		return SharedData.getInstance().getStage() != null;
	}

	/** The text of a stand-in's log. */
	public static String stubLog(String name) throws IOException {
		return Files.readString(Path.of(name + ".log"));
	}

	/** The same, or "" while the stand-in has written none. */
	public static String stubLogSoFar(String name) {
		try {
			return stubLog(name);
		} catch (IOException e) {
			return "";
		}
	}
}
