/*
 * Exercises the view screen and image management, using CustomerTest's lookup helpers on the main
 * scene. shoot() clicks a guide image to start the preview, waits until the canvas shows painted
 * pixels, clicks the preview to take the shot, and then expects one more file in the save folder.
 * The view test then walks the split layouts, pen, eraser, zoom, Save, and leaving with a
 * confirmation. Image management reaches the layout's controller through the grid's cell factory,
 * imports pictures through its private importImage, then checks the memo, compare and delete flows
 * against the database and the grid.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;
import static ui.AppHarness.fx;
import static ui.AppHarness.waitFor;
import static ui.CustomerTest.button;
import static ui.CustomerTest.main;
import static ui.CustomerTest.node;
import static ui.CustomerTest.popup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

import database.CustomerInfo;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.*;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.controlsfx.control.GridView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ui.controller.ImageManagementLayoutController;
import ui.controller.MainMenuLayoutController.CurrentMode;

/** The view screen and image management, through the controllers and DBUtils. */
class ViewImageTest {

	@BeforeAll
	static void start() throws Exception {
		AppHarness.standInWebcam();
		AppHarness.start();
		// CustomerTest's static helpers read its rb field, which is set here after the program has
		// started.
		CustomerTest.rb = SharedData.getInstance().getResourceBundle();
	}

	/** A mouse event fired at a node, so the handler sees the node as its source; x, y are in the node. */
	static void mouse(Node n, javafx.event.EventType<MouseEvent> type, MouseButton button, double x, double y) {
		// The point is turned into scene coordinates, so x, y are local to the node.
		Point2D p = n.localToScene(x, y);
		// The primary or secondary down flag is set to match the button.
		n.fireEvent(new MouseEvent(type, p.getX(), p.getY(), 0, 0, button, 1, false, false, false, false,
				button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, true, false, false, null));
	}

	static void click(Node n, MouseButton button) {
		mouse(n, MouseEvent.MOUSE_CLICKED, button, 5, 5);
	}

	static File[] files(String dir) {
		File[] list = new File(dir).listFiles();
		// A missing folder gives null from listFiles, returned here as an empty array.
		return list == null ? new File[0] : list;
	}

	static int painted(ResizableCanvas canvas) {
		// A transparent fill keeps the unpainted area at alpha 0.
		SnapshotParameters params = new SnapshotParameters();
		params.setFill(Color.TRANSPARENT);
		PixelReader px = canvas.snapshot(params, null).getPixelReader();
		int n = 0;
		// Samples every second pixel both ways: a fully painted 100 by 100 canvas counts 50 × 50 =
		// 2500.
		for (int y = 0; y < canvas.getHeight(); y += 2) {
			for (int x = 0; x < canvas.getWidth(); x += 2) {
				// The top byte of the ARGB value is the alpha.
				n += px.getArgb(x, y) >>> 24 != 0 ? 1 : 0;
			}
		}
		return n;
	}

	static ContextMenu contextMenu() {
		// A showing ContextMenu is itself a Window.
		return (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().orElse(null);
	}

	static void menuItem(String key) throws Exception {
		waitFor(() -> contextMenu() != null, 5);
		String text = SharedData.getInstance().getResourceBundle().getString(key);
		fx(() -> {
			ContextMenu menu = contextMenu();
			// The item is matched by its localized text, and the menu is hidden after it fires.
			menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().get().fire();
			menu.hide();
		});
	}

	static void openView() throws Exception {
		// Going HOME first lets the view container's click load the view screen again.
		fx(() -> SharedData.getInstance().getMainMenuController().setCurrentMode(CurrentMode.HOME));
		waitFor(() -> SharedData.getInstance().getMainMenuController().getCurrentMode() == CurrentMode.HOME, 5);
		fx(() -> CustomerTest.click(main().lookup("#viewContainer")));
		waitFor(() -> main().lookup("#oneGuideImg") != null, 10);
	}

	/** A click on the guide starts the preview, a click on the preview shoots; the shot lands in the slot. */
	static File shoot(String dir, Node guide, Node preview) throws Exception {
		int before = files(dir).length;
		fx(() -> click(guide, MouseButton.PRIMARY));
		// a user shoots once the stream shows
		waitFor(() -> CameraData.getInstance().isPreviewVisible() && painted((ResizableCanvas) preview) > 0, 15);
		fx(() -> click(preview, MouseButton.PRIMARY));
		waitFor(() -> !CameraData.getInstance().isPreviewVisible() && files(dir).length == before + 1
				&& !main().lookup("#saveBtn").isDisabled(), 15);
		// The guide hides once its slot holds a picture.
		assertFalse(fx(() -> guide.isVisible()));
		File shot = files(dir)[0];
		assertEquals(640, ImageIO.read(shot).getWidth());
		return shot;
	}

	// ---- view screen

	@Test
	void viewShootsFromDeviceShowsPartitionsDrawsErasesZoomsAndAsksBeforeLeaving() throws Exception {
		openView();
		Pane one = node(main(), "#onePreviewContainer");
		shoot(Define.getInstance().getSkinViewImageSavePath(), node(main(), "#oneGuideImg"), one.getChildren().get(0));

		// Two-way split: the shot fills the left slot, and the right guide still shows.
		fx(() -> ((ToggleButton) node(main(), "#twoPartitionBtn")).fire());
		assertFalse(fx(() -> node(main(), "#twoLeftguideImage").isVisible()), "the shot shows on the left");
		assertTrue(fx(() -> node(main(), "#twoRightGuideImage").isVisible()));
		// Four-way split: the shot fills the top-left slot, and the other guides still show.
		fx(() -> ((ToggleButton) node(main(), "#fourPartitionBtn")).fire());
		assertFalse(fx(() -> node(main(), "#fourLTGuideImage").isVisible()));
		assertTrue(fx(() -> node(main(), "#fourRTGuideImage").isVisible() && node(main(), "#fourRBGuideImage").isVisible()));

		ResizableCanvas canvas = fx(() -> (ResizableCanvas) ((Pane) node(main(), "#drawingPane")).getChildren().stream()
				.filter(n -> n instanceof ResizableCanvas).findFirst().get());
		fx(() -> ((ToggleButton) node(main(), "#penBtn")).fire());
		// Pen mode disables the split buttons.
		waitFor(() -> node(main(), "#twoPartitionBtn").isDisabled(), 5);
		fx(() -> {
			// Press, drag and release draw a line from (20, 20) to (200, 120).
			mouse(canvas, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 20, 20);
			mouse(canvas, MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 200, 120);
			mouse(canvas, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 200, 120);
		});
		assertTrue(fx(() -> painted(canvas)) > 20, "the pen draws a line");
		fx(() -> button(main().getRoot(), "Eraser").fire());
		assertEquals(0, fx(() -> painted(canvas)), "the eraser clears it");
		// A 2 px resize makes the canvas redraw.
		fx(() -> canvas.setWidth(canvas.getWidth() - 2));
		assertEquals(0, fx(() -> painted(canvas)), "a resize brings no erased line back");
		fx(() -> ((ToggleButton) node(main(), "#penBtn")).fire());

		// A right-click on the top-left picture opens its context menu.
		fx(() -> click(((Pane) node(main(), "#fourLTPreviewContainer")).getChildren().get(0), MouseButton.SECONDARY));
		menuItem("Zoom");
		Parent zoom = popup("#zoomRatioBtn");
		assertNotNull(fx(() -> ((ImageView) ((ScrollPane) node(zoom, "#scrollPane")).getContent()).getImage()));
		// The "+" button steps the zoom choice from index 0 to 1.
		fx(() -> ((Button) zoom.lookupAll(".button").stream().filter(b -> "+".equals(((Button) b).getText())).findFirst().get()).fire());
		assertEquals(1, fx(() -> ((ChoiceBox<?>) node(zoom, "#zoomRatioBtn")).getSelectionModel().getSelectedIndex()));
		fx(() -> ((Stage) zoom.getScene().getWindow()).close());

		// Save writes the view as the PNG file the dialog proposes
		SettingsTest.choose(() -> ((Button) main().lookup("#saveBtn")).fire(), null, true, "View Picture");
		// Because the four-way split is active, the file is named SKINVIEW_Split4_ followed by 8
		// and 6 digits.
		waitFor(() -> List.of(files(Define.getInstance().getSkinSnapShotDirPath())).stream()
				.anyMatch(f -> f.getName().matches("SKINVIEW_Split4_\\d{8}_\\d{6}\\.png") && f.length() > 0), 10);
		popup("#message");
		AppHarness.closeOtherWindows();

		fx(() -> CustomerTest.click(main().lookup("#homeBtn").getParent()));
		// Leaving the view asks first; button1 is the OK that leaves.
		Parent ask = popup("#button1");
		assertEquals(CurrentMode.VIEW, SharedData.getInstance().getMainMenuController().getCurrentMode(), "photos are kept until OK");
		fx(() -> ((Button) node(ask, "#button1")).fire());
		waitFor(() -> SharedData.getInstance().getMainMenuController().getCurrentMode() == CurrentMode.HOME, 5);
	}

	@Test
	void viewShootsHairLossFromWebcamAndReleasesIt() throws Exception {
		try {
			// The HAIR2 type switches the view to the webcam; the finally block restores HOME and
			// the skin type.
			fx(() -> SharedData.getInstance().setCurrentDiagType(SharedData.HAIR2_TYPE));
			openView();
			Pane one = node(main(), "#onePreviewContainer");
			File shot = shoot(Define.getInstance().getHairViewImageSavePath(), node(main(), "#oneGuideImg"), one.getChildren().get(0));
			assertTrue(shot.getName().startsWith("HAIRVIEW_II_HairLoss_VGA_"), shot.getName());
			// After the shot the webcam instance is released to null.
			waitFor(() -> SharedData.getInstance().getWebCamInstance() == null, 5);
		} finally {
			fx(() -> {
				SharedData.getInstance().getMainMenuController().setCurrentMode(CurrentMode.HOME);
				SharedData.getInstance().setCurrentDiagType(SharedData.SKIN_TYPE);
			});
		}
	}

	// ---- image management

	@Test
	void imageManagementImportsWithMemoComparesAndDeletes() throws Exception {
		CustomerInfo info = CustomerTest.addCustomer("Ima", "Grid", null);
		CustomerTest.openHistory("Ima Grid");
		fx(() -> ((ToggleButton) node(main(), "#imageManagementBtn")).fire());
		// Entry 1 of the mode combo; the database queries below use mode 1 with "Pore".
		fx(() -> ((ComboBox<?>) node(main(), "#modeComboBtn")).getSelectionModel().select(1));
		// the grid's cell factory belongs to the layout's controller
		Object factory = fx(() -> ((GridView<?>) ((Pane) node(main(), "#gridViewContainer")).getChildren().get(0)).getCellFactory());
		// The cell factory's this$0 field leads to the controller that owns the grid.
		Field outer = factory.getClass().getDeclaredField("this$0");
		outer.setAccessible(true);
		ImageManagementLayoutController controller = (ImageManagementLayoutController) outer.get(factory);
		assertFalse(fx(() -> node(main(), "#importBtn").isDisabled()));

		File picture = new File("import.png");
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB), "png", picture);
		// The Import button's handler without its file chooser: the picked file is copied, stored and listed.
		Method importImage = ImageManagementLayoutController.class.getDeclaredMethod("importImage", File.class);
		importImage.setAccessible(true);
		for (int i = 0; i < 2; i++) {
			fx(() -> {
				importImage.invoke(controller, picture);
				// Each import is followed by a refresh of the Pore thumbnails.
				controller.refreshThumbnailList("Pore", true);
				return null;
			});
			Thread.sleep(1100);
		}
		assertEquals(2, CustomerTest.db().getImageListFromImageManagement(info.getId(), 1, "Pore").size());
		waitFor(() -> main().getRoot().lookupAll(".grid-cell").stream().filter(c -> ((Cell<?>) c).getItem() != null).count() == 2, 10);
		Node grid = fx(() -> ((Pane) node(main(), "#gridViewContainer")).getChildren().get(0));
		Node thumbnail = fx(() -> ((Cell<?>) grid.lookupAll(".grid-cell").iterator().next()).getGraphic());
		// The same graphic after 500 ms shows the grid is not rebuilding its cells.
		Thread.sleep(500);
		assertSame(thumbnail, fx(() -> ((Cell<?>) grid.lookupAll(".grid-cell").iterator().next()).getGraphic()), "the grid settles");
		assertNotNull(fx(() -> ((ImageView) thumbnail.lookup(".image-view")).getImage()));

		TextArea memo = node(main(), "#descriptionField");
		// Focus goes to the stage first, so the focus moves below take effect.
		fx(() -> SharedData.getInstance().getStage().requestFocus());
		waitFor(() -> SharedData.getInstance().getStage().isFocused(), 5);
		fx(() -> {
			memo.requestFocus();
			memo.setText("left cheek");
			// Moving focus away from the memo after typing keeps the text with the picture it was
			// typed for.
			node(main(), "#importBtn").requestFocus();
		});
		List<Node> cells = fx(() -> List.copyOf(grid.lookupAll(".grid-cell")).stream().filter(c -> ((Cell<?>) c).getItem() != null).toList());
		fx(() -> click(((Cell<?>) cells.get(1)).getGraphic(), MouseButton.PRIMARY));
		// The second picture has no memo; going back to the first shows "left cheek" again.
		waitFor(() -> memo.getText().isEmpty(), 5);
		fx(() -> click(((Cell<?>) cells.get(0)).getGraphic(), MouseButton.PRIMARY));
		waitFor(() -> "left cheek".equals(memo.getText()), 5);

		Button compare = node(main(), "#compareBtn");
		fx(() -> ((ToggleButton) grid.lookupAll("#checkBtn").iterator().next()).fire());
		// One checked picture leaves Compare disabled; a second check enables it.
		assertTrue(fx(() -> compare.isDisabled()), "one checked picture is no comparison");
		fx(() -> grid.lookupAll("#checkBtn").stream().map(b -> (ToggleButton) b).filter(b -> !b.isSelected()).findFirst().get().fire());
		waitFor(() -> !compare.isDisabled(), 5);
		fx(() -> compare.fire());
		Parent dialog = popup("#imageContainer1");
		// A two-picture comparison fills imageView2 and leaves the third container unmanaged.
		assertTrue(fx(() -> Objects.nonNull(((ImageView) node(dialog, "#imageView2")).getImage()) && !node(dialog, "#imageContainer3").isManaged()));
		fx(() -> ((Stage) dialog.getScene().getWindow()).close());

		// The stored path is relative to the customer's folder.
		File first = CustomerTest.db().getImageListFromImageManagement(info.getId(), 1, "Pore").stream()
				.map(i -> new File(info.getDirPath(), i.getFilePath())).findFirst().get();
		fx(() -> click(grid.lookupAll(".grid-cell").stream().map(c -> ((Cell<?>) c))
				.filter(c -> c.getItem() != null && first.equals(((ImageManagementThumbnailInfo) c.getItem()).getFile()))
				.findFirst().get().getGraphic(), MouseButton.SECONDARY));
		menuItem("Delete");
		// Delete removes the database row and the file, and the grid keeps one filled cell.
		waitFor(() -> CustomerTest.db().getImageListFromImageManagement(info.getId(), 1, "Pore").size() == 1 && !first.exists(), 5);
		waitFor(() -> grid.lookupAll(".grid-cell").stream().filter(c -> ((Cell<?>) c).getItem() != null).count() == 1, 5);
		fx(() -> SharedData.getInstance().getMainMenuController().setCurrentMode(CurrentMode.HOME));
	}
}
