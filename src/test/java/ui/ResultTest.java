/*
 * Tests that drive the running JavaFX app to check a pore diagnosis from start to finish: the
 * result window, the HTML report, saving as a guest or to a customer, and the customer's history
 * list with its sort, compare and delete. Each test starts a shot with poreDiagnosis, using the
 * helpers imported from SkinDiagnosisTest. All scene work goes through fx so that it runs on the
 * FX thread, and waitFor polls a condition up to a limit. The tests share the SharedData singleton
 * and the database, so closeWindows resets the shared state after each test.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;
import static ui.AppHarness.fx;
import static ui.AppHarness.waitFor;
import static ui.SkinDiagnosisTest.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import database.CustomerInfo;
import database.DBUtils;
import database.SkinDiagnosisInfo;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ui.algorithm.SkinDefineData;
import ui.controller.MainMenuLayoutController.CurrentMode;
import ui.controller.SkinResultLayoutController;
import util.Utils;

/** Skin result, saving and the HTML report; the diagnosis list with sort, delete and compare. */
class ResultTest {

	@BeforeAll
	static void start() throws Exception {
		AppHarness.start();
	}

	/**
	 * Runs after each test so the next one starts from Home with age 10 and no results. The sub
	 * stage reference is cleared so that a later wait on getSubStage() cannot find this test's
	 * stage.
	 */
	@AfterEach
	void closeWindows() throws Exception {
		AppHarness.closeOtherWindows();
		fx(() -> SharedData.getInstance().setSubStage(null));
		SharedData.getInstance().setAgeValue(10);
		SharedData.getInstance().resetAllResult();
		click(scene().lookup("#homeBtn"));
	}

	/**
	 * Fires a synthetic single primary click straight at the node on the FX thread. It skips
	 * hit-testing, so the click reaches the node even when another node covers it. stillSincePress
	 * is true for handlers that ignore drags.
	 */
	static void click(Node node) throws Exception {
		fx(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false,
				false, false, true, false, false, true, false, true, null)));
	}

	/** A pore shot of the device stand-in, analysed on the diagnosis screen; returns its score. */
	static int poreDiagnosis() throws Exception {
		// Pore mode, then a shot. The wait on the original picture keeps the diagnosis from
		// starting before the file has been written. A score of 0 counts as not yet analysed.
		mode("#menuBtn4");
		shoot();
		waitFor(() -> new File(Define.PORE_ORG_FILE).length() > 0, 10);
		fx(() -> node("#diagnosisBtn", Button.class).fire());
		waitFor(() -> SharedData.getInstance().getPoreResultValue() > 0 && new File(Define.PORE_DIAG_FILE).isFile(), 20);
		return SharedData.getInstance().getPoreResultValue();
	}

	/** Selects the customer's row and clicks the list, as a user picks a customer. */
	static void pick(ListView<?> list, CustomerInfo customer) throws Exception {
		// Matches rows by id rather than by object, because the list may hold other instances of
		// the same customer. The click then lets the list's mouse handler act on the selection.
		fx(() -> list.getSelectionModel().select(list.getItems().stream().map(o -> (CustomerInfo) o).map(CustomerInfo::getId)
				.collect(Collectors.toList()).indexOf(customer.getId())));
		click(list);
	}

	/** Opens the Customer screen and picks the customer, which shows her diagnosis history. */
	static void openHistory(CustomerInfo customer) throws Exception {
		click(scene().lookup("#crmContainer"));
		waitFor(() -> scene().lookup("#listView") != null, 10);
		pick((ListView<?>) scene().lookup("#listView"), customer);
	}

	/**
	 * Turns the checked exception into an unchecked one so the call can sit inside waitFor
	 * lambdas. Rows come newest first.
	 */
	static List<SkinDiagnosisInfo> saved(DBUtils db, CustomerInfo customer) {
		try {
			return db.getSkinDiagnosisList("diagnosis_date DESC", customer.getId());
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Test
	void resultWindowShowsTheItemsAndTheReportHoldsScoresAndPictures() throws Exception {
		int score = poreDiagnosis();
		fx(() -> key(KeyCode.F7));
		waitFor(() -> SharedData.getInstance().getSubStage() != null && SharedData.getInstance().getSubStage().isShowing(), 10);
		Scene result = SharedData.getInstance().getSubStage().getScene();
		// The level comes from the same SkinDefineData as the app's, so the warning must be
		// visible exactly when the level is 2 or below.
		int level = new SkinDefineData(SharedData.getInstance().getSkinType()).getPoreLevel(score);
		assertEquals(level <= 2, fx(() -> result.lookup("#poreWarning").isVisible()));
		assertEquals(text("AcneResultDefault"), fx(() -> ((Label) result.lookup("#acneDescription")).getText()));
		assertTrue(fx(() -> result.getRoot().lookupAll(".label").stream().anyMatch(l -> text("Pore").equals(((Label) l).getText()))));
		assertNotNull(fx(() -> result.getRoot().lookupAll(".button").stream()
				.filter(b -> text("RecommendedProduct").equals(((Button) b).getText())).findFirst().get()));

		// the report as "save HTML" writes it once the chooser gave a file; a guest age off the decades too
		SharedData.getInstance().setAgeValue(35);
		File report = new File(Define.getInstance().getDocumentDirPath(), "report.htm");
		// Loads a fresh result controller and calls its private methods by reflection, which skips
		// the file chooser. captureResultGraph runs before exportHtmlFile because the report must
		// contain the graph picture that is counted below.
		fx(() -> {
			FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/skin_result_layout3.fxml"), SharedData.getInstance().getResourceBundle());
			loader.load();
			SkinResultLayoutController c = loader.getController();
			for (String m : new String[] {"captureResultGraph", "exportHtmlFile"}) {
				Method method = m.equals("exportHtmlFile") ? SkinResultLayoutController.class.getDeclaredMethod(m, String.class)
						: SkinResultLayoutController.class.getDeclaredMethod(m);
				method.setAccessible(true);
				method.invoke(c, m.equals("exportHtmlFile") ? new Object[] {report.getAbsolutePath()} : new Object[0]);
			}
			return null;
		});
		String html = Files.readString(report.toPath());
		assertTrue(html.contains("#MODE_SKIN_PORE .bar-graph2-bottom {width:" + score + "%;}"), "pore score bar");
		// Each star is 20%, so a level of 3 gives a star width of 60%.
		assertTrue(html.contains("#MODE_SKIN_PORE_RATING .star-on {width:" + level * 20 + "%;}"), "pore stars");
		assertTrue(html.contains(new ResultUtil().getLevelString(level)) && html.contains(text("Age10")));
		// Splitting on a base64 image prefix followed by one payload character gives one more
		// piece than there are embedded pictures, so more than 4 pieces means at least 4 pictures.
		assertTrue(html.split("data:image/jpg;base64,[A-Za-z0-9+/]").length > 4, "profile, graph and both pore pictures");
		assertFalse(html.contains("<$"), "placeholders left");
		assertTrue(html.endsWith("</body></html>"));
		// File.length is 0 both for an empty file and for a missing one.
		assertEquals(0, new File(report.getParent(), "body0.txt").length());

		// leaving for Home: "Save as guest" keeps the pictures under Documents/Guest/<date>/, then goes home
		fx(() -> SharedData.getInstance().getSubStage().close());
		// With an unsaved result, Home asks how to save it, and "SaveGuest" is chosen by its
		// localized text.
		click(scene().lookup("#homeBtn"));
		waitFor(() -> window("#message") != null, 10);
		fx(() -> window("#message").getScene().getRoot().lookupAll(".button").stream().map(b -> (Button) b)
				.filter(b -> text("SaveGuest").equals(b.getText())).findFirst().get().fire());
		waitFor(() -> SharedData.getInstance().getMainMenuController().getCurrentMode() == CurrentMode.HOME, 10);
		File[] guest = new File(Define.getInstance().getDocumentDirPath(), "Guest").listFiles();
		assertTrue(Stream.of(guest).anyMatch(d -> new File(d, new File(Define.PORE_ORG_FILE).getName()).isFile()), "pictures kept as guest");
	}

	@Test
	void savedReportOpensInTheBrowserAndEmailHandsTheCustomersAddressToTheMailProgram() throws Exception {
		try {
			poreDiagnosis();
			SharedData.getInstance().setCurrentCustomerInfo(new CustomerInfo(null, "Mail", "Test", "Mail Test", 30, 1,
					"mail.test@example.com", "", 0, 0, 0, "", 0));
			// A current customer with an e-mail address, so the mail action has an address to hand
			// on. The finally block clears it so later tests save as a guest again.
			fx(() -> key(KeyCode.F7));
			waitFor(() -> SharedData.getInstance().getSubStage() != null && SharedData.getInstance().getSubStage().isShowing(), 10);
			Scene result = SharedData.getInstance().getSubStage().getScene();
			Node graph = result.lookup("#graphContainer"); // the radar, moved up for the sub-vendor
			Files.deleteIfExists(java.nio.file.Path.of("desktop-handler.log"));
			File report = new File(Define.getInstance().getDocumentDirPath(), "Mail Test.htm"); // the name the dialog proposes
			// For each button, the test checks that it does not overlap the radar graph, deletes
			// the old report so the wait sees a new one, and saves through the real dialog. A null
			// file accepts the proposed name, and the title gives the dialog the X focus.
			for (String button : new String[] {"#saveHtml", "#emailBtn"}) {
				Node b = result.lookup(button);
				assertFalse(fx(() -> b.localToScene(b.getLayoutBounds()).intersects(graph.localToScene(graph.getLayoutBounds()))), "nothing over " + button);
				Files.deleteIfExists(report.toPath());
				SettingsTest.choose(() -> ((Button) b).fire(), null, true, "Save Html");
				waitFor(() -> report.length() > 0, 20);
			}
			// The desktop handler's log must show the mailto link with the customer's address and
			// the saved report handed to the browser.
			waitFor(() -> AppHarness.stubLogSoFar("desktop-handler").contains("mailto:mail.test@example.com"), 20);
			assertTrue(AppHarness.stubLogSoFar("desktop-handler").contains("Mail Test.htm"), "report handed to the browser");
		} finally {
			SharedData.getInstance().setCurrentCustomerInfo(null);
		}
	}

	@Test
	void diagnosesSavedToACustomerAreListedSortedComparedAndDeleted() throws Exception {
		DBUtils db = new DBUtils();
		// nanoTime keeps the customer name unique between runs that share the database.
		String name = "Result " + System.nanoTime();
		db.addCustomerInfo(new CustomerInfo(null, "Result", "Test", name, 30, 1, "", "", 0, 0, 0,
				Utils.makeUserDir(name, System.currentTimeMillis()), 0), System.currentTimeMillis());
		CustomerInfo customer = db.getCustomerInfo(db.getLastestUserId());
		int[] scores = new int[2];
		for (int i = 0; i < 2; i++) {
			scores[i] = poreDiagnosis();
			// Home with an unsaved result asks the guest question; its first button opens the
			// customer list for saving.
			click(scene().lookup("#homeBtn"));
			waitFor(() -> window("#message") != null, 10);
			assertEquals(text("SaveQuestionGuest"), fx(() -> ((Label) window("#message").getScene().lookup("#message")).getText()));
			fx(() -> window("#message").getScene().getRoot().lookupAll(".button").stream().map(b -> (Button) b).findFirst().get().fire());
			waitFor(() -> window("#listView") != null, 10);
			ListView<?> users = (ListView<?>) window("#listView").getScene().lookup("#listView");
			pick(users, customer);
			int n = i + 1;
			// n is copied because the lambda needs an effectively final value. The save is done
			// when this customer has i+1 diagnoses.
			waitFor(() -> saved(db, customer).size() == n, 10);
			// Keeps the two diagnosis dates apart so the date sort has a fixed order.
			Thread.sleep(1100);
		}
		List<SkinDiagnosisInfo> saved = saved(db, customer);
		// Newest first, so the second shot comes before the first.
		assertEquals(scores[1], saved.get(0).getPoreValue());
		assertEquals(scores[0], saved.get(1).getPoreValue());
		assertTrue(new File(customer.getDirPath(), saved.get(0).getPoreImagePath()).isFile(), "picture in the customer's folder");

		// the customer's history: sorted newest first, then oldest first
		openHistory(customer);
		// The history list is found through the sort label's grandparent, which also holds the
		// list view.
		waitFor(() -> scene().lookup("#sortDateLabel") != null && ((ListView<?>) scene().lookup("#sortDateLabel").getParent()
				.getParent().lookup("#listView")).getItems().size() == 2, 10);
		Node list = scene().lookup("#sortDateLabel").getParent().getParent();
		ListView<?> diags = (ListView<?>) list.lookup("#listView");
		assertEquals(saved.get(0).getDiagId(), ((SkinDiagnosisInfo) diags.getItems().get(0)).getDiagId());
		// Clicking the label reverses the sort, so the oldest diagnosis moves to the top.
		click(list.lookup("#sortDateLabel"));
		waitFor(() -> ((SkinDiagnosisInfo) diags.getItems().get(0)).getDiagId() == saved.get(1).getDiagId(), 5);

		// one checked: no compare; two: the pore compare screen with both results
		Button compare = (Button) list.lookup("#compareBtn");
		// The row checkboxes are collected, leaving out the check-all toggle.
		List<Node> checks = fx(() -> diags.lookupAll(".list-checkbox").stream().filter(n -> n instanceof ToggleButton && n != list.lookup("#allCheckBtn")).collect(Collectors.toList()));
		for (Node check : checks) {
			// The toggle is set first so the click handler sees the new state. Delete works with
			// one checked row, but compare stays disabled until two rows are checked.
			fx(() -> ((ToggleButton) check).setSelected(true));
			click(check);
			waitFor(() -> !((Button) list.lookup("#deleteBtn")).isDisabled(), 5);
			if (check == checks.get(0)) {
				assertTrue(compare.isDisabled());
			}
		}
		waitFor(() -> !compare.isDisabled(), 5);
		fx(() -> compare.fire());
		waitFor(() -> scene().lookup("#ratingText2") != null, 10);
		ResultUtil util = new ResultUtil();
		SkinDefineData levels = new SkinDefineData(SharedData.getInstance().getSkinType());
		// Both lists are sorted before comparing, because the order of the two result panels is
		// not fixed.
		assertEquals(Stream.of(scores[0], scores[1]).map(v -> util.getLevelString(levels.getPoreLevel(v))).sorted().collect(Collectors.toList()),
				fx(() -> Stream.of("#ratingText1", "#ratingText2").map(id -> ((Label) scene().lookup(id)).getText()).sorted().collect(Collectors.toList())));
		assertFalse(fx(() -> scene().lookup("#guideImg1").isVisible() || scene().lookup("#guideImg2").isVisible()), "both pictures shown");

		// a saved diagnosis reopened from her history shows its pore picture
		click(scene().lookup("#homeBtn"));
		openHistory(customer);
		waitFor(() -> scene().lookup("#sortDateLabel") != null, 10);
		ListView<?> rows = (ListView<?>) scene().lookup("#sortDateLabel").getParent().getParent().lookup("#listView");
		waitFor(() -> rows.getItems().size() == 2, 5);
		// Opens the first diagnosis, then switches to pore mode. A hidden guide image means the
		// saved picture was loaded.
		fx(() -> rows.getSelectionModel().select(0));
		click(rows);
		waitFor(() -> node("#menuBtn4", ToggleButton.class) != null, 10);
		fx(() -> node("#menuBtn4", ToggleButton.class).fireEvent(new javafx.event.ActionEvent()));
		waitFor(() -> node("#guideImg", Label.class) != null && !node("#guideImg", Label.class).isVisible(), 10);

		// delete both after the confirmation
		click(scene().lookup("#homeBtn"));
		openHistory(customer);
		waitFor(() -> scene().lookup("#allCheckBtn") != null, 10);
		Node list2 = scene().lookup("#allCheckBtn").getParent().getParent();
		waitFor(() -> ((ListView<?>) list2.lookup("#listView")).getItems().size() == 2, 5);
		// Check-all, then delete, in one FX call. The deletion must wait for the confirmation,
		// which the first button of the message gives.
		fx(() -> {
			((ToggleButton) list2.lookup("#allCheckBtn")).fire();
			((Button) list2.lookup("#deleteBtn")).fire();
		});
		waitFor(() -> window("#message") != null, 5);
		assertEquals(2, saved(db, customer).size(), "nothing deleted before the answer");
		fx(() -> window("#message").getScene().getRoot().lookupAll(".button").stream().map(b -> (Button) b).findFirst().get().fire());
		waitFor(() -> saved(db, customer).isEmpty(), 5);
	}
}
