/*
 * Drives the running program through its skin diagnosis screens. Tests reach the main menu scene
 * through SharedData and press hardware keys by calling the scene's key-release handler. Before
 * each shot they wait on CameraData and on LiteCamera fields read by reflection, so the device is
 * ready to accept it. Shots land in the Define file paths, and the Diagnosis button starts the
 * analysis. Scores are read back from SharedData and checked against SkinDefineData levels and
 * ResultUtil texts. Other tests run each analysis task directly on a device snapshot and on a
 * marked copy, and check the level bands and sebum typing in isolation.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;
import static ui.AppHarness.fx;
import static ui.AppHarness.waitFor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import analysis.skin.SebumAnalysisTask;
import com.talvatia.lite.pc.LiteCamera;
import database.SkinDiagnosisInfo;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ui.algorithm.AlgoUtil;
import ui.algorithm.SkinDefineData;
import ui.bundles.*;
import ui.controller.MainMenuLayoutController.CurrentMode;

/** Skin diagnosis by camera, sebum, and the sub menu's up/down and mode keys. */
class SkinDiagnosisTest {

	/**
	 * Starts the program once for every test of this class.
	 */
	@BeforeAll
	static void start() throws Exception {
		AppHarness.start();
	}

	/**
	 * Clean-up order: popups first, then the sub stage reference, then F4 only while the preview
	 * is still visible, so the next test starts without an open preview.
	 */
	@AfterEach
	void closeWindows() throws Exception {
		AppHarness.closeOtherWindows();
		fx(() -> SharedData.getInstance().setSubStage(null));
		if (CameraData.getInstance().isPreviewVisible()) {
			fx(() -> key(KeyCode.F4));
		}
		// a finished diagnosis would ask before leaving: the next test class starts at home
		fx(() -> SharedData.getInstance().getMainMenuController().currentModeProperty().set(CurrentMode.HOME));
	}

	static Scene scene() {
		return SharedData.getInstance().getMainMenuScene();
	}

	/**
	 * Assertions compare against the bundle's text for the current language rather than literals.
	 */
	static String text(String key) {
		return SharedData.getInstance().getResourceBundle().getString(key);
	}

	/** A node of the diagnosis screen (the main menu has a #diagnosisBtn label of its own). */
	static <T extends Node> T node(String id, Class<T> type) {
		// lookupAll returns every node with that id, and the type filter chooses between them;
		// when nothing of that type exists the result is null, which mode() uses to tell that the
		// diagnosis screen is not open yet.
		return type.cast(scene().getRoot().lookupAll(id).stream().filter(type::isInstance).findFirst().orElse(null));
	}

	/** A hardware key as the program receives it: its F-key release on the main scene. */
	static boolean key(KeyCode code) {
		// The handler is called directly, so no window needs focus; callers wrap this in fx() so
		// it runs on the FX thread, and the true return lets it serve as fx()'s value.
		scene().getOnKeyReleased().handle(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
		return true;
	}

	/** Opens Diagnosis from the main menu (through the consent popup) and selects the given mode's menu entry. */
	static void mode(String menuBtn) throws Exception {
		// #menuBtn4 only exists on the diagnosis screen; when it is already there, the consent
		// steps are skipped and only the menu entry changes.
		if (fx(() -> node("#menuBtn4", ToggleButton.class)) == null) {
			Node diag = scene().lookup("#diagnosisBtn");
			// A full primary click with click count 1, so the main menu label's mouse-click
			// handler runs and opens the consent popup.
			fx(() -> Event.fireEvent(diag, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false,
					false, false, true, false, false, true, false, true, null)));
			// The consent popup is a separate window, found by its #agreeOnBtn.
			waitFor(() -> window("#agreeOnBtn") != null, 10);
			// Agree is clicked before OK in the same FX turn, so OK is enabled by the time it
			// fires.
			fx(() -> {
				Scene consent = window("#agreeOnBtn").getScene();
				Event.fireEvent(consent.lookup("#agreeOnBtn"), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
						false, false, false, false, true, false, false, true, false, true, null));
				((Button) consent.lookup("#oklBtn")).fire();
			});
			waitFor(() -> node("#menuBtn4", ToggleButton.class) != null, 10);
		}
		// An ActionEvent on the toggle runs its handler, which switches to that diagnosis mode.
		fx(() -> node(menuBtn, ToggleButton.class).fireEvent(new ActionEvent()));
	}

	static Window window(String id) {
		// Searches every window, including the main one, and returns the first whose scene holds
		// the id, or null.
		return Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().lookup(id) != null).findFirst().orElse(null);
	}

	/** Camera key: opens the device's live preview, then, once the device streams it, takes the shot. */
	static void shoot() throws Exception {
		// The first F8 opens the live preview.
		fx(() -> key(KeyCode.F8));
		// keys are dropped until the device reports the preview ready, and a shot within 1 s of the last one
		waitFor(() -> CameraData.getInstance().isPreviewVisible() && camera("mIsPreview") == 1, 10);
		// Sleeps out the rest of the second since the last shot: a shot 300 ms ago gives 700 ms;
		// Math.max keeps it at 0 once more than a second has passed.
		Thread.sleep(Math.max(0, camera("lastTakeShotTime") + 1000 - System.currentTimeMillis()));
		fx(() -> key(KeyCode.F8));
		// The preview closing marks that the second F8 was taken as a shot.
		waitFor(() -> !CameraData.getInstance().isPreviewVisible(), 10);
	}

	/** A field of the device link, a boolean as 0 or 1. */
	static long camera(String name) {
		try {
			// getDeclaredField only sees fields declared on LiteCamera itself; setAccessible opens
			// private ones.
			Field f = LiteCamera.class.getDeclaredField(name);
			f.setAccessible(true);
			Object v = f.get(CameraData.getInstance().getCameraInstance());
			// A field that is not a Boolean is cast to Long, so any other type ends in a
			// ClassCastException.
			return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Long) v;
		} catch (ReflectiveOperationException e) {
			// Rethrown unchecked so callers can use this inside waitFor lambdas.
			throw new IllegalStateException(e);
		}
	}

	@Test
	void poreShotIsAnalysedToggledComparedAndAFailedShotIsReported() throws Exception {
		mode("#menuBtn4");
		// Deleting the file first means the length check below only passes for this test's shot.
		new File(Define.PORE_ORG_FILE).delete();
		shoot();
		waitFor(() -> new File(Define.PORE_ORG_FILE).length() > 0, 10);
		fx(() -> node("#diagnosisBtn", Button.class).fire());
		// A positive score marks the analysis as done.
		waitFor(() -> SharedData.getInstance().getPoreResultValue() > 0, 20);
		int score = SharedData.getInstance().getPoreResultValue();
		// The expected level comes from the score through the bands of the program's current skin
		// type.
		int level = new SkinDefineData(SharedData.getInstance().getSkinType()).getPoreLevel(score);
		assertTrue(new File(Define.PORE_DIAG_FILE).isFile());
		// The button names the picture it would switch to, so "ShowTakenPhoto" means the diagnosis
		// picture is showing.
		waitFor(() -> node("#toggleImageBtn", Button.class).getText().equals(text("ShowTakenPhoto")), 5);
		assertEquals(new ResultUtil().getLevelString(level), fx(() -> node("#ratingText", Label.class).getText()));
		// The number of selected stars equals the level: level 3 selects three of the five.
		assertEquals(level, (long) fx(() -> Arrays.stream(new String[] {"#star1", "#star2", "#star3", "#star4", "#star5"})
				.filter(s -> node(s, ToggleButton.class).isSelected()).count()));

		// Toggling flips the button to offer the diagnosis picture again.
		fx(() -> node("#toggleImageBtn", Button.class).fire());
		assertEquals(text("ShowDiagnosisPhoto"), fx(() -> node("#toggleImageBtn", Button.class).getText()));

		fx(() -> node("#compareBtn", Button.class).fire());
		waitFor(() -> SharedData.getInstance().getSubStage() != null && SharedData.getInstance().getSubStage().isShowing(), 5);
		fx(() -> SharedData.getInstance().getSubStage().close());

		// A shot callback with no picture, called on the test thread, must show the FailShot
		// message.
		CameraData.getInstance().getCameraListener().onShot(null);
		waitFor(() -> window("#message") != null
				&& ((Label) window("#message").getScene().lookup("#message")).getText().equals(text("FailShot")), 5);
		// The failed shot leaves the earlier pore score as it was.
		assertEquals(score, SharedData.getInstance().getPoreResultValue());
	}

	@Test
	void wrinkleShotIsCroppedThenAnalysed() throws Exception {
		mode("#menuBtn7");
		shoot();
		// The crop dialog is the window holding #imageLabel.
		waitFor(() -> window("#imageLabel") != null, 10);
		// The crop is confirmed through the dialog's default button, whatever its text.
		fx(() -> window("#imageLabel").getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n)
				.filter(Button::isDefaultButton).findFirst().get().fire());
		BufferedImage crop = ImageIO.read(new File(Define.WRINKLE_ORG_FILE));
		// The stored wrinkle picture is the 520 by 400 crop.
		assertEquals(520, crop.getWidth());
		assertEquals(400, crop.getHeight());
		fx(() -> node("#diagnosisBtn", Button.class).fire());
		waitFor(() -> SharedData.getInstance().getWrinkleResultValue() > 0, 20);
	}

	@Test
	void sebumUAndTZoneShotsGiveTwoScoresAndASkinType() throws Exception {
		mode("#menuBtn3");
		// Two shots fill the two zone files.
		shoot();
		shoot();
		waitFor(() -> new File(Define.SEBUM_ORG_U_FILE).isFile() && new File(Define.SEBUM_ORG_T_FILE).isFile(), 10);
		fx(() -> node("#diagnosisBtn", Button.class).fire());
		waitFor(() -> SharedData.getInstance().getSebumUResultValue() > 0, 20);
		// One analysis sets both zone scores.
		assertTrue(SharedData.getInstance().getSebumTResultValue() > 0);
		String type = fx(() -> node("#ratingText", Label.class).getText());
		assertEquals(new ResultUtil().getSebumRatingText(), type);
		// The rating shown is ResultUtil's text from SharedData and one of the three localized
		// skin types.
		assertTrue(Arrays.asList(text("Dry"), text("Oily"), text("Combination")).contains(type), type);
	}

	@Test
	void upDownKeysStepThroughTheOfferedModesAndModeKeyOpensTheResult() throws Exception {
		mode("#menuBtn4");
		// F6 steps down from pores to melanin; F5 steps up.
		fx(() -> key(KeyCode.F6));
		assertTrue(fx(() -> node("#menuBtn5", ToggleButton.class).isSelected()), "down: pores -> melanin");
		fx(() -> key(KeyCode.F5));
		fx(() -> key(KeyCode.F5));
		// Up from melanin goes to pores, then sebum.
		assertTrue(fx(() -> node("#menuBtn3", ToggleButton.class).isSelected()), "up twice: melanin -> sebum");
		mode("#menuBtn1");
		fx(() -> key(KeyCode.F5));
		// Up from the first entry wraps round to menuBtn8, the last entry on offer.
		assertTrue(fx(() -> node("#menuBtn8", ToggleButton.class).isSelected()), "up from the first wraps to the last offered");
		assertNull(fx(() -> node("#menuBtn9", ToggleButton.class)), "the sub vendor offers no hemoglobin");

		// With a non-zero pore score, F7 opens the result in the sub stage; the score is reset
		// afterwards so later tests do not see it.
		SharedData.getInstance().setPoreResultValue(30);
		fx(() -> key(KeyCode.F7));
		waitFor(() -> SharedData.getInstance().getSubStage() != null && SharedData.getInstance().getSubStage().isShowing(), 10);
		SharedData.getInstance().setPoreResultValue(0);
	}

	/** Each analysis task, as its bundle builds it, scores higher when the device's picture shows more of its feature. */
	@Test
	void analysisScoresRiseWithTheFeatureInThePicture() throws Exception {
		ResourceBundle res = SharedData.getInstance().getResourceBundle();
		File shot = new File(Define.TEMP_DIR, "device_shot.jpg"), marked = new File(Define.TEMP_DIR, "marked_shot.jpg");
		// Reads one snapshot over HTTP from the device host on port 8080.
		BufferedImage img = ImageIO.read(new java.net.URL("http://" + System.getProperty("device.host") + ":8080/?action=snapshot"));
		// The plain picture is written before any drawing, since the drawing below changes img
		// itself.
		ImageIO.write(img, "jpg", shot);
		Graphics2D g = img.createGraphics();
		// Eight columns 75 px apart; the widest shapes reach x = 545 + 60 = 605.
		for (int i = 0; i < 8; i++) {
			g.setColor(new Color(110, 65, 45)); // pigment spots and pores
			// 60 px discs at y 35, plus 6 px dots at y 100.
			g.fillOval(20 + i * 75, 35, 60, 60);
			g.fillOval(30 + i * 75, 100, 6, 6);
			g.setColor(new Color(215, 40, 45)); // red spots
			g.fillOval(30 + i * 75, 200, 50, 50);
			g.setColor(new Color(120, 70, 60)); // lines
			g.setStroke(new BasicStroke(2));
			// 2 px slanted lines from (30 + 75i, 280) to (90 + 75i, 470).
			g.drawLine(30 + i * 75, 280, 90 + i * 75, 470);
			g.setColor(Color.WHITE); // shine
			g.fillOval(40 + i * 75, 130, 30, 30);
		}
		ImageIO.write(img, "jpg", marked);
		// Each bundle scores the plain picture, then the marked one.
		for (DiagnosisBundle b : new DiagnosisBundle[] {new PoreBundle(res), new MelaninBundle(res), new AcneBundle(res),
				new WrinkleBundle(res), new HemoglobinBundle(res)}) {
			int plain = analyse(b, shot), more = analyse(b, marked);
			// Both scores lie in 0 to 100, and the marked one is strictly higher.
			assertTrue(plain >= 0 && plain < more && more <= 100, b.getMode() + ": " + plain + " < " + more);
		}
		// The marked picture is passed as the U zone and the plain one as the T zone, so U must
		// score higher.
		SebumAnalysisTask sebum = new SebumAnalysisTask(marked.getPath(), shot.getPath(), Define.SEBUM_U_DIAG_FILE,
				Define.SEBUM_T_DIAG_FILE, AlgoUtil.getAlgo("SEBUM_R"));
		// run() works on this thread, so get() returns at once.
		sebum.run();
		Integer[] ut = sebum.get();
		// ut[1] >= 1 requires even the plain picture to score at least 1.
		assertTrue(ut[0] > ut[1] && ut[1] >= 1, ut[0] + " > " + ut[1]);
	}

	static int analyse(DiagnosisBundle b, File picture) throws Exception {
		// The task reads the bundle's org file, so the picture is copied there first, replacing
		// any earlier file.
		java.nio.file.Files.copy(picture.toPath(), new File(b.getOrgFileName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Task<?> task = b.getDiagnosisTask();
		// Runs synchronously; get() then yields the Integer score.
		task.run();
		new File(b.getOrgFileName()).delete(); // no shot is left behind for the screens
		return (Integer) task.get();
	}

	@Test
	void skinLevelsFollowTheAsianAndEuropeanBands() {
		SkinDefineData asian = new SkinDefineData(0);
		// Type 0 (Asian): pore 20 gives 5, and 21 to 40 give 4; melanin 60 gives 3 and 80 gives 2;
		// pore 100 gives 1, while 101 and -1 fall outside the bands and give -1.
		assertEquals(Arrays.asList(5, 4, 4, 3, 2, 1, -1, -1), Arrays.asList(asian.getPoreLevel(20), asian.getPoreLevel(21),
				asian.getPoreLevel(40), asian.getMelaninLevel(60), asian.getMelaninLevel(80), asian.getPoreLevel(100),
				asian.getPoreLevel(101), asian.getPoreLevel(-1)));
		// Acne steps down at 5, 20, 50, 65 and 66; the value 66 is already level 1.
		assertEquals(Arrays.asList(5, 4, 3, 2, 1), Arrays.asList(asian.getAcneLevel(5), asian.getAcneLevel(20),
				asian.getAcneLevel(50), asian.getAcneLevel(65), asian.getAcneLevel(66)));
		assertEquals(Arrays.asList(5, 4, 3, 2, 1), Arrays.asList(asian.getWrinkleLevel(10), asian.getWrinkleLevel(25),
				asian.getWrinkleLevel(38), asian.getWrinkleLevel(60), asian.getWrinkleLevel(61)));
		assertEquals(Arrays.asList(5, 4, 3, 2, 1), Arrays.asList(asian.getHemoglobinLevel(10), asian.getHemoglobinLevel(25),
				asian.getHemoglobinLevel(40), asian.getHemoglobinLevel(60), asian.getHemoglobinLevel(61)));
		// getSkinLevel with a mode name gives the same level as the matching per-feature method.
		assertEquals(asian.getPoreLevel(33), asian.getSkinLevel("MODE_SKIN_PORE", 33));
		SkinDefineData european = new SkinDefineData(1);
		// Type 1 (European) moves the pore band edge: 40 still gives 5, and 41 gives 4.
		assertEquals(Arrays.asList(5, 4), Arrays.asList(european.getPoreLevel(40), european.getPoreLevel(41)));
		// Building the European instance leaves the Asian one's bands unchanged.
		assertEquals(4, asian.getPoreLevel(40), "each instance keeps its own table set");
		new SkinDefineData(SharedData.getInstance().getSkinType());
	}

	@Test
	void sebumTypeFollowsTheSumAndGapOfTheZones() {
		// Rows of U, T and expected type: 10+15 is Dry, 35+35 is Oily, 10+70 with a gap of 60 is
		// Combination, and 100+101 is Combination.
		String[][] cases = {{"10", "15", "Dry"}, {"15", "15", "Dry"}, {"40", "45", "Oily"}, {"35", "35", "Oily"}, {"100", "100", "Oily"},
				{"20", "30", "Combination"}, {"10", "70", "Combination"}, {"100", "101", "Combination"}};
		for (String[] c : cases) {
			// Only the sixth and seventh arguments, the U and T values, are set; every other field
			// is zero or null.
			SkinDiagnosisInfo info = new SkinDiagnosisInfo(0, 0, 0, 0, 0, Integer.parseInt(c[0]), Integer.parseInt(c[1]), 0, 0, 0, 0, 0,
					null, null, null, null, null, null, null, null, null, null, null, null, null, null);
			assertEquals(text(c[2]), new ResultUtil().getSebumRatingText(info), c[0] + "+" + c[1]);
			// The description key is built as "Sebum" plus the type plus "Description".
			assertEquals(text("Sebum" + c[2] + "Description"), new ResultUtil().getSebumResultDescription(info));
		}
		// With a zero U score the rating reads BeforeAnalysis; the shared value is saved first and
		// restored afterwards.
		int u = SharedData.getInstance().getSebumUResultValue();
		SharedData.getInstance().setSebumUResultValue(0);
		assertEquals(text("BeforeAnalysis"), new ResultUtil().getSebumRatingText());
		SharedData.getInstance().setSebumUResultValue(u);
	}
}
