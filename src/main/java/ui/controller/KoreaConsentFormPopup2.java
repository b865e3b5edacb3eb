/*
 * Shows a two-part consent popup with fixed text, where each part has its own agree and disagree
 * toggle pair. initialize draws the text and binds the OK button, so callers only need setListener
 * after loading. OK is disabled while either part's disagree toggle is selected. Both OK and
 * Cancel close the window first and then report yes or no to the listener, if one is set.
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
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

public class KoreaConsentFormPopup2 implements Initializable {

    @FXML
    private VBox mainContainer;

    @FXML
    private ToggleGroup agreeToggleGroup;

    @FXML
    private Button cancelBtn;

    @FXML
    private Button oklBtn;

    @FXML
    private Label colorFilterLabel;

    @FXML
    private TextFlow textFlowPane1;

    @FXML
    private TextFlow textFlowPane2;

    @FXML
    private HBox agreeContainer1;

    @FXML
    private ToggleButton agreeOnBtn1;

    @FXML
    private ToggleButton agreeOffBtn1;

    @FXML
    private HBox agreeContainer11;

    @FXML
    private ToggleButton agreeOnBtn2;

    @FXML
    private ToggleGroup agreeToggleGroup1;

    @FXML
    private ToggleButton agreeOffBtn2;

    /**
     * Optional and may stay null. Both button handlers check it before calling.
     */
    private OnYesNoClickListener listener;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        drawAgreeContents();
        registBindProperties();
    }

    public void setListener(OnYesNoClickListener listener) {
        this.listener = listener;
    }

    private void registBindProperties() {
        // Uses an OR of the two off selections. For example, with off1 selected and on2 selected
        // the result is true and OK is disabled, and only on1 together with on2 enables it.
        oklBtn.disableProperty().bind(agreeOffBtn1.selectedProperty().or(agreeOffBtn2.selectedProperty()));
    }

    /**
     * Heading lines use size 12. Body lines use 10, some of them indented, and the required-field
     * prefixes are drawn in colour b6a07b.
     */
    private void drawAgreeContents() {
        addText(textFlowPane1, "수집항목·수집 및 이용항목\n", 12, "000000", false);
        addText(textFlowPane1, "(필수)", 10, "b6a07b", false);
        addText(textFlowPane1, "이름, 나이, 성별 : 본인식별\n", 10, "000000", true);
        addText(textFlowPane1, "(필수)", 10, "b6a07b", false);
        addText(textFlowPane1, "이메일 주소 : 분석 결과 전송, 서비스 이용과 관련된 안내사항 전달, 불만처리 등 원활한 의사소통 경로 확보\n", 10, "000000", true);
        addText(textFlowPane1, "(필수)", 10, "b6a07b", false);
        // addText treats any size other than exactly 12 as the 10px style, so this line renders
        // like the other body lines.
        addText(textFlowPane1, "피부타입 : 분석을 위한 활용\n", 100, "000000", true);
        addText(textFlowPane1, "(선택)", 10, "000000", false);
        addText(textFlowPane1, "사진 : 본인식별\n\n", 10, "000000", true);

        addText(textFlowPane1, "보유 및 이용기간\n", 12, "000000", false);
        addText(textFlowPane1, "동의 철회 시 까지", 10, "000000", false);

        addText(textFlowPane2, "수집항목\n", 12, "000000", false);
        addText(textFlowPane2, "피부사진, 기기 측정 등으로 부터 얻어진 피부 정보(총 8가지 : 수분, 유분, 모공, 색소침착, 탄력, 트러블, 주름, 민감)\n\n", 10, "000000", false);

        addText(textFlowPane2, "수집 및 이용 항목\n", 12, "000000", false);
        addText(textFlowPane2, "피부 측정 및 평가, 피부관련 상담\n\n", 10, "000000", false);

        addText(textFlowPane2, "보유 및 이용기간\n", 12, "000000", false);
        addText(textFlowPane2, "동의 철회 시 까지\n", 10, "000000", false);
    }

    /**
     * fontSize only chooses between two CSS classes and is never applied as a point size.
     * fontColor is a hex string passed to Color.web, which throws on an unparsable value.
     */
    private void addText(Pane pane, String content, int fontSize, String fontColor, boolean isIndent) {
        Text text = new Text(content);
        if (fontSize == 12) {
            text.getStyleClass().add("default-font-12px");
        } else {
            text.getStyleClass().add("default-font-10px");
        }

        if (isIndent) {
            // Indentation is a 5-pixel horizontal translate that moves the text visually without
            // changing its layout.
            text.setStyle("-fx-translate-x:5;");
        }
        text.setFill(Color.web(fontColor));
        pane.getChildren().add(text);
    }

    @FXML
    private void cancelBtnAction(ActionEvent event) {
        // The window is closed before the listener runs, so a listener that opens another window
        // does so after this one has gone.
        closeStage();
        if (listener != null) {
            listener.onNoClicked();
        }
    }

    @FXML
    private void okBtnAction(ActionEvent event) {
        closeStage();
        if (listener != null) {
            listener.onYesClicked();
        }
    }

    @FXML
    private void agreeOnBtnClicked1(MouseEvent event) {
        agreeOnBtn1.selectedProperty().setValue(true);
    }

    @FXML
    private void agreeOffBtnClicked1(MouseEvent event) {
        agreeOffBtn1.selectedProperty().setValue(true);
    }

    @FXML
    private void agreeOnBtnClicked2(MouseEvent event) {
        agreeOnBtn2.selectedProperty().setValue(true);
    }

    @FXML
    private void agreeOffBtnClicked2(MouseEvent event) {
        agreeOffBtn2.selectedProperty().setValue(true);
    }

    private void closeStage() {
        // Reaches the Stage through textFlowPane1's scene, which assumes the pane is shown inside
        // a Stage.
        Stage stage = (Stage) textFlowPane1.getScene().getWindow();
        stage.close();
    }

}
