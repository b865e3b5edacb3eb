/*
 * Drives the separate LiteTest tool in the same JVM beside the running main window. The test reads
 * the tool's private camera field by reflection to watch its connection state and to clear it at
 * the end. It finds the tool's Swing frame by its MOIS button, clicks buttons on the Swing thread,
 * and checks that the device's log shows the expected exchange after each click. The finally block
 * denies the second client in the main window, disposes the tool, and waits until the main window
 * is connected again.
 */
package ui;

import static ui.AppHarness.fx;
import static ui.AppHarness.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.pc.LiteCamera;
import com.talvatia.lite.pc.LiteTest;

import javafx.scene.control.Button;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The second program: LiteTest's buttons drive the device beside the running main window. */
class LiteTestProgramTest {

	@BeforeAll
	static void start() throws Exception {
		AppHarness.start();
	}

	/**
	 * A depth-first search. With a text it returns the first AbstractButton with exactly that
	 * text; with null, the first JTextField. && binds tighter than ||, so the two cases stay
	 * apart. It returns null when nothing matches.
	 */
	private static Component find(Container parent, String text) {
		for (Component c : parent.getComponents()) {
			if (text != null && c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) || text == null && c instanceof JTextField) {
				return c;
			}
			Component inner = c instanceof Container ? find((Container) c, text) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/** Clicks a button of the window and waits until the device's log shows the pattern after that point. */
	private static void click(Frame frame, String button, String pattern) throws Exception {
		// Remembers how long the log is before the click, so only output after it is searched and
		// a match from an earlier click cannot pass.
		int from = AppHarness.stubLog("device").length();
		SwingUtilities.invokeAndWait(() -> {
			Component b = find(frame, button);
			// A single MOUSE_CLICKED event is sent straight to the button at (5, 5); a button that
			// cannot be found causes a NullPointerException here.
			b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
		});
		Pattern p = Pattern.compile(pattern);
		waitFor(() -> {
			try {
				// Any exception while reading the log counts as "not yet", so waitFor keeps
				// polling until its timeout.
				return p.matcher(AppHarness.stubLog("device").substring(from)).find();
			} catch (Exception e) {
				return false;
			}
		}, 15);
	}

	@Test
	void ledMoistureAndQueryButtonsReachTheDevice() throws Exception {
		waitFor(() -> CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI, 30);
		LiteTest tool = new LiteTest();
		Field field = LiteTest.class.getDeclaredField("mLiteCamera");
		field.setAccessible(true);
		LiteCamera camera = (LiteCamera) field.get(tool);
		Frame frame = null;
		for (Frame f : Frame.getFrames()) {
			// Keeps the last showing frame that has a MOIS button; frame stays null if there is
			// none.
			frame = f.isShowing() && find(f, "MOIS") != null ? f : frame;
		}
		try {
			// the main window holds the device, so the tool joins as a second client
			waitFor(() -> camera.getConnectionState() == CONNECTION_STATE.CONNECTION_TRY_CONNECT_ALREADY_CONNECTED, 20);
			click(frame, "NL", "<- \\d{8},MD:02,PV:1,RS:0,MS:0");
			click(frame, "PL", "<- \\d{8},MD:04,PV:1,RS:0,MS:0");
			click(frame, "UV", "<- \\d{8},MD:07,PV:1,RS:0,MS:0");
			click(frame, "OFF", "<- \\d{8},MD:00,PV:0,RS:0,MS:0");
			// idle value read, measuring started, the moisture value acknowledged
			click(frame, "MOIS", "MS:1\\n(.|\\n)*-> (\\d{8}),CB:0,AU:0,MU:0,MD:0,MS:[1-9]\\d*\\n(.|\\n)*<- \\2,ACK");
			Frame window = frame;
			// With a null text, find returns the first text field, which receives the command that
			// OK sends.
			SwingUtilities.invokeAndWait(() -> ((JTextField) find(window, null)).setText(",GET_VAR:poweroff_timer"));
			click(frame, "OK", "<- 00000000,GET_VAR:poweroff_timer\\n(.|\\n)*-> 00000000,RSP_VAR:poweroff_timer,\\d+");
		} finally {
			// the main window denies the second client, which the device then drops
			waitFor(() -> popup("#button2") != null, 10);
			// button2 is the deny choice in the main window's popup.
			fx(() -> ((Button) popup("#button2")).fire());
			camera.clear();
			frame.dispose();
			waitFor(() -> CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI, 20);
			AppHarness.closeOtherWindows();
		}
	}

	private static javafx.scene.Node popup(String id) {
		// Searches only showing windows other than the main stage and returns the first node with
		// the id, or null.
		return Window.getWindows().stream().filter(w -> w.isShowing() && w != SharedData.getInstance().getStage())
				.map(w -> w.getScene().lookup(id)).filter(n -> n != null).findFirst().orElse(null);
	}
}
