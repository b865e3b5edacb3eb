/*
 * Tests for the settings pages that drive the running app through the main menu and then check the
 * stored settings, files, dialogs and helper server logs. page opens Settings and selects a menu
 * toggle. dialogs, message and press read and answer the other open windows. choose drives a
 * native file chooser with an AWT Robot, while the FX thread is blocked inside the dialog. stub
 * starts a helper server as a separate java process. Settings a test changes are restored in
 * finally blocks so later tests see the values they expect.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;
import static ui.AppHarness.fx;
import static ui.AppHarness.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import database.CustomerInfo;
import database.DBUtils;
import database.GroupInfo;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import java.awt.event.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ui.controller.GeneralSettingLayoutController;
import util.SerialInfo;
import util.SerialUtil;
import util.Utils;

/** Home background, general, diagnosis, activation, product, upload, about and update settings. */
class SettingsTest {
	private static final String SERIAL = AppHarness.SERIAL;

	@BeforeAll
	static void start() throws Exception {
		AppHarness.start();
	}

	@AfterEach
	void closeDialogs() throws Exception {
		AppHarness.closeOtherWindows();
	}

	static Scene scene() {
		return SharedData.getInstance().getMainMenuScene();
	}

	/**
	 * Unchecked: a wrong node type fails as a ClassCastException where the result is assigned, and
	 * a missing id gives null.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Node> T node(String id) {
		return (T) scene().lookup(id);
	}

	/**
	 * Fires the event directly, not through fx, so callers must already be on the FX thread.
	 */
	static void click(Node n) {
		Event.fireEvent(n, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
				true, false, false, true, false, true, null));
	}

	/** Opens Settings from the main menu, then the page of the given menu button. */
	static void page(String btnId) throws Exception {
		// The click goes to the container of the settings button rather than to the button itself.
		fx(() -> click(node("#settingBtn").getParent()));
		waitFor(() -> node("#generalSettingBtn") != null, 10);
		fx(() -> {
			ToggleButton btn = node(btnId);
			if (btn.isSelected()) {
				btn.setSelected(false); // the menu reselects it and loads the page again
			} else {
				btn.setSelected(true);
			}
		});
	}

	/**
	 * Every showing Stage except the main window: dialogs, message boxes and sub windows.
	 */
	static List<Stage> dialogs() {
		return Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing() && w != SharedData.getInstance().getStage())
				.map(w -> (Stage) w).collect(Collectors.toList());
	}

	/**
	 * The text of the first #message label found among the dialogs, or null when there is none.
	 */
	static String message() {
		return dialogs().stream().map(s -> (Label) s.getScene().lookup("#message")).filter(l -> l != null).map(Label::getText)
				.findFirst().orElse(null);
	}

	/**
	 * Compares against the resource bundle text, so the check holds in any UI language.
	 */
	static void waitMessage(String key) throws Exception {
		String text = SharedData.getInstance().getResourceBundle().getString(key);
		waitFor(() -> text.equals(message()), 20);
	}

	/** Presses a button of the open dialogs (button1 = OK / yes). */
	static void press(String id) throws Exception {
		// Waits for a dialog that has the button, then fires it on the FX thread.
		waitFor(() -> dialogs().stream().anyMatch(s -> s.getScene().lookup(id) != null), 10);
		fx(() -> dialogs().stream().map(s -> (Button) s.getScene().lookup(id)).filter(b -> b != null).findFirst().get().fire());
	}

	/**
	 * Runs the action that opens a file chooser and pastes the file's path into its name field, as a user does (the
	 * native dialog holds the FX thread, so the keys come from an AWT robot, again until the dialog has closed). A null
	 * file takes the name the dialog proposes.
	 */
	static void choose(Runnable opener, Path file, boolean save) throws Exception {
		choose(opener, file, save, null);
	}

	/**
	 * The same, first handing the X focus to the dialog of that title, as a user's click would: without a window manager
	 * it stays on the window that took it, such as a modal window that opened the dialog.
	 */
	static void choose(Runnable opener, Path file, boolean save, String title) throws Exception {
		// The path is put on the system clipboard so it can be pasted into the name field with
		// Ctrl+V.
		if (file != null) {
			java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
					.setContents(new java.awt.datatransfer.StringSelection(file.toAbsolutePath().toString()), null);
		}
		// with no window manager the keys go to the window under the pointer: the dialog, centred on the main window
		int[] centre = fx(() -> {
			Stage main = SharedData.getInstance().getStage();
			return new int[] {(int) (main.getX() + main.getWidth() / 2), (int) (main.getY() + main.getHeight() / 2)};
		});
		// runLater instead of fx, since the opener does not return until the dialog closes.
		Platform.runLater(opener);
		// Waits up to 20 rounds for the FX thread to become blocked, which means the dialog is
		// open.
		for (int i = 0; i < 20 && !fxBlocked(); i++) {
			Thread.sleep(500);
		}
		if (title != null) {
			// search --sync waits for a window whose name is exactly the title, then focuses it;
			// the wait is limited to 10 seconds.
			new ProcessBuilder("xdotool", "search", "--sync", "--name", "^" + title + "$", "windowfocus").inheritIO().start()
					.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
		}
		java.awt.Robot robot = new java.awt.Robot();
		robot.setAutoDelay(50);
		robot.mouseMove(centre[0], centre[1]);
		// Up to 5 tries while the dialog stays open, since keys sent before the dialog is ready
		// are lost. With no file, Enter alone accepts the proposed name.
		for (int i = 0; i < 5 && fxBlocked(); i++) {
			Thread.sleep(1500);
			if (file != null) {
				if (!save) {
					keys(robot, KeyEvent.VK_SLASH); // opens the name field
				}
				keys(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_A);
				keys(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_V);
				Thread.sleep(700);
			}
			keys(robot, KeyEvent.VK_ENTER);
			Thread.sleep(500);
		}
	}

	/**
	 * Posts a task to the FX thread. If the task has not run within 500 ms, the thread counts as
	 * blocked, and a timeout also returns true.
	 */
	static boolean fxBlocked() throws Exception {
		java.util.concurrent.CompletableFuture<Boolean> done = new java.util.concurrent.CompletableFuture<>();
		Platform.runLater(() -> done.complete(true));
		try {
			return !done.get(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		} catch (java.util.concurrent.TimeoutException e) {
			return true;
		}
	}

	/**
	 * Presses in order and releases in reverse, so modifiers stay held. Ctrl+A is press Ctrl,
	 * press A, release A, release Ctrl.
	 */
	static void keys(java.awt.Robot robot, int... codes) {
		for (int c : codes) {
			robot.keyPress(c);
		}
		for (int i = codes.length - 1; i >= 0; i--) {
			robot.keyRelease(codes[i]);
		}
	}

	/**
	 * Copies a product image to a file of this name in the working directory, replacing an older
	 * copy.
	 */
	static Path picture(String name) throws Exception {
		Path p = Path.of(name).toAbsolutePath();
		Files.copy(AppHarness.BASE.resolve("workdir/Product/recommend_skin.png"), p, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return p;
	}

	@Test
	void settingsMenuOpensEachPage() throws Exception {
		// Each pair is a menu button and a node that only its page holds.
		String[][] pages = {{"#generalSettingBtn", "#languageComboBtn"}, {"#diagnosisSettingBtn", "#asianToggleBtn"},
				{"#deviceActivationSettingBtn", "#deviceListContainer"}, {"#uploadSettingBtn", "#regionComboBtn"},
				{"#aboutSettingBtn", "#versionLabel"}};
		for (String[] p : pages) {
			page(p[0]);
			waitFor(() -> node(p[1]) != null, 10);
		}
	}

	@Test
	void homeBackgroundPictureIsChosenAndShown() throws Exception {
		Path bg = picture("home_bg.png");
		page("#generalSettingBtn");
		waitFor(() -> node("#homeImageTilePane") != null, 10);
		// The second child of the first tile.
		Node thumb = fx(() -> ((Pane) ((Pane) node("#homeImageTilePane")).getChildrenUnmodifiable().get(0)).getChildren().get(1));
		try {
			choose(() -> click(thumb), bg, false);
			// The setting stores the absolute path string, and the home label's style must contain
			// it. The finally block clears it.
			waitFor(() -> bg.toString().equals(Utils.getSettingStringData("setting_skin_home_bg_image")), 10);
			fx(() -> click(node("#homeBtn").getParent()));
			waitFor(() -> node("#homeLabel") != null && node("#homeLabel").getStyle().contains(bg.toString()), 10);
		} finally {
			Utils.setSettingData("setting_skin_home_bg_image", "");
		}
	}

	@Test
	void languageAndScreenSizeAreStored() throws Exception {
		page("#generalSettingBtn");
		waitFor(() -> node("#screenSizeComboBtn") != null, 10);
		try {
			// The combo stores the screen size as soon as it is selected.
			fx(() -> ((ComboBox<?>) node("#screenSizeComboBtn")).getSelectionModel().select(GeneralSettingLayoutController.SCREEN_SIZE_FULL));
			assertEquals(GeneralSettingLayoutController.SCREEN_SIZE_FULL, Utils.getSettingIntData("setting_screen_size", -1));
			// Clearing the stored language first ensures the value read later comes from the
			// combo.
			Utils.setSettingData("setting_language", "");
			fx(() -> ((ComboBox<?>) node("#languageComboBtn")).getSelectionModel().clearAndSelect(0));
			fx(() -> ((ComboBox<?>) node("#languageComboBtn")).getSelectionModel().clearSelection());
			// Cancel only skips the restart; the assert shows the chosen language is still stored.
			press("#button2"); // Cancel: no restart
			assertEquals("zh_HK", Utils.getSettingStringData("setting_language"));
		} finally {
			Utils.setSettingData("setting_screen_size", GeneralSettingLayoutController.SCREEN_SIZE_1024_768);
		}
	}

	@Test
	void databaseExportWritesAFileAndImportBringsCustomersAndDiagnosesBack() throws Exception {
		DBUtils db = new DBUtils();
		db.addGroupInfo(new GroupInfo(0, "settings-export"));
		String name = "Export Tester";
		// A customer in a new group, with one diagnosis, so the import must bring back both the
		// customer and the diagnosis.
		db.addCustomerInfo(new CustomerInfo("", "Export", "Tester", name, 30, 0, "", "", 0, 0, db.getLastestGroupId(), "", 0),
				System.currentTimeMillis());
		int userId = db.getLastestUserId();
		db.addSkinDiagnosisValue(new database.SkinDiagnosisInfo(0, userId, System.currentTimeMillis(), 40, 50.0, 30, 30, 60, 60, 60, 60, 60,
				"", "", "", "", "", "", "", "", "", "", "", "", "", ""), true);
		Path out = Path.of(Define.getInstance().getDocumentDirPath(), "skin_tester.db");
		Files.deleteIfExists(out);
		page("#generalSettingBtn");
		waitFor(() -> node("#homeImageTilePane") != null, 10);
		choose(() -> button("ExportDatabase").fire(), out, true);
		waitMessage("ExportCompleteMessage");
		assertTrue(Files.size(out) > 0);
		// Empties the database so that only the import can bring the customer back.
		db.deleteAllData();
		assertTrue(db.getCustomerList("name ASC", null, 1, -1, -1).isEmpty());
		// Closes the export message, since message() reads the first label found and would
		// otherwise still see it.
		AppHarness.closeOtherWindows();
		choose(() -> button("ImportDatabase").fire(), out, false);
		waitMessage("ImportCompleteMessage");
		CustomerInfo back = db.getCustomerList("name ASC", null, 1, -1, -1).stream().filter(c -> name.equals(c.getName())).findFirst()
				.orElseThrow();
		assertEquals(1, db.getSkinDiagnosisList("diagnosis_date DESC", back.getId()).size());
		db.deleteAllData();
	}

	/**
	 * Finds a button by its localized text.
	 */
	static Button button(String key) {
		String text = SharedData.getInstance().getResourceBundle().getString(key);
		return (Button) scene().getRoot().lookupAll(".button").stream().filter(b -> b instanceof Button && text.equals(((Button) b).getText()))
				.findFirst().get();
	}

	@Test
	void diagnosisSettingsAreStoredAndChangeTheDiagnosisScreen() throws Exception {
		page("#diagnosisSettingBtn");
		waitFor(() -> node("#europeanToggleBtn") != null, 10);
		// Keeps the stored diagnosis modes so the finally block can restore them.
		String modes = Utils.getSettingStringData("setting_skin_diagmode");
		try {
			fx(() -> click(node("#europeanToggleBtn")));
			fx(() -> click(node("#onToggleBtn")));
			fx(() -> click(node("#algoAnalysisOnBtn")));
			// Each click stores its setting at once; the European toggle stores skin type 1.
			assertEquals(1, Utils.getSettingIntData("setting_skin_type", 0));
			assertTrue(Utils.getSettingBooleanData("setting_auto_analyzing", false));
			assertTrue(Utils.getSettingBooleanData("setting_algo_analysis", false));
			// the Pore checkbox: third entry of the skin grid
			fx(() -> click(((Parent) ((Pane) node("#skinSelectMenuContainer")).getChildren().get(0)).getChildrenUnmodifiable().get(2)));
			assertFalse(Utils.getSettingStringData("setting_skin_diagmode").contains("Pore"));
			// Starting a diagnosis first shows an agreement dialog; the test ticks agree and
			// presses OK.
			fx(() -> click(node("#diagnosisBtnContainer")));
			waitFor(() -> dialogs().stream().anyMatch(s -> s.getScene().lookup("#agreeOnBtn") != null), 10);
			fx(() -> dialogs().forEach(s -> {
				if (s.getScene().lookup("#agreeOnBtn") != null) {
					click(s.getScene().lookup("#agreeOnBtn"));
					((Button) s.getScene().lookup("#oklBtn")).fire();
				}
			}));
			waitFor(() -> node("#menuContainer3") != null, 10);
			assertNull(fx(() -> node("#menuContainer4")), "the Pore mode is still offered");
		} finally {
			Utils.setSettingData("setting_skin_type", 0);
			Utils.setSettingData("setting_auto_analyzing", false);
			Utils.setSettingData("setting_algo_analysis", false);
			Utils.setSettingData("setting_skin_diagmode", modes);
		}
	}

	@Test
	void aboutShowsVersionAndChecksForUpdates() throws Exception {
		page("#aboutSettingBtn");
		waitFor(() -> node("#versionLabel") != null, 10);
		// The version label must equal Define's version string.
		assertEquals(Define.getInstance().getVersionString(), fx(() -> ((Label) node("#versionLabel")).getText()));
		fx(() -> ((Button) node("#updateBtn")).fire());
		String latest = SharedData.getInstance().getResourceBundle().getString("LastVersionInstalled");
		// The regular update server has no newer version.
		waitFor(() -> latest.equals(((Label) node("#versionDesc")).getText()), 20);
	}

	static final String OTHER = "K10A00000000002";

	/** The device row showing the serial, on the open activation page. */
	static Node row(String serial) {
		return ((Pane) node("#deviceListContainer")).getChildren().stream()
				.filter(r -> ((Label) r.lookup("#primaryLabel")).getText().contains(serial)).findFirst().orElse(null);
	}

	static void activationPage(String serial) throws Exception {
		page("#deviceActivationSettingBtn");
		waitFor(() -> node("#deviceListContainer") != null && row(serial) != null, 10);
	}

	@Test
	void deviceListShowsProductAndModelNamesAndDeletesASerialAfterConfirmation() throws Exception {
		// Adds a serial that is neither activated nor authorized, next to SERIAL.
		SerialUtil.appendSerialInfo(new SerialInfo(OTHER, false, false, "", "", ""));
		activationPage(OTHER);
		// The label joins the product and model names with the serial in parentheses.
		assertEquals("Skin Tester-Skin (" + SERIAL + ")", fx(() -> ((Label) row(SERIAL).lookup("#primaryLabel")).getText()));
		fx(() -> ((ToggleButton) row(OTHER).lookup("#checkBox")).fire());
		fx(() -> ((Button) node("#deleteBtn")).fire());
		// button1 confirms the deletion. Only the checked serial goes; SERIAL stays stored.
		press("#button1");
		waitFor(() -> row(OTHER) == null, 10);
		assertNull(SerialUtil.getSerialInfos(OTHER));
		assertNotNull(SerialUtil.getSerialInfos(SERIAL));
	}

	/** A serial that fails SerialUtil's local check is refused before the vendor is asked (no serial we may hold passes it). */
	@Test
	void malformedSerialIsRefusedWithItsMessageAndStaysInactive() throws Exception {
		SerialUtil.appendSerialInfo(new SerialInfo(OTHER, false, false, "", "", ""));
		try {
			activationPage(OTHER);
			// After the refusal, no progress popup may stay open, the vendor log must have no
			// request for the serial, and the serial stays unauthorized.
			fx(() -> ((Button) row(OTHER).lookup("#authBtn")).fire());
			waitMessage("InvalidSerialCode");
			assertFalse(fx(() -> Utils.isProgressDialogShowing()), "no progress popup left after the refusal");
			assertFalse(AppHarness.stubLog("vendor").contains("/api/serial/" + OTHER));
			assertFalse(SerialUtil.getSerialInfos(OTHER).getIsAuth());
		} finally {
			SerialUtil.deleteSerialKey(new java.util.ArrayList<>(List.of(OTHER)));
		}
	}

	@Test
	void productPackageOfAnActivatedSerialIsDownloadedUnzippedAndItsVersionStored() throws Exception {
		// Products are unpacked into a directory named after the serial.
		Path dir = Path.of(Define.getInstance().getProductDirPath(), SERIAL);
		activationPage(SERIAL);
		try {
			// an activated row hides the button; its action is the download
			fx(() -> ((Button) row(SERIAL).lookup("#authBtn")).fire());
			press("#button1");
			// The stored product version is "1" once the download finished, and both the zip and a
			// file from inside it exist.
			waitFor(() -> "1".equals(SerialUtil.getSerialInfos(SERIAL).getProductVersion()), 20);
			assertTrue(Files.exists(dir.resolve("skin_good_Pore.jpg")));
			assertTrue(Files.exists(dir.resolve("Product.zip")));
		} finally {
			// Clears the version and zip name so a later run downloads again.
			SerialUtil.setDownloadVersion(SERIAL, "");
			SerialUtil.setZipName(SERIAL, "");
		}
	}

	static Process stub(String... args) throws Exception {
		// Runs the java launcher with the given arguments, in the harness base directory. Output
		// goes to extra-stub.log, which each start overwrites.
		List<String> cmd = new java.util.ArrayList<>(List.of("java"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(AppHarness.BASE.toFile()).redirectErrorStream(true)
				.redirectOutput(new java.io.File("extra-stub.log")).start();
		waitFor(() -> {
			try {
				// The server counts as ready once its log contains " on ". A log that cannot be
				// read yet counts as not ready.
				return Files.readString(Path.of("extra-stub.log")).contains(" on ");
			} catch (Exception e) {
				return false;
			}
		}, 30);
		return p;
	}

	void upload(String messageKey) throws Exception {
		DBUtils db = new DBUtils();
		// A customer so the database has something to upload.
		db.addCustomerInfo(new CustomerInfo("", "Up", "Load", "Up Load", 30, 0, "", "", 0, 0, 0, "", 0), System.currentTimeMillis());
		page("#uploadSettingBtn");
		waitFor(() -> node("#regionComboBtn") != null, 10);
		// Selects the second region, uploads, and confirms with button1.
		fx(() -> ((ComboBox<?>) node("#regionComboBtn")).getSelectionModel().select(1));
		fx(() -> ((Button) node("#uploadBtn")).fire());
		press("#button1");
		waitMessage(messageKey);
	}

	@Test
	void databaseIsUploadedWithProgressAndARefusalShowsItsMessage() throws Exception {
		String url = System.getProperty("upload.url");
		java.net.URL u = new java.net.URL(url);
		Process refusing = stub("stubs/upload/UploadServer.java", Path.of("refused").toAbsolutePath().toString(), "--refuse", "--bind", u.getHost(), "--port", "7011");
		try {
			// Points upload.url at the refusing server by changing its port; the finally block
			// restores it and stops that server.
			System.setProperty("upload.url", url.replace(":7010", ":7011"));
			upload("UploadFailed");
		} finally {
			System.setProperty("upload.url", url);
			refusing.destroy();
		}
		AppHarness.closeOtherWindows();
		// A successful upload adds exactly one file to the uploads directory.
		long before = Files.list(AppHarness.UPLOADS).count();
		upload("UploadSuccess");
		assertEquals(before + 1, Files.list(AppHarness.UPLOADS).count());
	}

	@Test
	void newerVersionOffersTheInstallerDownloadWithACancellableProgressBar() throws Exception {
		String host = java.net.InetAddress.getByName("update.vendor.example").getHostAddress();
		// a vendor with a newer version, reached as the HTTP proxy of the code's connections
		Process newer = stub("stubs/vendor/VendorServer.java", "--bind", host, "--port", "8099", "--version", "999", "--size", "40000000");
		// These proxy properties route the code's HTTP connections through the server with the
		// newer version; the finally block clears them.
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", "8099");
		try {
			page("#aboutSettingBtn");
			waitFor(() -> node("#updateBtn") != null, 10);
			fx(() -> ((Button) node("#updateBtn")).fire());
			String exist = SharedData.getInstance().getResourceBundle().getString("ExistUpdate");
			waitFor(() -> exist.equals(((Label) node("#versionDesc")).getText()), 20);
			fx(() -> ((Button) node("#updateBtn")).fire());
			// Waits until a dialog's progress bar has moved, cancels it, then expects the dialogs
			// gone and the installer file deleted.
			waitFor(() -> dialogs().stream().map(s -> (javafx.scene.control.ProgressBar) s.getScene().lookup(".progress-bar"))
					.anyMatch(b -> b != null && b.getProgress() > 0), 20);
			press("#cancelBtn");
			waitFor(() -> dialogs().isEmpty(), 10);
			waitFor(() -> !Files.exists(Path.of(Define.getInstance().getInstallFilePath())), 10);
			// automatic update: the About switch stores the setting the start reads; the start's check offers the download
			boolean auto = Utils.getSettingBooleanData("setting_auto_update", true);
			fx(() -> click(node("#autoUpdateBtn")));
			assertEquals(!auto, Utils.getSettingBooleanData("setting_auto_update", true));
			Utils.setSettingData("setting_auto_update", auto);
			// The main scene's key handler is an inner-class object, and its enclosing instance
			// (this$0) is the object that has runAutoUpdate. That method is called on the FX
			// thread and must show the update progress message.
			Object app = field(scene().getOnKeyPressed(), "this$0");
			java.lang.reflect.Method run = app.getClass().getDeclaredMethod("runAutoUpdate");
			run.setAccessible(true);
			fx(() -> run.invoke(app));
			waitMessage("ProgressUpdate");
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			newer.destroy();
		}
	}

	static Object field(Object o, String name) throws Exception {
		// Only fields declared by the object's own class, not by its superclasses.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	void productPictureSetFromAFileShows() throws Exception {
		Path pic = picture("product.png");
		page("#generalSettingBtn");
		waitFor(() -> node("#generalSettingBtn") != null, 10);
		// Selects the product page through the toggle group shared with the general settings
		// button.
		fx(() -> ((ToggleButton) node("#generalSettingBtn")).getToggleGroup().getToggles().stream()
				.filter(t -> "productSettingBtn".equals(((Node) t).getId())).findFirst().get().setSelected(true));
		waitFor(() -> node("#hydrationTilePane") != null && !((Pane) node("#hydrationTilePane")).getChildren().isEmpty(), 10);
		Node thumb = fx(() -> ((Pane) ((Pane) node("#hydrationTilePane")).getChildren().get(0)).getChildren().get(1));
		// what the thumbnail runs after its file chooser returns the file
		Object controller = field(field(thumb.getOnMouseClicked(), "handler"), "controller");
		assertTrue((Boolean) field(controller, "isEnableEdit"));
		Class<?> copy = Class.forName("ui.controller.ProductThumbnailController$FileCopyTask");
		// An inner class's constructor takes its outer instance first, then the path. The task
		// runs on the test thread, which skips the file chooser.
		java.lang.reflect.Constructor<?> c = copy.getDeclaredConstructor(controller.getClass(), String.class);
		c.setAccessible(true);
		javafx.concurrent.Task<?> task = (javafx.concurrent.Task<?>) c.newInstance(controller, pic.toString());
		task.run();
		assertTrue((Boolean) task.get());
		// Reloads the thumbnail on the FX thread. The wait ends when the view holds an image wider
		// than 62.
		fx(() -> ((ui.controller.ProductThumbnailController) controller).loadImage());
		javafx.scene.image.ImageView view = (javafx.scene.image.ImageView) thumb.lookup("#imgView");
		waitFor(() -> view.getImage() != null && view.getImage().getWidth() > 62, 10);
	}
}
