/*
 * End-to-end checks of the running app's device handling: connection and battery display, a lost
 * device and one that is refused, hardware and function keys, the WiFi access point and power-off
 * timer settings, and the temperature reading on the main menu. AppHarness starts the app once for
 * the class, runs UI work on the FX thread through fx, and polls conditions through waitFor with a
 * timeout in seconds. The device side is scripted with stubInput, and what the app sent is read
 * back from the device's log. Tests that change the device or its settings restore them in finally
 * blocks, so later tests still find a connected device.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static ui.AppHarness.fx;
import static ui.AppHarness.waitFor;

import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import com.talvatia.lite.base.CONNECTION_STATE;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import util.Utils;

/** Device connection, hardware keys, the device's WiFi AP and power-off timer, and the temperature sensor. */
class DeviceTest {

	@BeforeAll
	static void start() throws Exception {
		// Runs once for the class, so every test shares one app and one device link; each test
		// therefore first waits until the link is up.
		AppHarness.start();
	}

	@AfterEach
	void closePopups() throws Exception {
		// Leaves only the main window open, so a popup left over from one test cannot satisfy a
		// popup() or shown() check in the next.
		AppHarness.closeOtherWindows();
	}

	private static Scene scene() {
		// Screens replace their nodes when they change, so callers look nodes up again through
		// this scene instead of keeping them.
		return SharedData.getInstance().getMainMenuScene();
	}

	private static boolean connected() {
		// Only the WiFi state counts as connected; any other state, including a connection still
		// being tried, reads as not connected.
		return CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI;
	}

	/** Clicks a main menu entry (the VBox around the label of that id). */
	private static void menu(String id) throws Exception {
		// Calls the click handler of the label's parent directly with a null event, so this works
		// only while that handler ignores its argument.
		fx(() -> scene().lookup(id).getParent().getOnMouseClicked().handle(null));
	}

	/** A node of a popup window (not the main window). */
	private static Node popup(String id) {
		// Skips the main stage and returns the first matching node from the other showing windows,
		// or null when none has the id.
		return Window.getWindows().stream().filter(w -> w.isShowing() && w != SharedData.getInstance().getStage())
				.map(w -> w.getScene().lookup(id)).filter(n -> n != null).findFirst().orElse(null);
	}

	/** Whether a window shows the bundle text of the key. */
	private static boolean shown(String key) {
		// The text comes from the app's own resource bundle, so the check follows the active
		// language. A match on part of a label's text is enough, and String.valueOf turns a null
		// text into "null" instead of throwing.
		String text = SharedData.getInstance().getResourceBundle().getString(key);
		return Window.getWindows().stream().filter(Window::isShowing).anyMatch(w -> w.getScene().getRoot().lookupAll(".label").stream()
				.anyMatch(n -> n instanceof Labeled && String.valueOf(((Labeled) n).getText()).contains(text)));
	}

	private static boolean battery(String styleClass, boolean charging) {
		// Both must hold at the same time: the battery image has the style class, and the charge
		// icon's visibility equals the charging flag.
		return scene().lookup("#batteryImage").getStyleClass().contains(styleClass) && scene().lookup("#chargeImage").isVisible() == charging;
	}

	private static String deviceLog() {
		return AppHarness.stubLogSoFar("device");
	}

	/** Confirms the AP change, sees it sent, and waits while the app drops the link and the device takes it up again. */
	private void confirmAndReconnect(String sent) throws Exception {
		// The sent command is looked for before the disconnect message, so a link that drops
		// without the command having been sent fails at the log wait.
		waitFor(() -> popup("#button1") != null, 5);
		fx(() -> ((Button) popup("#button1")).fire());
		waitFor(() -> deviceLog().contains(sent), 10);
		waitFor(() -> shown("DisconnectDevice"), 10);
		closePopups();
		waitFor(DeviceTest::connected, 20);
	}

	private static boolean theme(String css) {
		return scene().getStylesheets().stream().anyMatch(s -> s.endsWith(css));
	}

	@Test
	void connectsWithWifiButtonBatteryAndWhiteCalibration() throws Exception {
		// The long first wait covers a test that runs right after the app has started.
		waitFor(DeviceTest::connected, 30);
		waitFor(() -> !scene().lookup("#wifiBtn").isDisabled(), 5);
		File whitecal = new File(Define.WHITECAL_DOWNLOAD_FILE);
		// length() is 0 for a file that does not exist, so this waits until the download has
		// written some bytes.
		waitFor(() -> whitecal.length() > 0, 10);
		BufferedImage image = ImageIO.read(whitecal);
		assertEquals(640, image.getWidth());
		// Each scripted reading is checked by the style class and charge icon it should produce.
		AppHarness.stubInput("device", "bt 2 0");
		waitFor(() -> battery("battery-level-1", true), 10);
		AppHarness.stubInput("device", "bt 4 1");
		waitFor(() -> battery("battery-level-3", false), 10);
	}

	@Test
	void lostDeviceAndFailingSerial() throws Exception {
		waitFor(DeviceTest::connected, 30);
		// The finally block brings back the normal device even if an assertion fails, so later
		// tests still find it connected.
		try {
			AppHarness.stopDevice();
			waitFor(() -> shown("DisconnectDevice") && battery("battery-disconnect", false) && scene().lookup("#wifiBtn").isDisabled(), 20);
			Utils.hideMessageDialog();
			// Started with AppHarness.SERIAL, the device is expected to be refused:
			// InvalidSerialCode, the inactive theme and the unsuitable-device flag.
			AppHarness.startDevice(AppHarness.SERIAL);
			waitFor(() -> shown("InvalidSerialCode"), 30);
			waitFor(() -> theme("inactive.css"), 5);
			assertTrue(SharedData.getInstance().isConnectInsuitableDevice());
		} finally {
			AppHarness.stopDevice();
			waitFor(() -> !connected(), 20);
			// The flag set by the refused device is cleared before the default device starts. The
			// wait then also requires skin1.css, so the theme has switched back as well as the
			// link.
			SharedData.getInstance().setConnectInsuitableDevice(false);
			AppHarness.startDevice();
			waitFor(() -> connected() && theme("skin1.css"), 30);
		}
	}

	@Test
	void deviceKeysAndFunctionKeysReachTheCurrentScreen() throws Exception {
		waitFor(DeviceTest::connected, 30);
		menu("#homeBtn");
		Stage stage = SharedData.getInstance().getStage();
		// the device's keys come back as key strokes on the focused window
		new Robot().mouseMove((int) (stage.getX() + stage.getWidth() / 2), (int) (stage.getY() + stage.getHeight() / 2));
		Utils.showMessageDialog("camera key closes me");
		waitFor(Utils::isDialogShowing, 5);
		AppHarness.stubInput("device", "camera");
		waitFor(() -> !Utils.isDialogShowing(), 10);
		// MODE on the home screen asks for consent before a diagnosis
		AppHarness.stubInput("device", "mode");
		waitFor(() -> popup("#agreeOnBtn") != null, 10);
		closePopups();
		// A released F7 key fired on the main scene is expected to open the same consent popup as
		// the device's MODE key.
		fx(() -> Event.fireEvent(scene(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.F7, false, false, false, false)));
		waitFor(() -> popup("#agreeOnBtn") != null, 10);
	}

	private static void openGeneralSettings() throws Exception {
		menu("#settingBtn");
		fx(() -> ((ToggleButton) scene().lookup("#generalSettingBtn")).fire());
		waitFor(() -> scene().lookup("#apListContainer") != null, 10);
	}

	@Test
	void wifiAccessPointChosenFromScanOrEnteredByHand() throws Exception {
		waitFor(DeviceTest::connected, 30);
		openGeneralSettings();
		Pane aps = (Pane) scene().lookup("#apListContainer");
		fx(() -> ((Button) scene().lookup("#scanBtn")).fire());
		// The scripted scan is expected to give exactly four entries.
		waitFor(() -> aps.getChildren().size() == 4, 15);
		// Picks the entry whose #ssidLabel reads HomeNet; get() throws if no entry has it.
		Node homeNet = fx(() -> aps.getChildren().stream().filter(n -> n.lookup("#ssidLabel") instanceof Labeled
				&& "HomeNet".equals(((Labeled) n.lookup("#ssidLabel")).getText())).findFirst().get());
		fx(() -> homeNet.getOnMouseClicked().handle(null));
		waitFor(() -> popup("#passwordField") != null, 5);
		fx(() -> {
			((TextField) popup("#passwordField")).setText("secret-1");
			((Button) popup("#okBtn")).fire();
		});
		confirmAndReconnect(",SET_APINFO:HomeNet,psk,secret-1");
		fx(() -> ((Button) scene().lookup("#addBtn")).fire());
		waitFor(() -> popup("#ssidField") != null, 5);
		fx(() -> {
			((TextField) popup("#ssidField")).setText("LabAP");
			((ComboBox<?>) popup("#securityComboBtn")).getSelectionModel().select(3);
			((TextField) popup("#passwordField")).setText("secret-2");
			((Button) popup("#okBtn")).fire();
		});
		confirmAndReconnect(",SET_APINFO:LabAP,psk2,secret-2");
	}

	@Test
	void powerOffTimerIsSentAndReadBack() throws Exception {
		waitFor(DeviceTest::connected, 30);
		openGeneralSettings();
		ComboBox<?> timer = (ComboBox<?>) scene().lookup("#powerTimerComboBtn");
		// Index 0 is the expected starting value, which the finally block also restores.
		waitFor(() -> timer.getSelectionModel().getSelectedIndex() == 0, 5);
		try {
			// Index 2 is expected to be sent as 120.
			fx(() -> timer.getSelectionModel().select(2));
			waitFor(() -> deviceLog().contains(",SET_VAR:poweroff_timer,120"), 5);
			openGeneralSettings();
			ComboBox<?> again = (ComboBox<?>) scene().lookup("#powerTimerComboBtn");
			// again != timer shows the settings page was built anew, so the index 2 it shows was
			// read back rather than left on the old control.
			waitFor(() -> again != timer && again.getSelectionModel().getSelectedIndex() == 2, 5);
		} finally {
			// Looks the combo box up again because reopening the page replaced the one held in
			// timer.
			fx(() -> ((ComboBox<?>) scene().lookup("#powerTimerComboBtn")).getSelectionModel().select(0));
		}
	}

	@Test
	void mainMenuShowsTheSensorReadings() throws Exception {
		// Without that tool the test is skipped, not failed.
		assumeTrue(new File("/usr/bin/socat").exists(), "the sensor stand-in needs socat");
		Labeled temp = (Labeled) scene().lookup("#temp");
		waitFor(() -> temp.getText() != null && temp.getText().matches("Temperature\\n23\\.5\u2103\\n\\nHumity\\n41\\.0%"), 15);
	}
}
