/*
 * End-to-end tests of customer records, groups and a customer's history, run against the whole
 * program that AppHarness starts once for the class. Seeding and checking go straight through
 * DBUtils, while the screens are driven by calling click handlers or firing controls inside
 * AppHarness.fx on the FX thread. Since dialogs open through Platform.runLater, every step that
 * opens a window or changes the list is followed by popup or waitFor, which poll until the
 * expected state appears. Each test uses names of its own so its customers are told apart from the
 * other tests' in the one shared database, and an after-each step closes any window a failed test
 * left open.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;
import static ui.AppHarness.fx;
import static ui.AppHarness.waitFor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import database.CustomerInfo;
import database.DBUtils;
import database.GroupInfo;
import database.SkinDiagnosisInfo;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ui.controller.MainMenuLayoutController.CurrentMode;
import util.Utils;

/** Customers, groups and a customer's history, through the controllers and DBUtils. */
class CustomerTest {
	/**
	 * Bundle of the running program, so button texts and messages are matched in whatever language
	 * it uses.
	 */
	static ResourceBundle rb;

	@BeforeAll
	static void start() throws Exception {
		AppHarness.standInWebcam();
		AppHarness.start();
		rb = SharedData.getInstance().getResourceBundle();
	}

	// ---- helpers: the screen, its nodes and popups, as a click reaches them

	static Scene main() {
		return SharedData.getInstance().getMainMenuScene();
	}

	/**
	 * Looks up by CSS selector, here always an "#id"; the unchecked cast means a wrong type only
	 * fails where the result is used.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Node> T node(Object in, String id) {
		return (T) (in instanceof Scene ? ((Scene) in).lookup(id) : ((Node) in).lookup(id));
	}

	static void click(Node n) {
		// Calls the node's mouse-click handler directly with a synthetic primary single click at
		// 0,0, so no hit testing happens and the node must have a handler set.
		n.getOnMouseClicked().handle(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null));
	}

	static Button button(Parent root, String key) {
		// Matches the button by its translated text; get() throws when no button in root carries
		// it.
		return (Button) root.lookupAll(".button").stream().filter(b -> rb.getString(key).equals(((Labeled) b).getText())).findFirst().get();
	}

	/** The showing window, other than the main one, whose scene holds the node id. */
	static Parent popup(String id) throws Exception {
		// A one-slot array lets the polling lambda hand out the window it found.
		Parent[] found = new Parent[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// The main stage is skipped, so an id that also exists on the main screen only
				// matches in a separate window; the first showing match wins.
				if (w.isShowing() && w != SharedData.getInstance().getStage() && w.getScene() != null && w.getScene().lookup(id) != null) {
					found[0] = w.getScene().getRoot();
					return true;
				}
			}
			return false;
		}, 15);
		return found[0];
	}

	static void closeOf(Node n) {
		((Stage) n.getScene().getWindow()).close();
	}

	/** The customer list, newly opened from the main menu, narrowed by the search field. */
	static Scene customers(String search) throws Exception {
		// Returning to HOME first makes the following click open the customer list anew rather
		// than reuse the one on screen.
		fx(() -> SharedData.getInstance().getMainMenuController().currentModeProperty().set(CurrentMode.HOME));
		waitFor(() -> SharedData.getInstance().getMainMenuController().getCurrentMode() == CurrentMode.HOME, 5);
		fx(() -> click(main().lookup("#crmContainer")));
		waitFor(() -> main().lookup("#searchView") != null, 10);
		fx(() -> {
			TextField field = node(main(), "#searchView");
			field.setText(search);
			// A key release follows the text change, as typing would, and the list is then
			// compared after it has been narrowed.
			field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false));
		});
		return main();
	}

	@SuppressWarnings("unchecked")
	static List<String> listed() {
		// The list can be missing while the screen is being swapped, which reads as no names
		// rather than an error.
		ListView<CustomerInfo> list = (ListView<CustomerInfo>) main().lookup("#listView");
		return list == null ? List.of() : list.getItems().stream().map(CustomerInfo::getName).collect(Collectors.toList());
	}

	static void waitListed(String... names) throws Exception {
		// Order matters: the names must equal the list exactly, which is how the sort checks work.
		waitFor(() -> listed().equals(List.of(names)), 10);
	}

	/**
	 * A fresh DBUtils per call; the SQLException is wrapped so the helper can be used inside
	 * lambdas.
	 */
	static DBUtils db() {
		try {
			return new DBUtils();
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	static List<CustomerInfo> stored(String search) {
		// Customers whose names match the search, sorted by name ascending.
		return db().getCustomerList("name ASC", search, 1, -1, -1);
	}

	static CustomerInfo addCustomer(String first, String last, String image) throws Exception {
		String name = first + " " + last;
		// The customer folder is made through Utils.makeUserDir, as the program does for a new
		// customer.
		db().addCustomerInfo(new CustomerInfo(image, first, last, name, 20, 0, "", "", 0L, 0L, -1,
				Utils.makeUserDir(name, System.currentTimeMillis()), 0), System.currentTimeMillis());
		// Returns the first stored match, which is why each test uses full names no other test
		// creates.
		return stored(name).get(0);
	}

	static void addSkinDiagnosis(int userId, long date) throws Exception {
		// A skin record with the given time and empty image paths, enough for the list's date sort
		// and the history rows.
		db().addSkinDiagnosisValue(new SkinDiagnosisInfo(0, userId, date, 50, 0.5, 1, 2, 3, 4, 5, 6, 7,
				"", "", "", "", "", "", "", "", "", "", "", "", "", ""), true);
	}

	static int groupId(String name) {
		// -1 when no group has the name; the tests read > 0 as present and < 0 as gone.
		return db().getGroupInfoList().stream().filter(g -> g.getGroupName().equals(name)).mapToInt(GroupInfo::getGroupId).findFirst().orElse(-1);
	}

	/** Opens the customer's history from the list, as a click on its row does. */
	static void openHistory(String name) throws Exception {
		customers(name);
		waitListed(name);
		fx(() -> {
			ListView<?> list = node(main(), "#listView");
			// Selects the only row left by the search, then clicks the list, whose handler opens
			// the selected customer's history.
			list.getSelectionModel().select(0);
			click(list);
		});
		// Waits until the history screen shows this customer's name, not just any history.
		waitFor(() -> main().lookup("#userName") != null && name.equals(((Label) main().lookup("#userName")).getText()), 10);
	}

	/** Checks and returns the message popup's text, then closes it. */
	static String message() throws Exception {
		Parent popup = popup("#message");
		String text = fx(() -> ((Label) popup.lookup("#message")).getText());
		// The hide is queued on the FX thread, so the wait below is what makes sure the message is
		// gone before the next step.
		Utils.hideMessageDialog();
		waitFor(() -> !Utils.isDialogShowing(), 5);
		return text;
	}

	/** Closes what a failed test left open. */
	@AfterEach
	void closePopups() throws Exception {
		AppHarness.closeOtherWindows();
	}

	// ---- customers

	@Test
	void newCustomerWithWebcamPhotoIsStoredAndListed() throws Exception {
		// The group is stored before the edit window opens, so its group list can be expected to
		// contain it.
		db().addGroupInfo(new GroupInfo(-1, "Webcam group"));
		customers("Nadia Webb");
		File shot = new File(Define.getInstance().getWebcamImagePath());
		// Deleting the old shot lets shot.length() > 0 below prove that a new picture was taken.
		shot.delete();
		fx(() -> button(main().getRoot(), "RegistCustomer").fire());
		Parent edit = popup("#firstNameField");
		waitFor(() -> ((ComboBox<?>) node(edit, "#groupChoiceBtn")).getItems().contains("Webcam group"), 10);
		fx(() -> click(node(edit, "#imageContainer")));
		// The camera choice appears in a context menu window, found among the showing windows by
		// its item's text.
		MenuItem cam = fx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
				.flatMap(w -> ((ContextMenu) w).getItems().stream()).filter(i -> i.getText().endsWith("Stand-in webcam")).findFirst().get());
		fx(() -> cam.fire());
		Parent preview = popup("#previewContainer");
		// Waits for the controller, the hidden dim view and a painted preview canvas, so the click
		// below lands on live frames.
		waitFor(() -> SharedData.getInstance().getWebcamController() != null && !node(preview, "#dimView").isVisible()
				&& ViewImageTest.painted((ResizableCanvas) ((Parent) node(preview, "#previewContainer")).getChildrenUnmodifiable().get(0)) > 0, 20);
		// The click goes to the preview container's parent, which is where the capture handler
		// sits in this window.
		fx(() -> click(node(preview, "#previewContainer").getParent()));
		waitFor(() -> shot.length() > 0 && !node(preview, "#useBtn").isDisabled(), 15);
		fx(() -> ((Button) node(preview, "#useBtn")).fire());
		waitFor(() -> node(edit, "#userPicture").isVisible(), 10);
		fx(() -> {
			((TextField) node(edit, "#firstNameField")).setText("Nadia");
			((TextField) node(edit, "#lastNameField")).setText("Webb");
			((ToggleButton) node(edit, "#femaleToggleBtn")).setSelected(true);
			((ChoiceBox<?>) node(edit, "#ageChoiceBtn")).getSelectionModel().select(2);
			((ComboBox<?>) node(edit, "#skinTypeComboBtn")).getSelectionModel().select(1);
			ComboBox<String> group = node(edit, "#groupChoiceBtn");
			group.getSelectionModel().select("Webcam group");
			((TextField) node(edit, "#emailField")).setText("nadia.webb@example.com");
			((TextArea) node(edit, "#memoField")).setText("sensitive skin");
			button(edit, "OK").fire();
		});
		waitListed("Nadia Webb");
		CustomerInfo info = stored("Nadia Webb").get(0);
		// Age index 2 is expected to be stored as 30, and the female toggle and skin type index 1
		// both as 1.
		assertEquals(List.of("Nadia", "Webb", 30, 1, 1, groupId("Webcam group"), "nadia.webb@example.com", "sensitive skin"),
				List.of(info.getFirstName(), info.getLastName(), info.getAge(), info.getGender(), info.getSkinType(), info.getGroupId(),
						info.getEmail(), info.getMemo()));
		BufferedImage photo = ImageIO.read(new File(info.getImagePath()));
		// The photo is checked as a 100 x 100 square, cropped from the webcam shot.
		assertEquals(List.of(100, 100), List.of(photo.getWidth(), photo.getHeight()), "the shot, cropped to a square");
		assertTrue(new File(info.getDirPath()).isDirectory());
	}

	@Test
	void missingNameAndMalformedEmailAreRefused() throws Exception {
		customers("Refused");
		fx(() -> button(main().getRoot(), "RegistCustomer").fire());
		Parent edit = popup("#firstNameField");
		fx(() -> {
			((TextField) node(edit, "#firstNameField")).setText("Refused");
			button(edit, "OK").fire();
		});
		// A first name alone is refused with the "please input" message.
		assertEquals(rb.getString("PleaseInputInfo"), message());
		fx(() -> {
			((TextField) node(edit, "#lastNameField")).setText("Person");
			((TextField) node(edit, "#emailField")).setText("refused@example");
			button(edit, "OK").fire();
		});
		assertEquals(rb.getString("InvalidEmailAddr"), message());
		// After either refusal the edit window stays open, so the user can correct the input.
		assertTrue(fx(() -> edit.getScene().getWindow().isShowing()));
		fx(() -> button(edit, "Cancel").fire());
		// Cancel after the refusals leaves nothing stored.
		assertTrue(stored("Refused").isEmpty());
	}

	@Test
	void searchSortBothWaysSelectAllAndDelete() throws Exception {
		File photo = new File(Define.getInstance().getCustomerProfilePath(), "Mia Sortt.jpg");
		photo.getParentFile().mkdirs();
		// A real photo file lets the test check that deleting customers also deletes their photos.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// Zoe has the later diagnosis (2000000), Adam the earlier (1000000) and Mia none, so each
		// sort order below is predictable.
		addSkinDiagnosis(addCustomer("Zoe", "Sortt", null).getId(), 2_000_000L);
		addSkinDiagnosis(addCustomer("Adam", "Sortt", null).getId(), 1_000_000L);
		addCustomer("Mia", "Sortt", photo.getPath());
		// Outside the search, so it must survive the delete of all listed customers.
		addCustomer("Other", "Person", null);
		Scene s = customers("Sortt");
		waitListed("Adam Sortt", "Mia Sortt", "Zoe Sortt");
		fx(() -> ((ToggleButton) s.lookup("#sortNameLabel")).fire());
		// The first press of the name toggle reverses the name order.
		waitListed("Zoe Sortt", "Mia Sortt", "Adam Sortt");
		fx(() -> ((ToggleButton) s.lookup("#sortDateLabel")).fire());
		// Ascending by date gives Adam then Zoe, with Mia, who has no diagnosis, last.
		waitListed("Adam Sortt", "Zoe Sortt", "Mia Sortt");
		fx(() -> ((ToggleButton) s.lookup("#sortDateLabel")).fire());
		// Descending gives Zoe then Adam, and Mia still last, since customers without a date go
		// last both ways.
		waitListed("Zoe Sortt", "Adam Sortt", "Mia Sortt");

		fx(() -> ((ToggleButton) s.lookup("#allCheckBtn")).fire());
		// Select-all checks only the three listed customers, as the status label shows.
		assertEquals("3 " + rb.getString("ItemsSelected"), fx(() -> ((Label) s.lookup("#statusLabel")).getText()));
		fx(() -> ((Button) s.lookup("#deleteBtn")).fire());
		// button1 is the confirming button of the yes-no popup.
		Parent yes = popup("#button1");
		fx(() -> ((Button) yes.lookup("#button1")).fire());
		waitListed();
		assertTrue(stored("Sortt").isEmpty());
		assertFalse(photo.exists(), "the checked customers' photos go with them");
		assertEquals(1, stored("Other Person").size());
	}

	@Test
	void editFromHistoryRenamesFolderAndPhotoThenDeletes() throws Exception {
		File photo = new File(Define.getInstance().getCustomerProfilePath(), "Edda Old.jpg");
		photo.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		CustomerInfo before = addCustomer("Edda", "Old", photo.getPath());
		openHistory("Edda Old");
		// The edit window opens from a click on the parent of the history's user image.
		fx(() -> click(node(main(), "#userImage").getParent()));
		Parent edit = popup("#firstNameField");
		// Waits until the window is filled with the stored customer before changing any field.
		waitFor(() -> "Edda".equals(((TextField) node(edit, "#firstNameField")).getText()), 10);
		fx(() -> {
			((TextField) node(edit, "#lastNameField")).setText("New");
			((TextArea) node(edit, "#memoField")).setText("renamed");
			button(edit, "OK").fire();
		});
		waitFor(() -> "Edda New".equals(((Label) node(main(), "#userName")).getText()), 10);
		CustomerInfo after = db().getCustomerInfo(before.getId());
		assertEquals(List.of("Edda New", "renamed"), List.of(after.getName(), after.getMemo()));
		// Renaming moves the customer folder: the new one exists and the old path is gone.
		assertTrue(new File(after.getDirPath()).isDirectory() && !new File(before.getDirPath()).exists());
		// The photo file is renamed too, so the old photo path no longer exists.
		assertTrue(new File(after.getImagePath()).isFile() && !photo.exists());

		fx(() -> click(node(main(), "#userImage").getParent()));
		Parent again = popup("#firstNameField");
		// The edit window's delete button asks for confirmation before removing the customer.
		fx(() -> ((Button) node(again, "#deleteBtn")).fire());
		Parent yes = popup("#button1");
		fx(() -> ((Button) yes.lookup("#button1")).fire());
		// After deleting, the program goes back to the customer list, recognised by its search
		// field.
		waitFor(() -> main().lookup("#searchView") != null, 10);
		assertTrue(stored("Edda").isEmpty());
		assertFalse(new File(after.getImagePath()).exists());
	}

	@Test
	void consentPopupKeepsOkOffUntilAllowedAndCancelStays() throws Exception {
		customers("");
		// Starting a diagnosis from the customer list first asks for consent in a popup.
		fx(() -> click(main().lookup("#diagnosisBtnContainer")));
		Parent consent = popup("#oklBtn");
		// OK stays disabled until the agree toggle is on.
		assertTrue(fx(() -> node(consent, "#oklBtn").isDisabled()));
		fx(() -> ((ToggleButton) node(consent, "#agreeOnBtn")).fire());
		assertFalse(fx(() -> node(consent, "#oklBtn").isDisabled()));
		fx(() -> ((Button) node(consent, "#cancelBtn")).fire());
		assertFalse(fx(() -> consent.getScene().getWindow().isShowing()));
		// Cancel closes the popup and leaves the program in customer mode.
		assertEquals(CurrentMode.CUSTOMER, SharedData.getInstance().getMainMenuController().getCurrentMode());
	}

	// ---- groups

	@Test
	void groupsNewRenameDeleteAssignAndFilter() throws Exception {
		addCustomer("Gina", "Grouped", null);
		addCustomer("Hugo", "Grouped", null);
		Scene s = customers("Gina Grouped");
		waitListed("Gina Grouped");
		fx(() -> button(s.getRoot(), "EditGroup").fire());
		Parent groups = popup("#newGroupBtn");
		// "TEAM a" differs from "Team A" only in letter case and is refused as an existing name;
		// the refused input window is then closed by hand.
		for (String name : new String[] {"Team A", "TEAM a", "Team C"}) {
			fx(() -> ((Button) node(groups, "#newGroupBtn")).fire());
			Parent input = popup("#textField");
			fx(() -> {
				((TextField) node(input, "#textField")).setText(name);
				((Button) node(input, "#okBtn")).fire();
			});
			if (name.equals("TEAM a")) {
				assertEquals(rb.getString("ExistGroupName"), message());
				fx(() -> closeOf(input));
			}
		}
		// The last group is awaited so the renames below start from three stored groups.
		waitFor(() -> groupId("Team C") > 0, 5);
		// a change of letter case alone is a rename too
		for (String[] step : new String[][] {{"Team A", "TEAM A"}, {"TEAM A", "Team B"}}) {
			check(groups, step[0]);
			fx(() -> ((Button) node(groups, "#renameBtn")).fire());
			Parent rename = popup("#textField");
			fx(() -> {
				((TextField) node(rename, "#textField")).setText(step[1]);
				((Button) node(rename, "#okBtn")).fire();
			});
			// Each rename is awaited before the next, since the second starts from the name the
			// first gave.
			waitFor(() -> groupId(step[1]) > 0, 5);
		}
		// After the renames no group named "Team A" is left.
		assertEquals(-1, groupId("Team A"));
		check(groups, "Team C");
		// Team C is deleted after a yes in the confirmation popup.
		fx(() -> ((Button) node(groups, "#deleteBtn")).fire());
		Parent yes = popup("#button1");
		fx(() -> ((Button) yes.lookup("#button1")).fire());
		waitFor(() -> groupId("Team C") < 0, 5);
		fx(() -> closeOf(groups));

		// The search still shows only Gina, so select-all and the assignment reach her alone and
		// Hugo keeps -1.
		fx(() -> ((ToggleButton) s.lookup("#allCheckBtn")).fire());
		fx(() -> ((Button) s.lookup("#assignGroupBtn")).fire());
		Parent assign = popup("#listView");
		check(assign, "Team B");
		// A click on the group's row assigns it at once, with no extra confirmation.
		assertEquals(groupId("Team B"), stored("Gina Grouped").get(0).getGroupId());
		assertEquals(-1, stored("Hugo Grouped").get(0).getGroupId());

		customers("Grouped");
		waitListed("Gina Grouped", "Hugo Grouped");
		fx(() -> {
			ComboBox<GroupInfo> combo = node(main(), "#groupComboBtn");
			combo.getSelectionModel().select(combo.getItems().stream().filter(g -> g.getGroupName().equals("Team B")).findFirst().get());
		});
		// Choosing Team B in the group filter leaves only its member in the list.
		waitListed("Gina Grouped");
	}

	/** Clicks the named group's row in a group list window. */
	@SuppressWarnings("unchecked")
	static void check(Parent window, String group) throws Exception {
		fx(() -> {
			ListView<GroupInfo> list = node(window, "#listView");
			// Clearing first makes the click act on this one row only.
			list.getSelectionModel().clearSelection();
			list.getSelectionModel().select(list.getItems().stream().filter(g -> g.getGroupName().equals(group)).findFirst().get());
			click(list);
		});
	}

	// ---- a customer's history

	@Test
	void historyListsDiagnosesTakesPictureAndStartsDiagnosis() throws Exception {
		CustomerInfo info = addCustomer("Hana", "History", null);
		addSkinDiagnosis(info.getId(), 1_000_000L);
		addSkinDiagnosis(info.getId(), 2_000_000L);
		openHistory("Hana History");
		// Both stored diagnoses show as history rows.
		waitFor(() -> ((ListView<?>) node(main(), "#listView")).getItems().size() == 2, 10);

		fx(() -> ((ToggleButton) node(main(), "#imageManagementBtn")).fire());
		// The test expects the second mode entry to file pictures under "Pore".
		fx(() -> ((ComboBox<?>) node(main(), "#modeComboBtn")).getSelectionModel().select(1));
		fx(() -> click(node(main(), "#takePictureBtn")));
		Parent preview = popup("#previewContainer");
		waitFor(() -> CameraData.getInstance().isPreviewVisible(), 15);
		Thread.sleep(2000); // the device's first frames: a click before them is lost when they arrive
		fx(() -> click(node(preview, "#previewContainer")));
		waitFor(() -> !node(preview, "#useBtn").isDisabled(), 15);
		fx(() -> ((Button) node(preview, "#useBtn")).fire());
		// The picture is stored in the database under Pore for this customer.
		waitFor(() -> db().getImageListFromImageManagement(info.getId(), 1, "Pore").size() == 1, 10);
		String path = db().getImageListFromImageManagement(info.getId(), 1, "Pore").get(0).getFilePath();
		// The stored path is relative to the customer folder.
		assertTrue(new File(info.getDirPath(), path).length() > 0);

		fx(() -> click(button(main().getRoot(), "MoveDiagnosisScreen")));
		Parent consent = popup("#oklBtn");
		// Agreeing and pressing OK in one FX job, since OK is disabled until agree is on.
		fx(() -> {
			((ToggleButton) node(consent, "#agreeOnBtn")).fire();
			((Button) node(consent, "#oklBtn")).fire();
		});
		waitFor(() -> SharedData.getInstance().getMainMenuController().getCurrentMode() == CurrentMode.DIAGNOSIS, 10);
		// The diagnosis starts for the customer whose history was open.
		assertEquals(info.getId(), SharedData.getInstance().getCurrentCustomerInfo().getId());
		// Returns to HOME so the next test starts from the main menu.
		fx(() -> SharedData.getInstance().getMainMenuController().currentModeProperty().set(CurrentMode.HOME));
	}
}
