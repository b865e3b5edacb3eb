/*
 * Shows a terms-of-consent popup whose OK button stays disabled while the "disagree" toggle is
 * selected. The FXML loader injects the fields, and initialize does nothing. The caller must then
 * call initView once to fill the text flow from the shared resource bundle, bind the OK button and
 * store the listener. OK notifies the listener and closes the window, while Cancel closes it
 * without any callback.
 */
package ui.controller;

import callback.OnYesNoClickListener;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import ui.SharedData;

public class KoreaConsentFormPopup1 implements Initializable {

    @FXML
    private Label colorFilterLabel;
    @FXML
    private TextFlow textFlowPane;
    @FXML
    private ToggleButton agreeOnBtn;
    @FXML
    private ToggleGroup agreeToggleGroup;
    @FXML
    private ToggleButton agreeOffBtn;
    @FXML
    private Button cancelBtn;
    @FXML
    private Button oklBtn;
    @FXML
    private VBox mainContainer;
    @FXML
    private Label promiseLabel;
    @FXML
    private HBox agreeContainer;

    /**
     * Set only through initView and may stay null, so okBtnAction checks it before calling.
     */
    private OnYesNoClickListener mListener;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    /**
     * Must run after FXML loading, because it touches the injected nodes. Each call appends the
     * whole terms text again, so a second call shows every paragraph twice.
     */
    public void initView(OnYesNoClickListener listener) {
        drawAgreeContents();
        registBindProperties();

        mListener = listener;
    }

    private void registBindProperties() {
        // The bind makes disable follow the off button's selection: OK is disabled exactly while
        // agreeOffBtn is selected. With neither toggle selected, OK is enabled.
        oklBtn.disableProperty().bind(agreeOffBtn.selectedProperty());
    }

    /**
     * Builds the terms as four sections, each a heading in the 14px style followed by body
     * paragraphs in the 12px style. Every string key must exist in the bundle, or getString throws
     * and stops the build part-way.
     */
    private void drawAgreeContents() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        Text text1 = new Text(rb.getString("TermsContentTitle1_1") + "\n\n");
        text1.getStyleClass().add("default-font-14px");
        textFlowPane.getChildren().add(text1);
        Text textSub1_1 = new Text(rb.getString("TermsContent1_1") + "\n\n");
        textSub1_1.getStyleClass().add("default-font-12px");
        textFlowPane.getChildren().add(textSub1_1);
        Text textSub1_2 = new Text(rb.getString("TermsContent1_2") + "\n\n");
        textSub1_2.getStyleClass().add("default-font-12px");
        textFlowPane.getChildren().add(textSub1_2);
        Text textSub1_3 = new Text(rb.getString("TermsContent1_3") + "\n\n");
        textSub1_3.getStyleClass().add("default-font-12px");
        textFlowPane.getChildren().add(textSub1_3);
        Text textSub1_4 = new Text(rb.getString("TermsContent1_4") + "\n\n");
        textSub1_4.getStyleClass().add("default-font-12px");
        textFlowPane.getChildren().add(textSub1_4);
        Text textSub1_5 = new Text(rb.getString("TermsContent1_5") + "\n\n");
        textSub1_5.getStyleClass().add("default-font-12px");
        textFlowPane.getChildren().add(textSub1_5);
        // Three newlines close a section, leaving an extra blank line before the next heading.
        // Paragraphs inside a section use two.
        Text textSub1_6 = new Text(rb.getString("TermsContent1_6") + "\n\n\n");
        textSub1_6.getStyleClass().add("default-font-12px");
        textFlowPane.getChildren().add(textSub1_6);

        Text text2 = new Text(rb.getString("TermsContentTitle1_2") + "\n\n");
        text2.getStyleClass().add("default-font-14px");
        textFlowPane.getChildren().add(text2);
        Text textSub2_1 = new Text(rb.getString("TermsContent1_7") + "\n\n\n");
        textSub2_1.getStyleClass().add("default-font-12px");
        textFlowPane.getChildren().add(textSub2_1);

        Text text3 = new Text(rb.getString("TermsContentTitle1_3") + "\n\n");
        text3.getStyleClass().add("default-font-14px");
        textFlowPane.getChildren().add(text3);
        Text textSub3_1 = new Text(rb.getString("TermsContent1_8") + "\n\n\n");
        textSub3_1.getStyleClass().add("default-font-12px");
        textFlowPane.getChildren().add(textSub3_1);

        Text text4 = new Text(rb.getString("TermsContentTitle1_4") + "\n\n");
        text4.getStyleClass().add("default-font-14px");
        textFlowPane.getChildren().add(text4);
        // The last paragraph has no trailing newline, so no empty space is left at the bottom of
        // the flow.
        Text textSub4_1 = new Text(rb.getString("TermsContent1_9"));
        textSub4_1.getStyleClass().add("default-font-12px");
        textFlowPane.getChildren().add(textSub4_1);
    }


    @FXML
    private void agreeOnBtnClicked(MouseEvent event) {
        // Sets the toggle selected whatever its prior state, so a click never leaves this button
        // deselected.
        agreeOnBtn.selectedProperty().setValue(true);
    }

    @FXML
    private void agreeOffBtnClicked(MouseEvent event) {
        agreeOffBtn.selectedProperty().setValue(true);
    }

    @FXML
    private void cancelBtnAction(ActionEvent event) {
        closeStage();
    }

    @FXML
    private void okBtnAction(ActionEvent event) {
        // The listener runs before the window closes.
        if (mListener != null) {
            mListener.onYesClicked();
        }
        closeStage();
    }

    private void closeStage() {
        // Finds the window through the text flow's scene, so the node must be attached to a shown
        // Stage when this runs.
        Stage stage = (Stage) textFlowPane.getScene().getWindow();
        stage.close();
    }
}
