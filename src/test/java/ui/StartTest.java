/*
 * Checks start-up and the main menu of the running program: the window, the menu nodes, the theme
 * stylesheet, mode switching through the menu boxes' click handlers, the shared Utils dialogs and
 * the video hand-off. Two tests start separate JVMs through java(), with this JVM's classpath and
 * its JavaFX entries as module path. One runs FirstStart in an empty folder and parses the state
 * line that FirstStart prints into out.log. The other starts the program a second time and expects
 * it to exit with status 0. popup() finds nodes in any showing window other than the main stage.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import callback.OnCloseListener;
import callback.OnYesNoClickListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ui.controller.MainMenuLayoutController;
import ui.controller.MainMenuLayoutController.CurrentMode;
import util.SerialUtil;
import util.Utils;

/** Start, main menu, shared dialogs, and the video. */
class StartTest {

	@BeforeAll
	static void start() throws Exception {
		AppHarness.start();
	}

	@Test
	void mainWindowOpensWithMenuHomeAndTheme() throws Exception {
		Scene scene = SharedData.getInstance().getMainMenuScene();
		assertTrue(AppHarness.fx(() -> SharedData.getInstance().getStage().isShowing()));
		assertEquals(Define.getInstance().getDisplayAppName(), AppHarness.fx(() -> SharedData.getInstance().getStage().getTitle()));
		for (String id : new String[] {"#homeBtn", "#diagnosisBtn", "#viewBtn", "#settingBtn", "#videoBtn", "#wifiBtn", "#batteryImage", "#chargeImage"}) {
			assertNotNull(AppHarness.fx(() -> scene.lookup(id)), id);
		}
		// The working folder's serial is active, so the theme must be skin1.css and inactive.css
		// must not be loaded.
		assertFalse(SerialUtil.isInactiveMode());
		String theme = SerialUtil.isInactiveMode() ? "inactive.css" : "skin1.css";
		assertTrue(AppHarness.fx(() -> scene.getStylesheets().stream().anyMatch(s -> s.endsWith(theme))));
		assertFalse(AppHarness.fx(() -> scene.getStylesheets().stream().anyMatch(s -> s.endsWith("inactive.css"))));
		// the automatic product check asks the vendor about the working folder's serial
		AppHarness.waitFor(() -> AppHarness.stubLogSoFar("vendor").contains("/api/serial/" + AppHarness.SERIAL), 20);
	}

	/**
	 * A first start in an empty folder, in a JVM of its own (see FirstStart): no activated serial. Closing its main
	 * window ends that JVM, also while the temperature sensor (a serial port) is polled.
	 */
	@Test
	void firstStartInEmptyFolderIsInactiveAndClosesWaiting() throws Exception {
		// Created under the working folder if missing; made absolute because it becomes the
		// child's working directory.
		Path dir = Files.createDirectories(Path.of("first-start").toAbsolutePath());
		// The folder also serves as the child's temp dir, so its AppLock is apart from this
		// running instance's.
		Process first = java(dir, "127.0.0.254", dir.toString(), FirstStart.class.getName());
		// waitFor gives false on timeout; destroyForcibly then removes a child that is still
		// running before its exit value is read.
		boolean ended = first.waitFor(90, TimeUnit.SECONDS);
		first.destroyForcibly();
		assertTrue(ended, "the first start did not settle, or closing its main window did not end it");
		String out = Files.readString(dir.resolve("out.log"));
		assertEquals(0, first.exitValue(), out);
		String waiting = SharedData.getInstance().getResourceBundle().getString("Waiting");
		// Expects the localized waiting text, a stylesheet list ending with inactive.css, mode
		// HOME and a disabled #crmContainer.
		assertTrue(out.contains("waiting=" + waiting + " themes=") && out.contains("inactive.css] mode=HOME locked=true"), out);
		// Only the output printed before the state line is searched for uncaught exceptions.
		assertFalse(out.substring(0, out.indexOf("waiting=")).contains("Exception in thread"), out);
	}

	/**
	 * Run by firstStartInEmptyFolderIsInactiveAndClosesWaiting: starts the program, waits for the "Waiting" popup to
	 * come and go, then closes the main window as its title bar does.
	 */
	public static class FirstStart {
		public static void main(String[] args) throws Exception {
			// The program starts on a thread of its own, so this thread can keep polling.
			new Thread(() -> AramLite.main(args)).start();
			// A non-null controller means the main menu is loaded.
			AppHarness.waitFor(() -> SharedData.getInstance().getMainMenuController() != null, 60);
			AppHarness.waitFor(() -> waitingLabel() != null, 30);
			// The text is captured while the popup shows, then the test waits for it to close.
			String waiting = AppHarness.fx(() -> waitingLabel().getText());
			AppHarness.waitFor(() -> waitingLabel() == null, 30);
			Scene scene = SharedData.getInstance().getMainMenuScene();
			System.out.println(AppHarness.fx(() -> "waiting=" + waiting + " themes=" + scene.getStylesheets() + " mode="
					+ SharedData.getInstance().getMainMenuController().getCurrentMode() + " locked=" + scene.lookup("#crmContainer").isDisabled()));
			Stage stage = SharedData.getInstance().getStage();
			// A close request on the stage, as the title bar's close button sends it; the outer
			// test waits for the JVM to end after it.
			AppHarness.fx(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		}

		private static Label waitingLabel() {
			return (Label) popup("#progressMessage");
		}
	}

	@Test
	void secondStartOpensNoSecondWindow() throws Exception {
		// Runs in the current folder with this JVM's device host and temp dir, so it meets the
		// running instance's AppLock; it must end within 30 s with status 0.
		Process second = java(Path.of("").toAbsolutePath(), System.getProperty("device.host"), System.getProperty("java.io.tmpdir"), "ui.AramLite");
		assertTrue(second.waitFor(30, TimeUnit.SECONDS), "a second instance kept running");
		assertEquals(0, second.exitValue(), Files.readString(Path.of("out.log")));
	}

	/** Each menu button switches the mode and loads its screen; Diagnosis goes through the consent popup. */
	@Test
	void menuButtonsSwitchModeAndLoadScreens() throws Exception {
		// Collects exceptions left uncaught on the FX thread while screens switch; the handler is
		// removed in the finally block, and the list must end up empty.
		List<Throwable> uncaught = new ArrayList<>();
		AppHarness.fx(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.add(e)));
		try {
			click("#homeBtn", CurrentMode.HOME, "#homeLabel");
			click("#customerManageBtn", CurrentMode.CUSTOMER, "#searchView");
			click("#viewBtn", CurrentMode.VIEW, "#viewContentPane");
			click("#settingBtn", CurrentMode.SETTING, "#generalSettingBtn");

			// The box's click handler is called with a null event.
			AppHarness.fx(() -> menu("#diagnosisBtn").getOnMouseClicked().handle(null));
			AppHarness.waitFor(() -> popup("#oklBtn") != null, 10);
			// OK stays disabled until consent is given; Cancel closes the popup and leaves the
			// previous mode, SETTING.
			assertTrue(AppHarness.fx(() -> popup("#oklBtn").isDisabled()), "OK must wait for consent");
			AppHarness.fx(() -> ((Button) popup("#cancelBtn")).fire());
			AppHarness.waitFor(() -> popup("#oklBtn") == null, 10);
			assertEquals(CurrentMode.SETTING, controller().getCurrentMode());

			AppHarness.fx(() -> menu("#diagnosisBtn").getOnMouseClicked().handle(null));
			AppHarness.waitFor(() -> popup("#agreeOnBtn") != null, 10);
			// Agree and OK in one FX turn, so OK is enabled when it fires.
			AppHarness.fx(() -> {
				((ToggleButton) popup("#agreeOnBtn")).fire();
				((Button) popup("#oklBtn")).fire();
			});
			AppHarness.waitFor(() -> controller().getCurrentMode() == CurrentMode.DIAGNOSIS && popup("#oklBtn") == null, 10);
			assertNotNull(AppHarness.fx(() -> SharedData.getInstance().getMainMenuScene().lookup("#userImage")));

			click("#homeBtn", CurrentMode.HOME, "#homeLabel");
		} finally {
			AppHarness.fx(() -> Thread.currentThread().setUncaughtExceptionHandler(null));
		}
		assertEquals(List.of(), uncaught);
	}

	/** The shared dialogs of Utils show, answer their listener and close. */
	@Test
	void sharedDialogsShowAndClose() throws Exception {
		Utils.showMessageDialog("hello");
		// Shown from the test thread; waits until the dialog shows and its label holds the text.
		AppHarness.waitFor(() -> Utils.isDialogShowing() && "hello".equals(((Label) popup("#message")).getText()), 10);
		Utils.hideMessageDialog();
		AppHarness.waitFor(() -> !Utils.isDialogShowing(), 10);

		AtomicBoolean yes = new AtomicBoolean();
		Utils.showYesNoDialog("sure?", "Yes", "No", new OnYesNoClickListener() {
			public void onYesClicked() {
				yes.set(true);
			}

			public void onNoClicked() {
			}
		});
		AppHarness.waitFor(() -> popup("#button1") != null, 10);
		// button1 carries the yes answer and button2 the "No" text.
		assertEquals("No", AppHarness.fx(() -> ((Button) popup("#button2")).getText()));
		AppHarness.fx(() -> ((Button) popup("#button1")).fire());
		AppHarness.waitFor(() -> !Utils.isDialogShowing(), 10);
		assertTrue(yes.get());

		AtomicBoolean closed = new AtomicBoolean();
		// The cast picks the OnCloseListener form of showOkDialog for the lambda.
		Utils.showOkDialog("done", (OnCloseListener) () -> closed.set(true));
		AppHarness.waitFor(() -> Utils.isDialogShowing(), 10);
		// The OK dialog's only button.
		AppHarness.fx(() -> ((Button) popup(".button")).fire());
		AppHarness.waitFor(() -> !Utils.isDialogShowing(), 10);
		assertTrue(closed.get());

		Utils.showProgressDialog();
		AppHarness.waitFor(() -> Utils.isProgressDialogShowing(), 10);
		Utils.hideProgressDialog();
		AppHarness.waitFor(() -> !Utils.isProgressDialogShowing(), 10);

		// Sleeps 60 s unless interrupted, and an interrupt ends the thread at once.
		Thread work = new Thread(() -> {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
		});
		work.start();
		Utils.showProgressCancelDialog(work, "busy");
		AppHarness.waitFor(() -> Utils.isProgressDialogShowing() && popup(".button") != null, 10);
		AppHarness.fx(() -> ((Button) popup(".button")).fire());
		// join waits up to 5 s, so a cancel that does not interrupt the work fails the assertion.
		work.join(5000);
		assertFalse(work.isAlive(), "cancel must interrupt the work");
		AppHarness.waitFor(() -> !Utils.isProgressDialogShowing(), 10);
	}

	@Test
	void videoButtonHandsTheShippedVideoOn() throws Exception {
		assertTrue(new File(Define.getInstance().getVideoPath()).isFile());
		Node video = SharedData.getInstance().getMainMenuScene().lookup("#videoContainer");
		AppHarness.fx(() -> video.getOnMouseClicked().handle(null));
		// The stub desktop handler's log must name guide.mp4.
		AppHarness.waitFor(() -> AppHarness.stubLogSoFar("desktop-handler").contains("guide.mp4"), 20);
	}

	private static MainMenuLayoutController controller() {
		return SharedData.getInstance().getMainMenuController();
	}

	/** The clickable box of a main-menu button. */
	private static Node menu(String id) {
		// The click handler sits on the parent box of the node with the id.
		return SharedData.getInstance().getMainMenuScene().lookup(id).getParent();
	}

	private static void click(String button, CurrentMode mode, String screenNode) throws Exception {
		// Waits until the mode has changed and a node of the new screen is in the scene.
		AppHarness.fx(() -> menu(button).getOnMouseClicked().handle(null));
		AppHarness.waitFor(() -> controller().getCurrentMode() == mode
				&& SharedData.getInstance().getMainMenuScene().lookup(screenNode) != null, 10);
	}

	/** A node of a showing window other than the main one. */
	static Node popup(String selector) {
		// Excludes the main stage and returns the first match among the other showing windows, or
		// null.
		return Window.getWindows().stream().filter(w -> w.isShowing() && w != SharedData.getInstance().getStage())
				.map(w -> w.getScene().lookup(selector)).filter(Objects::nonNull).findFirst().orElse(null);
	}

	/** Starts a JVM with this one's classpath and settings in dir, logging to dir/out.log; tmp holds its AppLock. */
	private static Process java(Path dir, String deviceHost, String tmp, String main) throws Exception {
		ClassLoader loader = StartTest.class.getClassLoader();
		// Uses the class loader's URLs when it is a URLClassLoader, otherwise java.class.path.
		String cp = loader instanceof URLClassLoader urls ? Arrays.stream(urls.getURLs()).map(URL::getPath).collect(Collectors.joining(File.pathSeparator))
				: System.getProperty("java.class.path");
		// The JavaFX entries of the classpath, those whose path contains "openjfx", become the
		// module path.
		String fx = Arrays.stream(cp.split(File.pathSeparator)).filter(p -> p.contains("openjfx")).collect(Collectors.joining(File.pathSeparator));
		List<String> cmd = new ArrayList<>(List.of("java", "--module-path", fx, "--add-modules", "javafx.controls,javafx.fxml,javafx.swing",
				"-Ddevice.host=" + deviceHost, "-Djava.io.tmpdir=" + tmp, "-cp", cp));
		// These three settings are passed on only when this JVM has them set.
		for (String key : new String[] {"jdk.net.hosts.file", "upload.url", "sensor.dev"}) {
			if (System.getProperty(key) != null) {
				cmd.add("-D" + key + "=" + System.getProperty(key));
			}
		}
		cmd.add(main);
		// The child's working directory is dir, with standard error merged into dir/out.log.
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
	}
}
