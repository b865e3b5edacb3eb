package ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Scene;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import util.SerialUtil;

/** Job 1 (start) and job 24 (video). */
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
		assertFalse(SerialUtil.isInactiveMode());
		String theme = SerialUtil.isInactiveMode() ? "inactive.css" : "skin1.css";
		assertTrue(AppHarness.fx(() -> scene.getStylesheets().stream().anyMatch(s -> s.endsWith(theme))));
		assertFalse(AppHarness.fx(() -> scene.getStylesheets().stream().anyMatch(s -> s.endsWith("inactive.css"))));
	}

	@Test
	void secondStartOpensNoSecondWindow() throws Exception {
		String cp = System.getProperty("java.class.path");
		String fx = Arrays.stream(cp.split(File.pathSeparator)).filter(p -> p.contains("openjfx")).collect(Collectors.joining(File.pathSeparator));
		Process second = new ProcessBuilder("java", "--module-path", fx, "--add-modules", "javafx.controls,javafx.fxml,javafx.swing",
				"-cp", cp, "ui.AramLite").redirectErrorStream(true).redirectOutput(new File("second.log")).start();
		assertTrue(second.waitFor(30, TimeUnit.SECONDS), "a second instance kept running");
	}

	@Test
	void videoButtonHandsTheShippedVideoOn() throws Exception {
		assertTrue(new File(Define.getInstance().getVideoPath()).isFile());
		Node video = SharedData.getInstance().getMainMenuScene().lookup("#videoContainer");
		AppHarness.fx(() -> video.getOnMouseClicked().handle(null));
	}
}
