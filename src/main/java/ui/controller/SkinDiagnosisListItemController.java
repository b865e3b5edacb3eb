/*
 * Renders one row of a skin diagnosis history list. setInfo stores the record and age, then fills
 * in the date, hydration, age-adjusted elasticity, sebum values with a derived skin type, and the
 * vertical positions of five point markers. A change to the checkbox's selection, whether from a
 * click or setChecked, updates the row background. Only mouse clicks notify the
 * CheckBoxEventListener, passing the record and the current state. When the sub-vendor is "China",
 * initialize also removes the sensitivity graph and widens two grid columns.
 */
package ui.controller;

import database.SkinDiagnosisInfo;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import ui.SharedData;

import util.SerialUtil;
import util.TextUtils;

public class SkinDiagnosisListItemController implements Initializable {

    private final String TAG = getClass().getSimpleName();

    @FXML
    private VBox itemContainer;
    @FXML
    private ToggleButton checkBox;
    @FXML
    private Label diagDate;
    @FXML
    private Label sebumULabel;
    @FXML
    private Label sebumTLabel;
    @FXML
    private Label skinTypeLabel;
    @FXML
    private Label hydrationLabel;
    @FXML
    private Label elasticityLabel;
    /**
     * Record shown by this row. It stays null until setInfo runs, and the click handler passes it
     * to the listener as it is.
     */
    private SkinDiagnosisInfo info;
    private int age;
    @FXML
    private Label porePoint;
    @FXML
    private Label melaninPoint;
    @FXML
    private Label acnePoint;
    @FXML
    private Label wrinklePoint;
    @FXML
    private Label hemoglobinPoint;

    private CheckBoxEventListener listener;
    @FXML
    private HBox container;
    @FXML
    private GridPane gridContainer;
    @FXML
    private HBox dotGraphContainer;
    @FXML
    private HBox sensitivityGraphContainer;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Only a mouse click reaches the listener, so setChecked can change the box without
        // sending an event.
        checkBox.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (listener != null) {
                    listener.onChecked(info, checkBox.selectedProperty().getValue());
                }
            }
        });
        // Follows the selected property, so a programmatic setChecked also updates the highlight.
        checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    container.setStyle("-fx-background-color:#e2d9ca");
                } else {
                    container.setStyle("-fx-background-color:transparent");
                }
            }
        });
        refreshListColumn();
    }

    /**
     * An empty sub-vendor leaves the layout as loaded from FXML. For "China", column 2 gets twice
     * the base width and column 3 four times. Example with 5 columns: base 100/5 = 20, giving
     * widths 20, 20, 40, 80, 20.
     */
    private void refreshListColumn() {
        String subVendor = SerialUtil.getSubVendor();
        if (TextUtils.isEmpty(subVendor)) {
            return;
        }

        if (subVendor.equals("China")) {
            ObservableList<ColumnConstraints> cols = gridContainer.getColumnConstraints();
            dotGraphContainer.getChildren().remove(sensitivityGraphContainer);

            for (int i = 0; i < cols.size(); i++) {
                if (i == 2) {
                    // Integer division runs before the multiply. With 6 columns the base is 16, so
                    // column 2 gets 32, not 33.
                    cols.get(i).percentWidthProperty().setValue((100 / cols.size()) * 2);
                } else if (i == 3) {
                    cols.get(i).percentWidthProperty().setValue((100 / cols.size()) * 4);
                } else {
                    cols.get(i).percentWidthProperty().setValue(100 / cols.size());
                }
            }
        }
    }

    public void setOnCheckBoxEventListener(CheckBoxEventListener listener) {
        this.listener = listener;
    }

    public VBox getItemContainer() {
        return itemContainer;
    }

    /**
     * Must be called after FXML loading and with a non-null record, because drawValue reads info
     * and the injected labels right away.
     */
    public void setInfo(SkinDiagnosisInfo data, int age) {
        info = data;
        this.age = age;
        drawValue();
    }

    public void setChecked(boolean check) {
        checkBox.selectedProperty().setValue(check);
    }

    private void drawValue() {
        // The stored date is passed to Date's epoch-milliseconds constructor and shown as
        // yyyy-MM-dd in the default time zone.
        Date date = new Date(info.getDiagDate());
        SimpleDateFormat displayformat = new SimpleDateFormat("yyyy-MM-dd");
        diagDate.setText(displayformat.format(date));
        drawHydrationValue();
        drawElasticityValue();
        drawSebumValue();
        drawPoint();
    }

    private void drawSebumValue() {
        int tValue = info.getSebumTValue();
        int uValue = info.getSebumUValue();

        // A reading of 0 is treated as missing and shown as "-".
        if (tValue == 0) {
            sebumTLabel.setText("-");
        } else {
            sebumTLabel.setText(String.valueOf(tValue));
        }
        if (uValue == 0) {
            sebumULabel.setText("-");
        } else {
            sebumULabel.setText(String.valueOf(uValue));
        }

        // The skin type needs both readings, so it is "-" if either one is 0.
        if (tValue == 0 || uValue == 0) {
            skinTypeLabel.setText("-");
            return;
        }
        // The sum picks the band: 0 to 30 is dry, 70 to 200 is oily, and anything else, including
        // 31 to 69, is Combination. A T/U gap over 50 also gives Combination. Example: T=20, U=5
        // gives sum 25 and gap 15, so Dry; T=90, U=20 gives sum 110 and gap 70, so Combination.
        int sum = uValue + tValue;
        int min = Math.abs(tValue - uValue);

        if (sum <= 30 && sum >= 0) {//dry
            if (min <= 50) {
                skinTypeLabel.setText(SharedData.getInstance().getResourceBundle().getString("Dry"));
            } else {//between dry and oily
                skinTypeLabel.setText(SharedData.getInstance().getResourceBundle().getString("Combination"));
            }
        } else if (sum >= 70 && sum <= 200) {//oily
            if (min <= 50) {
                skinTypeLabel.setText(SharedData.getInstance().getResourceBundle().getString("Oily"));
            } else {
                skinTypeLabel.setText(SharedData.getInstance().getResourceBundle().getString("Combination"));
            }
        } else {
            skinTypeLabel.setText(SharedData.getInstance().getResourceBundle().getString("Combination"));
        }

    }

    private void drawHydrationValue() {
        int hydrationValue = info.getHydrationValue();
        // Capped at 100 before the zero test, so any value above 100 shows as 100.
        hydrationValue = Math.min(hydrationValue, 100);

        if (hydrationValue == 0) {
            hydrationLabel.setText("-");
            return;
        }
        hydrationLabel.setText(String.valueOf(hydrationValue));
    }

    private void drawElasticityValue() {
        info.getHydrationValue();
        double elasticityRaw = info.getElasticityValue();
        // age-dependent correction of the raw elasticity value
        double hydrationRatio = (170.0 - (age * 2)) / 100;
        // Example: age 35 gives ratio (170-70)/100 = 1.0, and raw 80 becomes 80*1.0*0.85 = 68. Age
        // 20 gives ratio 1.3, and raw 80 becomes 88.4, truncated to 88. The result is capped at
        // 100, and one that truncates to 0 shows "-".
        int elasticityValue = (int) (elasticityRaw * hydrationRatio * 0.85);
        elasticityValue = Math.min(elasticityValue, 100);

        if (elasticityValue == 0) {
            elasticityLabel.setText("-");
            return;
        }
        elasticityLabel.setText(String.valueOf(elasticityValue));
    }

    private void drawPoint() {
        int poreValue = info.getPoreValue();
        int melaninValue = info.getMelaninValue();
        int acneValue = info.getAcneValue();
        int wrinkleValue = info.getWrinkleValue();
        int hemoglobinValue = info.getHemoglobinValue();

        // The pore marker's max height is used for all five markers, and the row's max height
        // bounds their travel.
        double pointHeight = porePoint.maxHeightProperty().getValue();
        double parentHeight = itemContainer.maxHeightProperty().getValue();
        double movingRange = parentHeight - pointHeight;
        if (poreValue != 0) {
            // The top margin places the marker at value percent of the range. Example: row 100 and
            // marker 10 give a range of 90, so a value of 50 gives a margin of 45. A value of 0
            // hides the marker instead of placing it at the top.
            int poreMargin = (int) (poreValue * 0.01 * movingRange);
            VBox.setMargin(porePoint, new Insets(poreMargin, 0, 0, 0));
        } else {
            porePoint.visibleProperty().setValue(false);
        }

        if (melaninValue != 0) {
            int melaninMargin = (int) (melaninValue * 0.01 * movingRange);
            VBox.setMargin(melaninPoint, new Insets(melaninMargin, 0, 0, 0));
        } else {
            melaninPoint.visibleProperty().setValue(false);
        }

        if (acneValue != 0) {
            int acneMargin = (int) (acneValue * 0.01 * movingRange);
            VBox.setMargin(acnePoint, new Insets(acneMargin, 0, 0, 0));
        } else {
            acnePoint.visibleProperty().setValue(false);
        }

        if (wrinkleValue != 0) {
            int wrinkleMargin = (int) (wrinkleValue * 0.01 * movingRange);
            VBox.setMargin(wrinklePoint, new Insets(wrinkleMargin, 0, 0, 0));
        } else {
            wrinklePoint.visibleProperty().setValue(false);
        }

        if (hemoglobinValue != 0) {
            int hemoglobinMargin = (int) (hemoglobinValue * 0.01 * movingRange);
            VBox.setMargin(hemoglobinPoint, new Insets(hemoglobinMargin, 0, 0, 0));
        } else {
            hemoglobinPoint.visibleProperty().setValue(false);
        }
    }

    public interface CheckBoxEventListener {
        void onChecked(SkinDiagnosisInfo info, boolean isChecked);
    }
}
