/*
 * Shows one customer's diagnosis records in a JavaFX list loaded from the database in date order,
 * with per-row checkboxes, select-all, delete behind a confirmation popup, and comparison of two
 * checked records. setCustomerInfo is the call that fills the list, because every query and every
 * cell reads the current customer. Checked rows are kept as diagnosis ids in observableCheckList,
 * which mCheckedPositions wraps, and the size of that list enables or disables the delete and
 * compare buttons. Clicking a row, or pressing compare, copies data into SharedData first and then
 * notifies the registered OnClickListener.
 */
package ui.controller;

import callback.OnYesNoClickListener;

import database.CustomerInfo;
import database.DBUtils;
import database.SkinDiagnosisInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import ui.AramLite;
import ui.Define;
import ui.SharedData;

import util.Log;
import util.SerialUtil;
import util.TextUtils;

public class DiagnosisListLayoutController implements Initializable {

    private static final String TAG = DiagnosisListLayoutController.class.getSimpleName();

    /**
     * Sort direction for the date column; getOrderByStr turns it into the ordering string passed
     * to the database query.
     */
    private enum SORT_MODE {
        DATE_ASC,
        DATE_DESC,
    }

    /**
     * Callbacks to the hosting screen, each fired only after the matching data has been stored in
     * SharedData.
     */
    public interface OnClickListener {
        void onItemClicked();
        void onCompare();
    }

    @FXML
    private Label title;
    @FXML
    private Label sortDateLabel;
    @FXML
    private HBox headerContainer;
    @FXML
    private ToggleButton allCheckBtn;
    @FXML
    private GridPane skinColumnLabel;
    @FXML
    private ListView<Object> listView;
    @FXML
    private Button deleteBtn;

    /**
     * Records shown by listView, which holds this same list; each reload uses setAll on it, so the
     * view updates without being given a new list.
     */
    private ObservableList observableDiagList = FXCollections.observableArrayList();
    /**
     * Holds diagnosis ids as Integer, not row indexes; cells read it to show the right check state
     * when they are reused for another record.
     */
    private ObservableList observableCheckList = FXCollections.observableArrayList();

    /**
     * Property wrapper over the checked-id list; initButtons listens to its size, so every add,
     * remove or clear updates the buttons.
     */
    private final ListProperty<Integer> mCheckedPositions = new SimpleListProperty<>(observableCheckList);

    @FXML
    private Button compareBtn;

    /**
     * getCompareList is called again here, at click time, and the result is stored with the
     * customer so the screen opened by onCompare finds both in SharedData.
     */
    @FXML
    private void compareBtnClicked(ActionEvent event) {
        SharedData.getInstance().setCompareList(getCompareList());
        SharedData.getInstance().setCurrentCustomerInfo(mCurrentCustomerInfo);
        if(listener != null)
            listener.onCompare();
    }

    /**
     * Starts newest first; the first click on the date header switches to ascending.
     */
    private SORT_MODE mCurrentSortMode = SORT_MODE.DATE_DESC;

    /**
     * Columns and button bindings are set up here, but the list stays empty until setCustomerInfo
     * is called.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        skinColumnLabel.visibleProperty().setValue(true);
        refreshListColumn();
        initButtons();
    }

    // The "China" sub-vendor hides the ninth column and spreads the rest evenly
    private void refreshListColumn() {
        String strSubVendor = SerialUtil.getSubVendor();
        // With no sub-vendor the column layout from the FXML is kept unchanged.
        if (TextUtils.isEmpty(strSubVendor))   return;
        if(strSubVendor.equals("China")){
            // The label child and its column constraint are both removed at index 8 so labels and
            // columns stay aligned; each remaining column then gets 100 divided by the new count,
            // e.g. 9 columns left gives about 11.1 percent each.
            skinColumnLabel.getChildren().remove(8);;
            ObservableList<ColumnConstraints> cols = skinColumnLabel.getColumnConstraints();
            cols.remove(8);
            for(int i = 0; i < cols.size(); i++){
                cols.get(i).percentWidthProperty().setValue(100.0 / cols.size());
            }
        }
    }

    private CustomerInfo mCurrentCustomerInfo;
    public void setOnListItemClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    private OnClickListener listener;

    /**
     * Stores the customer before setListView because the deferred query uses its id and the cells
     * use its age.
     */
    public void setCustomerInfo(CustomerInfo info) {
        this.mCurrentCustomerInfo = info;
        setListView();
    }

    /**
     * The new order is applied by querying the database again, not by sorting in memory, and
     * scrollTo(0) brings the first record of that order into view. The arrow style is picked from
     * the mode being left: leaving DATE_ASC passes true, leaving DATE_DESC passes false.
     */
    @FXML
    private void dateSortClicked(MouseEvent event) {
        Log.e(TAG, "mCurrentSortMode:" + mCurrentSortMode);
        if (mCurrentSortMode == SORT_MODE.DATE_ASC) {
            refreshDateBtn(true);
            mCurrentSortMode = SORT_MODE.DATE_DESC;
        } else {
            refreshDateBtn(false);
            mCurrentSortMode = SORT_MODE.DATE_ASC;
        }

        setListView();
        listView.scrollTo(0);
    }

    /**
     * Replaces style class index 0 of the label, so the arrow class must sit first in its style
     * list; the change runs later on the FX thread.
     */
    private void refreshDateBtn(boolean isASC) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (isASC) {
                    sortDateLabel.getStyleClass().set(0, "up-arrow-btn-selected");
                } else {
                    sortDateLabel.getStyleClass().set(0, "down-arrow-btn-selected");
                }
            }
        });
    }

    /**
     * Rebuilds the checked ids from scratch to match the toggle, setting every record's checked
     * property on the way. Re-setting the same records with setAll makes the ListView redraw its
     * cells so the boxes show the new state.
     */
    @FXML
    private void allCheckBtnClicked(ActionEvent event) {
        observableCheckList.clear();
        ObservableList list = FXCollections.observableArrayList();
        boolean bIsSelected = allCheckBtn.selectedProperty().getValue();
        for (int i = 0; i < observableDiagList.size(); i ++) {
            SkinDiagnosisInfo info = (SkinDiagnosisInfo) observableDiagList.get(i);
            info.checkedProperty().setValue(bIsSelected);
            list.add(info);

            if(bIsSelected) {
                observableCheckList.add(info.getDiagId());
            }
            else {
                // The cast makes this remove(Object), which removes the id value; a plain int
                // would be taken as a list index.
                observableCheckList.remove((Integer)info.getDiagId());
            }
        }

        observableDiagList.setAll(list);
    }

    /**
     * Unchecks every record and clears the ids without touching allCheckBtn; setAll with the same
     * objects forces the cells to redraw.
     */
    public void resetCheck() {
        observableCheckList.clear();
        ObservableList list = FXCollections.observableArrayList();
        for (int i = 0; i < observableDiagList.size(); i ++) {
            SkinDiagnosisInfo info = (SkinDiagnosisInfo) observableDiagList.get(i);
            info.checkedProperty().setValue(false);
            list.add(info);
        }

        observableDiagList.setAll(list);
    }

    /**
     * Called when a row's checkbox changes. It mirrors the change into the id list and into the
     * ListView's multiple selection, finding the row through indexOf on the record.
     */
    private SkinDiagnosisListItemController.CheckBoxEventListener skinCheckBoxListener = new SkinDiagnosisListItemController.CheckBoxEventListener() {
        @Override
        public void onChecked(SkinDiagnosisInfo info, boolean isChecked) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "checked : " + isChecked);
                    Log.e(TAG, "index:" + observableDiagList.indexOf(info));
                    observableDiagList.indexOf(info);
                    if(isChecked) {
                        observableCheckList.add(info.getDiagId());
                    }
                    else {
                        observableCheckList.remove((Integer)info.getDiagId());
                    }

                    if(isChecked) listView.getSelectionModel().selectIndices(observableDiagList.indexOf(info));
                    else listView.getSelectionModel().clearSelection(observableDiagList.indexOf(info));

                    // Any single toggle turns select-all off, even when the row just checked was
                    // the last unchecked one. Changing the selected property does not fire its
                    // action handler, so the other checks stay as they are.
                    allCheckBtn.selectedProperty().setValue(false);
                }
            });
        }
    };

    /**
     * Popup from the most recent delete click; each click creates a new stage.
     */
    private Stage mPopupStage;

    @FXML
    private void deleteBtnClicked(ActionEvent event) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(AramLite.class.getResource("fxml/yes_no_popup2.fxml"), SharedData.getInstance().getResourceBundle());
            Parent root = (Parent) fxmlLoader.load();

            YesNoPopupController cont = fxmlLoader.getController();
            cont.setMessage(SharedData.getInstance().getResourceBundle().getString("DeleteProcess"));
            cont.setButton1Text(SharedData.getInstance().getResourceBundle().getString("Delete"));
            cont.setButton2Text(SharedData.getInstance().getResourceBundle().getString("Cancel"));
            cont.setOnYesNoClickListener(new OnYesNoClickListener() {
                @Override
                public void onYesClicked() {
                    // Copies the checked ids into a plain list for deleteDiagnosis and reloads
                    // with the current sort order so the deleted rows disappear. Selection, ids
                    // and select-all are then reset, which disables delete and compare through
                    // their listeners.
                    int size = observableCheckList.size();
                    try {
                        DBUtils db = new DBUtils();
                        List<Integer> list = new ArrayList<>();
                        for (int i = 0; i < size; i ++) {
                            list.add((Integer) observableCheckList.get(i));
                        }
                        db.deleteDiagnosis(list);

                        observableDiagList.setAll(db.getSkinDiagnosisList(getOrderByStr(), mCurrentCustomerInfo.getId()));
                    } catch (SQLException ex) {
                        Logger.getLogger(CustomerListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    listView.getSelectionModel().clearSelection();
                    observableCheckList.clear();
                    allCheckBtn.selectedProperty().setValue(false);
                }

                @Override
                public void onNoClicked() {

                }
            });

            mPopupStage = new Stage();
            mPopupStage.setTitle(Define.getInstance().getDisplayAppName());

            InputStream stream = null;
            // SOLUTIONIST mode gets one window icon and every other mode gets the other.
            if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
            } else {
                stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
            }

            mPopupStage.getIcons().add(new Image(stream));
            mPopupStage.setScene(new Scene(root));

            mPopupStage.setResizable(false);
            mPopupStage.initModality(Modality.APPLICATION_MODAL);
            mPopupStage.initStyle(StageStyle.DECORATED);
            mPopupStage.show();

            // The popup's size is only known after show(), so it is centred over the main stage
            // afterwards; e.g. main x=100, width 1000 and popup width 400 gives x = 100 + 500 -
            // 200 = 400.
            double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth() / 2 - mPopupStage.getWidth() / 2;
            double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2 - mPopupStage.getHeight() / 2;
            mPopupStage.setX(xPos);
            mPopupStage.setY(yPos);

            // The Image has already read the stream by this point.
            if (stream != null) stream.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The list work is deferred to the FX thread: load items, set the placeholder text, allow
     * multiple selection, and choose the cell type, SkinListViewCell for SKIN_TYPE and
     * HairListViewCell for any other type. The mouse handler is attached at once, outside
     * runLater, and each call replaces the previous one.
     */
    private void setListView() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                makeListItems();

                Label placeLabel = new Label(SharedData.getInstance().getResourceBundle().getString("NoDiagnosis"));
                placeLabel.fontProperty().setValue(new Font(18));
                listView.setPlaceholder(placeLabel);

                listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
                // A negative value turns off the fixed cell size, so each row takes the height of
                // its loaded layout.
                listView.setFixedCellSize(-1);

                if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {

                    listView.setCellFactory(new Callback<ListView<Object>, ListCell<Object>>() {
                        @Override
                        public ListCell<Object> call(ListView<Object> param) {
                            return new SkinListViewCell();
                        }
                    });
                } else {
                    listView.setCellFactory(new Callback<ListView<Object>, ListCell<Object>>() {
                        @Override
                        public ListCell<Object> call(ListView<Object> param) {
                            return new HairListViewCell();
                        }
                    });
                }
            }
        });

        // Under multiple selection the selected index is the last row selected, and it is used
        // directly as an index into observableDiagList. A value of -1, meaning nothing is
        // selected, stops here.
        listView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    Log.e(TAG, "clicked on:" + listView.getSelectionModel().getSelectedIndex());
                    int index = listView.getSelectionModel().getSelectedIndex();

                    if(index < 0) return;
                    SharedData.getInstance().setCurrentCustomerInfo(mCurrentCustomerInfo);

                    SkinDiagnosisInfo info = (SkinDiagnosisInfo) observableDiagList.get(index);
                    SharedData.getInstance().setCurrentSkinDiagInfo(info);

                    // Each measured value is also stored on its own in SharedData, beside the
                    // whole record.
                    SharedData.getInstance().setHydrationResultValue(info.getHydrationValue());
                    SharedData.getInstance().setElasticityResultValue(info.getElasticityValue());
                    SharedData.getInstance().setSebumUResultValue(info.getSebumUValue());
                    SharedData.getInstance().setSebumTResultValue(info.getSebumTValue());
                    SharedData.getInstance().setPoreResultValue(info.getPoreValue());
                    SharedData.getInstance().setMelaninResultValue(info.getMelaninValue());
                    SharedData.getInstance().setAcneResultValue(info.getAcneValue());
                    SharedData.getInstance().setWrinkleResultValue(info.getWrinkleValue());
                    SharedData.getInstance().setHemoglobinResultValue(info.getHemoglobinValue());

                    if(listener != null) listener.onItemClicked();
                    
                } catch (Exception ex) {
                    Logger.getLogger(CustomerListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * The query result replaces the list contents. On SQLException the old contents stay, and the
     * same list is attached to listView either way.
     */
    private void makeListItems() {
        Log.e(TAG, "makeListItems");
        try {
            DBUtils dBUtils = new DBUtils();

            observableDiagList.setAll(dBUtils.getSkinDiagnosisList(getOrderByStr(), mCurrentCustomerInfo.getId()));
        } catch (SQLException ex) {
            Logger.getLogger(CustomerListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }

        listView.setItems(observableDiagList);
    }

    /**
     * Loads a new row layout from FXML on every updateItem with an item. The check state comes
     * from observableCheckList by diagnosis id, not from the cell, so a reused cell shows the
     * correct box for its new record.
     */
    private class SkinListViewCell extends ListCell<Object> {
        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);

            if (item != null && !empty) {
                Log.e(TAG, "updateItem-1");
                FXMLLoader fxmlLoader = new FXMLLoader(AramLite.class.getResource("fxml/skin_diagnosis_list_item.fxml"));

                try {
                    Parent v = (Parent) fxmlLoader.load();
                    SkinDiagnosisInfo info = (SkinDiagnosisInfo) item;
                    SkinDiagnosisListItemController cont = (SkinDiagnosisListItemController) fxmlLoader.getController();
                    cont.setInfo(info, mCurrentCustomerInfo.getAge());
                    // contains matches because the boxed Integer ids compare by value.
                    cont.setChecked(observableCheckList.contains(info.getDiagId()));
                    setGraphic(cont.getItemContainer());
                    cont.setOnCheckBoxEventListener(skinCheckBoxListener);
                } catch (IOException ex) {
                    Logger.getLogger(AramLite.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                setGraphic(null);
            }
        }
    }

    /**
     * The row layout is chosen by app mode first: WIZARD mode uses the wizard file, and other
     * modes choose by the current HAIR2_TYPE or HAIR3_TYPE diagnosis type.
     */
    private class HairListViewCell extends ListCell<Object> {
        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null && !empty) {
                FXMLLoader fxmlLoader = null;
                if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD) {
                    fxmlLoader = new FXMLLoader(AramLite.class.getResource("fxml/hair_diagnosis_list_item_wizard.fxml"));
                } else {
                    if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
                        fxmlLoader = new FXMLLoader(AramLite.class.getResource("fxml/hair_diagnosis_list_item.fxml"));
                    } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
                        fxmlLoader = new FXMLLoader(AramLite.class.getResource("fxml/hair3_diagnosis_list_item.fxml"));
                    }
                }

                try {
                    Parent v = (Parent) fxmlLoader.load();

                } catch (IOException ex) {
                    Logger.getLogger(AramLite.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                setGraphic(null);
            }
        }
    }

    /**
     * Produces "diagnosis_date ASC" or "diagnosis_date DESC", used for both the initial load and
     * the reload after a delete.
     */
    private String getOrderByStr() {
        StringBuilder sb = new StringBuilder();

        switch (mCurrentSortMode) {
            case DATE_ASC:
                sb.append("diagnosis_date");
                sb.append(" ");
                sb.append("ASC");
                break;
            case DATE_DESC:
                sb.append("diagnosis_date");
                sb.append(" ");
                sb.append("DESC");
                break;
        }

        return sb.toString();
    }

    /**
     * Delete is disabled while fewer than one id is checked. Compare is enabled only when exactly
     * two ids are checked and getCompareList finds a value both records measured, so it is
     * disabled at one or three ids. Each time the count reaches two, the database is queried for
     * the pair.
     */
    private void initButtons() {
        deleteBtn.disableProperty().bind(mCheckedPositionsProperty().sizeProperty().lessThan(1));
        mCheckedPositions.sizeProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (newValue.intValue() == 2) {
                    ArrayList<Object> compareList = getCompareList();
                    compareBtn.disableProperty().setValue(compareList == null);
                } else {
                    compareBtn.disableProperty().setValue(true);
                }
            }
        });

    }

    /**
     * Copies the checked ids, sorts them highest first and loads each record from the database;
     * e.g. ids [12, 30] become [30, 12], so record 30 is first. It returns the records when both
     * have a positive value in at least one checked measure, and otherwise returns null, which
     * keeps compare disabled. For example, hydration 0 and 45 fails, but elasticity 20 and 33
     * passes.
     */
    private ArrayList<Object> getCompareList() {
        ;
        ArrayList<Integer> tempList = new ArrayList<>();
        for (int diagID: mCheckedPositions) {
            Log.e(TAG, "diagID:" + diagID);
            tempList.add(diagID);
        }

        tempList.sort(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                if (o1 > o2) {
                    return -1;
                } else if (o1 < o2) {
                    return 1;
                }
                return 0;
            }
        });

        ArrayList<Object> list = new ArrayList<>();
        try {
            DBUtils utils = new DBUtils();
            for (int diagID: tempList) {
                list.add(utils.getSkinDiagnosisInfo(diagID));
            }


        } catch (SQLException ex) {
            Logger.getLogger(DiagnosisListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Only the first two records are examined; the size listener calls this only when exactly
        // two ids are checked.
        SkinDiagnosisInfo info1 = (SkinDiagnosisInfo) list.get(0);
        SkinDiagnosisInfo info2 = (SkinDiagnosisInfo) list.get(1);

        // Comparable only if both diagnoses share at least one measured value
        if (info1.getHydrationValue() > 0 && info2.getHydrationValue() > 0) {
            return list;
        } else if (info1.getElasticityValue() > 0 && info2.getElasticityValue() > 0) {
            return list;
        } else if (info1.getSebumUValue() > 0 && info2.getSebumUValue() > 0) {
            return list;
        } else if (info1.getPoreValue() > 0 && info2.getPoreValue() > 0) {
            return list;
        } else if (info1.getMelaninValue() > 0 && info2.getMelaninValue() > 0) {
            return list;
        } else if (info1.getAcneValue() > 0 && info2.getAcneValue() > 0) {
            return list;
        } else if (info1.getWrinkleValue() > 0 && info2.getWrinkleValue() > 0) {
            return list;
        } else if (info1.getHemoglobinValue() > 0 && info2.getHemoglobinValue() > 0) {
            return list;
        }

        list = null;
        Log.e(TAG, "list is null");
        return list;
    }

    /**
     * Accessors for the checked-id property. A set replaces the list the property wraps, while the
     * rest of this class keeps editing observableCheckList directly.
     */
    public ObservableList getmCheckedPositions() {
        return mCheckedPositions.get();
    }

    public void setmCheckedPositions(ObservableList value) {
        mCheckedPositions.set(value);
    }

    public ListProperty mCheckedPositionsProperty() {
        return mCheckedPositions;
    }

}
