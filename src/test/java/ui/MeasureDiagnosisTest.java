/*
 * End-to-end checks of the diagnosis screens: hydration and elasticity measurements and their
 * scores, a measurement cancelled by another client, the questionnaire, and the hair lens layouts.
 * Helpers find nodes in the main scene, synthesize clicks and key releases, and find popups by a
 * node id they contain. openDiagnosis always goes through the consent popup first, and after each
 * test the windows are closed and the mode is set back to HOME. The hair test rewrites the serial
 * info file and restores the file and the last serial in finally.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;
import static ui.AppHarness.fx;
import static ui.AppHarness.waitFor;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import com.talvatia.lite.base.HydrateUtil;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ui.controller.MainMenuLayoutController.CurrentMode;
import util.SerialUtil;
import util.SettingUtil;
import util.Utils;

/** Hydration and elasticity, questionnaire, hair diagnosis. */
class MeasureDiagnosisTest {

	@BeforeAll
	static void start() throws Exception {
		AppHarness.start();
	}

	@AfterEach
	void home() throws Exception {
		AppHarness.closeOtherWindows();
		// Every test can then start from the home screen whatever screen the last one left.
		fx(() -> SharedData.getInstance().getMainMenuController().currentModeProperty().set(CurrentMode.HOME));
	}

	static Scene scene() {
		return SharedData.getInstance().getMainMenuScene();
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(String id) {
		// Unchecked cast: a node of another type fails with ClassCastException where the caller
		// assigns it.
		return (T) scene().lookup(id);
	}

	static String text(String key) {
		return SharedData.getInstance().getResourceBundle().getString(key);
	}

	static void click(Node n) {
		// A primary single click fired through event dispatch, so the node's filters and handlers
		// run as for a real click.
		Event.fireEvent(n, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
				true, false, false, true, false, true, null));
	}

	/** A device or remote-menu key, as the program replays it (an F-key release on the main scene). */
	static void key(KeyCode code) throws Exception {
		// Calls the scene's key-released handler directly; it throws a NullPointerException if no
		// handler is set.
		fx(() -> scene().getOnKeyReleased().handle(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false)));
	}

	static Scene popup(String id) {
		// Returns the Scene, not the node, of the first other window holding the id, so callers
		// look the node up again inside it.
		return Window.getWindows().stream().map(Window::getScene).filter(s -> s != null && s != scene() && s.lookup(id) != null)
				.findFirst().orElse(null);
	}

	/** From home, the Diagnosis button and the consent popup (Allow, OK). */
	static void openDiagnosis() throws Exception {
		fx(() -> click(node("#diagnosisBtnContainer")));
		waitFor(() -> popup("#agreeOnBtn") != null, 10);
		fx(() -> {
			// Allow is clicked before OK inside the same FX call, so the consent is set when OK is
			// pressed.
			ToggleButton allow = (ToggleButton) popup("#agreeOnBtn").lookup("#agreeOnBtn");
			click(allow);
			((Button) popup("#agreeOnBtn").lookup("#oklBtn")).fire();
		});
		waitFor(() -> node("#menuBtn1") != null && node("#questionDescLabel") != null, 10);
	}

	static void measure(String menuBtn, String chart) throws Exception {
		fx(() -> ((ToggleButton) node(menuBtn)).fire());
		waitFor(() -> node(chart) != null, 10);
		// F8 starts the measurement once the chosen mode's chart is shown.
		key(KeyCode.F8);
	}

	@Test
	void moistureReadingsFillTheGraphAndGiveTheScore() throws Exception {
		openDiagnosis();
		fx(() -> SharedData.getInstance().setAgeValue(75)); // a customer's exact age, past the last age band
		measure("#menuBtn2", "#hydrationChart");
		assertTrue(fx(() -> node("#menuBtn6").isDisabled()), "modes are locked while measuring");
		waitFor(() -> SharedData.getInstance().getHydrationResultValue() > 0, 15);
		int idle = Integer.parseInt(fx(() -> ((Label) node("#idleValueLabel")).getText()));
		int moisture = Integer.parseInt(fx(() -> ((Label) node("#moistureValueLabel")).getText()));
		// The expected score is recomputed from the two shown values with HydrateUtil and capped
		// at 100.
		int hydration = (int) Math.min(HydrateUtil.getPercent(idle, moisture), 100);
		assertEquals(hydration, SharedData.getInstance().getHydrationResultValue());
		XYChart<?, ?> chart = node("#hydrationChart");
		assertEquals(2, fx(() -> chart.getData().size()));
		// The graph's point is capped at 98: a score of 100 is drawn as 98, while 70 stays 70.
		assertEquals(Math.min(hydration, 98), fx(() -> ((Number) chart.getData().get(1).getData().get(0).getYValue()).intValue()));
		assertTrue(fx(() -> node("#menuCompleteBtn2").isVisible() && !node("#showResultBtn").isDisabled()));
		assertFalse(fx(() -> node("#menuBtn6").isDisabled()));

		measure("#menuBtn6", "#elasticityChart");
		waitFor(() -> SharedData.getInstance().getElasticityResultValue() > 0 && !CameraData.getInstance().isHydrationDiagnosising(), 15);
		XYChart<?, ?> elasticity = node("#elasticityChart");
		int percent = (int) SharedData.getInstance().getElasticityResultValue();
		int age = SharedData.getInstance().getAgeValue();
		// For age 75: (170 - 150) / 100.0 = 0.2, so a percent of 60 gives 60 × 0.2 × 0.85 = 10.2,
		// truncated to 10. That is under both caps of 100 and 98.
		int expected = Math.min(Math.min((int) (percent * ((170 - age * 2) / 100.0) * 0.85), 100), 98);
		assertEquals(expected, fx(() -> ((Number) elasticity.getData().get(1).getData().get(0).getYValue()).intValue()));
		assertNotEquals(text("BeforeAnalysis"), fx(() -> ((Label) node("#ratingText")).getText()));
	}

	@Test
	void anotherDeviceCancelsARunningMeasurement() throws Exception {
		openDiagnosis();
		measure("#menuBtn2", "#hydrationChart");
		waitFor(() -> text("TouchToSkin").equals(((Label) node("#titleLabel")).getText()), 10);
		// Opening a socket to the device host on port 5000 acts as the other client.
		try (Socket other = new Socket(System.getProperty("device.host"), 5000)) {
			waitFor(() -> !CameraData.getInstance().isHydrationDiagnosising(), 5);
			assertEquals(text("Retry"), fx(() -> ((Label) node("#titleLabel")).getText()));
			assertFalse(fx(() -> node("#menuBtn3").isDisabled()));
			waitFor(() -> popup("#button2") != null, 5);
			fx(() -> ((Button) popup("#button2").lookup("#button2")).fire()); // Deny: this program keeps the device
			other.setSoTimeout(5000);
			// readAllBytes reads until the device closes the stream; the socket timeout makes it
			// throw after 5 seconds without data.
			assertTrue(new String(other.getInputStream().readAllBytes()).contains("CLOSE_BY_CONNECT_REQ"));
		}
		// the stand-in still sends the reading it had started; let it land before the next test resets
		Thread.sleep(2000);
	}

	@Test
	void everyQuestionAnsweredCountsInTheResult() throws Exception {
		openDiagnosis();
		Pane questions = node("#questionContainer");
		// The first .diagnosis-btn label is expected to reveal the remaining questions; next()
		// throws if there is none.
		Label more = fx(() -> (Label) questions.lookupAll(".diagnosis-btn").iterator().next());
		fx(() -> click(more));
		List<Node> contents = fx(() -> questions.getChildren().stream().filter(n -> n.lookup("#answerContainer") != null)
				.collect(Collectors.toList()));
		// The number of questions depends on the sub vendor: 15 or 17.
		int count = "China".equals(SerialUtil.getSubVendor()) ? 15 : 17;
		assertEquals(count, contents.size());
		// first question: up to three answers, a fourth is refused
		Pane first = fx(() -> (Pane) contents.get(0).lookup("#answerContainer"));
		for (int i = 0; i < 4; i++) {
			int n = i;
			fx(() -> click(first.getChildren().get(n)));
		}
		// The fourth answer's toggle stays unselected and a message dialog is shown instead.
		assertFalse(fx(() -> ((ToggleButton) ((HBox) first.getChildren().get(3)).getChildren().get(0)).isSelected()));
		assertTrue(Utils.isDialogShowing());
		fx(() -> Utils.hideMessageDialog());
		// Each remaining question gets its second answer, and the questionnaire must stay
		// incomplete until the last one.
		for (Node content : contents.subList(1, count)) {
			assertFalse(SharedData.getInstance().isQuestionIsDiag());
			fx(() -> click(((Pane) content.lookup("#answerContainer")).getChildren().get(1)));
		}
		assertTrue(SharedData.getInstance().isQuestionIsDiag());
		String answers = (String) SettingUtil.getSettingData("setting_question_index", "");
		// The setting holds a comma-separated list: three answers from the first question and one
		// for each other, so 19 entries for 17 questions.
		assertEquals(3 + count - 1, answers.split(",").length);
		assertTrue(fx(() -> node("#menuCompleteBtn1").isVisible() && !node("#showResultBtn").isDisabled()));
		// taking back an answer leaves the questionnaire incomplete
		fx(() -> click(((Pane) contents.get(count - 1).lookup("#answerContainer")).getChildren().get(1)));
		assertFalse(SharedData.getInstance().isQuestionIsDiag());
		assertFalse(SharedData.getInstance().isIsDiagnosised());
	}

	@Test
	void hairLensDiagnosesInTheHairLayout() throws Exception {
		Path info = Path.of(System.getProperty("user.dir"), "serial_info.json");
		String saved = Files.readString(info);
		String[] serials = {"K10B00000000000", "K10F00000000000", "K10C00000000000"};
		StringBuilder json = new StringBuilder("[");
		for (String s : serials) {
			assertFalse(SerialUtil.isValidSerial(s));
			json.append("{\"serial\":\"").append(s).append("\",\"authstatus\":true,\"manualstatus\":false,\"sub_vendor\":\"\",\"zip\":\"\"},");
		}
		// substring(1) drops the saved file's opening "[", so the new entries, each ending in a
		// comma, come before the old ones. This needs the saved file to be an array with at least
		// one entry.
		Files.writeString(info, json + saved.substring(1));
		try {
			// lens code B: the 202 hair modes
			lens(serials[0]);
			// Lens code B is expected to give type 2 and to store "hair2" as the last diagnosis
			// type.
			assertEquals(2, SharedData.getInstance().getCurrentDiagType());
			assertEquals("hair2", Files.readString(Path.of(Define.LAST_DIAG_TYPE_FILE)));
			openDiagnosis();
			assertNull(node("#menuContainer8"));
			fx(() -> ((ToggleButton) node("#menuBtn4")).fire());
			waitFor(() -> node("#buttonContainer") != null, 10);
			Button analyse = fx(() -> (Button) node("#buttonContainer").lookup("#diagnosisBtn"));
			assertFalse(fx(() -> node("#compareBtn").isVisible()));
			SkinDiagnosisTest.shoot();
			waitFor(() -> !analyse.isDisabled(), 15);
			// The pore value must still be 0 before the analysis runs, so the later wait sees the
			// analysis result.
			assertEquals(0, SharedData.getInstance().getPoreResultValue());
			fx(() -> analyse.fire());
			waitFor(() -> SharedData.getInstance().getPoreResultValue() > 0, 30);
			assertEquals(text("Complete"), fx(() -> ((Label) node("#titleLabel")).getText()));
			assertNotEquals(text("BeforeAnalysis"), fx(() -> ((Label) node("#ratingText")).getText()));
			home();
			// lens F gives 203 only; C offers 202 and 203 and keeps the current one
			lens(serials[1]);
			assertEquals(3, SharedData.getInstance().getCurrentDiagType());
			lens(serials[2]);
			assertEquals(3, SharedData.getInstance().getCurrentDiagType());
		} finally {
			// The file and the normal serial are restored even on failure; the type 1 check after
			// this block confirms the restore.
			Files.writeString(info, saved);
			lens(AppHarness.SERIAL);
		}
		assertEquals(1, SharedData.getInstance().getCurrentDiagType());
	}

	/** Makes the serial the last connected one and shows the home screen, which picks the diagnosis type by its lens. */
	static void lens(String serial) throws Exception {
		// Switching to SETTING and then back to HOME makes the home screen run its entry again,
		// which reads the last connected serial.
		SettingUtil.setSettingData("setting_last_connected_serial", serial);
		fx(() -> {
			SharedData.getInstance().getMainMenuController().currentModeProperty().set(CurrentMode.SETTING);
			SharedData.getInstance().getMainMenuController().currentModeProperty().set(CurrentMode.HOME);
		});
		assertFalse(SerialUtil.isInactiveMode());
	}
}
