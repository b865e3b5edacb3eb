/*
 * Builds the product-setting screen by filling tile panes with product thumbnails, one per
 * measurement and condition, for the last connected device's serial. initialize reads that serial
 * from settings, sets section flags from its lens code and decides whether thumbnails are
 * editable; initView must be called afterward to create the tiles. Each tile loads
 * product_thumbnail.fxml, configures its ProductThumbnailController with serial, mode, condition
 * and type "skin", and adds it to a pane before calling the controller's initView. Only the skin
 * section is built here, and when its flag is off the skin container is removed from the root.
 */
package ui.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

import ui.AramLite;
import ui.SharedData;

import util.SerialInfo;
import util.SerialUtil;
import util.SettingUtil;
import util.TextUtils;

/**
 * FXML Controller class
 */
public class ProductSettingLayoutController implements Initializable {

    private static final String TAG = ProductSettingLayoutController.class.getSimpleName();
    @FXML
    private TilePane skinGoodTilePane;
    @FXML
    private VBox skinContainer;
    @FXML
    private TilePane skinIntensiveTilePane;
    @FXML
    private TilePane skinCareneededTilePane;
    @FXML
    private TilePane hair2GoodTilePane;
    @FXML
    private TilePane hair2IntensiveTilePane;
    @FXML
    private TilePane hair2CareneededTilePane;
    @FXML
    private VBox hair2Container;
    @FXML
    private TilePane hydrationTilePane;
    @FXML
    private TilePane sebumTilePane;
    @FXML
    private VBox hair3Container;
    @FXML
    private TilePane hair3GoodTilePane;
    @FXML
    private TilePane hair3IntensiveTilePane;
    @FXML
    private TilePane hair3CareneededTilePane;
    @FXML
    private VBox rootContainer;
    @FXML
    private Label hair202Title;

    /**
     * Section flags set by refreshMenuContainerVisible; initView reads isSkinAdded to decide
     * whether the skin section is built or removed.
     */
    private boolean isSkinAdded = false;
    private boolean isHair2Added = false;
    private boolean isHair3Added = false;
    private String lastSerial;
    /**
     * Passed to every thumbnail through setEnableEdit; it is computed in initialize after the
     * serial is known.
     */
    private boolean isProductEditable = false;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // An empty default means no device was recorded, which turns every section flag on.
        lastSerial = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
        refreshMenuContainerVisible();
        // Must run after lastSerial is set, because it looks up serial info from it.
        isProductEditable = isEditableRecommendProduct();
    }

    /**
     * Returns true only when the serial info has an empty zip name; any non-empty zip gives false
     * whatever the version is.
     */
    private boolean isEditableRecommendProduct() {
        SerialInfo info = SerialUtil.getSerialInfos(lastSerial);
        String zip = info.getZipName();
        String version = info.getProductVersion();

        if (TextUtils.isEmpty(zip)) {
            return true;
        }
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        return false;

    }

    /**
     * Lens type 0 enables skin, 1 hair2, 2 hair3, 3 both hair sections, and any other value all
     * three. Flags are only ever set to true. For example, type 3 leaves skin false, so initView
     * removes the skin container. charAt(3) needs a serial of at least four characters; a shorter
     * non-empty one throws StringIndexOutOfBoundsException.
     */
    private void refreshMenuContainerVisible() {
        if(lastSerial.isEmpty()) {
            isSkinAdded = true;
            isHair2Added = true;
            isHair3Added = true;
        } else {
            // lens type is encoded in the fourth character of the serial
            char lensCode = lastSerial.charAt(3);
            int lensType = SerialUtil.getLensType(lensCode);

            if(lensType == 0) {
                isSkinAdded = true;
            } else if (lensType == 1){
                isHair2Added = true;
            } else if (lensType == 3) {
                isHair2Added = isHair3Added = true;
            } else if (lensType == 2) {
                isHair3Added = true;
            } else {
                isSkinAdded = isHair2Added = isHair3Added = true;
            }
        }
    }

    /**
     * Adds three hydration tiles, three sebum tiles and five skin tiles for each of three
     * conditions, 21 thumbnails in all. Each call adds them again, so it is meant to run once.
     */
    public void initView() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        if(isSkinAdded) {

            //add hydration,sebum title & condition
            addHydrationTileItem(rb.getString("HydrationMoist"),"moisture",hydrationTilePane);
            addHydrationTileItem(rb.getString("Normal"),"normal",hydrationTilePane);
            addHydrationTileItem(rb.getString("HydrationDry"),"dry",hydrationTilePane);

            addSebumTileItem(rb.getString("Oily"),"oily",sebumTilePane);
            addSebumTileItem(rb.getString("Combination"),"combination",sebumTilePane);
            addSebumTileItem(rb.getString("Dry"),"dry",sebumTilePane);

            addSkinTileItem("good",skinGoodTilePane);
            addSkinTileItem("intensivecare",skinIntensiveTilePane);
            addSkinTileItem("careneeded",skinCareneededTilePane);
        } else {
            rootContainer.getChildren().remove(skinContainer);
        }

    }

    /**
     * The mode key is always "moisture", and only the condition and caption vary. The caption sits
     * above the thumbnail in a VBox with a 24px minimum height. controller.initView runs after the
     * node is attached, and a load failure is printed and the tile skipped.
     */
    private void addHydrationTileItem(String labelStr, String condition,TilePane container) {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        String modeNames = rb.getString("Hydration");
        String mode = "moisture";

        try {
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/product_thumbnail.fxml"),SharedData.getInstance().getResourceBundle());
            Parent root = loader.load();
            ProductThumbnailController controller = loader.getController();

            controller.setEnableEdit(isProductEditable);
            controller.setSerialNumber(lastSerial);
            controller.setModeLabel(modeNames);
            controller.setMode(mode);
            controller.setCondition(condition);
            controller.setType("skin");
            Node node = controller.getContainer();

            VBox vbox = new VBox();
            Label label = new Label(labelStr);
            label.setStyle("-fx-text-fill:white;-fx-font-size:12px;");
            label.minHeightProperty().setValue(24);
            vbox.getChildren().add(label);
            vbox.getChildren().add(node);
            container.getChildren().add(vbox);
            controller.initView();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Same as the hydration tile, but with mode key "Sebum" and the Sebum mode label.
     */
    private void addSebumTileItem(String labelStr, String condition,TilePane container) {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        String modeNames = rb.getString("Sebum");
        String mode = "Sebum";

        try {
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/product_thumbnail.fxml"),SharedData.getInstance().getResourceBundle());
            Parent root = loader.load();
            ProductThumbnailController controller = loader.getController();

            controller.setEnableEdit(isProductEditable);
            controller.setSerialNumber(lastSerial);
            controller.setModeLabel(modeNames);
            controller.setMode(mode);
            controller.setCondition(condition);
            controller.setType("skin");
            Node node = controller.getContainer();

            VBox vbox = new VBox();
            Label label = new Label(labelStr);
            label.setStyle("-fx-text-fill:white;-fx-font-size:12px;");
            label.minHeightProperty().setValue(24);
            vbox.getChildren().add(label);
            vbox.getChildren().add(node);
            container.getChildren().add(vbox);
            controller.initView();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Two parallel arrays pair each display name with its mode key by index. The fifth entry shows
     * the Hemoglobin text but uses the key "Sensitivity". These thumbnails are added without a
     * caption.
     */
    private void addSkinTileItem(String condition,TilePane container) {

        ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        String[] modeNames = {rb.getString("Pore"),
            rb.getString("Melanin"),
            rb.getString("Trouble"),
            rb.getString("Wrinkle"),
            rb.getString("Hemoglobin")};

        String[] mode = {"Pore",
            "Melanin",
            "Trouble",
            "Wrinkle",
            "Sensitivity"
        };



        // A load failure is printed and only that tile is skipped; the loop goes on with the next
        // mode.
        for (int i = 0; i < modeNames.length; ++i) {
            try {
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/product_thumbnail.fxml"),SharedData.getInstance().getResourceBundle());
                Parent root = loader.load();
                ProductThumbnailController controller = loader.getController();

                controller.setEnableEdit(isProductEditable);
                controller.setSerialNumber(lastSerial);
                controller.setModeLabel(modeNames[i]);
                controller.setMode(mode[i]);
                controller.setCondition(condition);
                controller.setType("skin");
                Node node = controller.getContainer();

                container.getChildren().add(node);
                controller.initView();

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }



}
