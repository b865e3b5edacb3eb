/*
 * Drives a customer list screen: customers are loaded from the database with the chosen group,
 * gender, search text and sort order, and shown in a list view whose cells are built from FXML.
 * Every filter, search or sort change clears the checked set and calls setListView, which runs
 * makeListItems later on the JavaFX thread to reload and sort the rows. Row checkboxes feed
 * observableCheckList, which is wrapped by mCheckedPositions; its size drives the status label and
 * enables the delete and assign buttons. Modal popups for delete, add, group edit and group
 * assignment reload the list through callbacks. initAfterShow must be called after the screen is
 * shown, since it sets up the combos, search handlers and button bindings.
 */
package ui.controller;

import callback.OnYesNoClickListener;

import database.CustomerInfo;
import database.DBUtils;
import database.GroupInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import ui.AramLite;
import ui.Define;
import ui.SharedData;

import util.Log;
import util.SerialUtil;
import util.TextUtils;
import util.Utils;

public class CustomerListLayoutController implements Initializable {

  /**
   * Log tag taken from the runtime class name, used by every Log.e call here.
   */
  private final String TAG = this.getClass().getSimpleName();
  /**
   * Stylesheets applied to opened screens and popups: the skin theme when the current diagnosis
   * type is SKIN_TYPE, otherwise the hair theme.
   */
  private String skinThemeUrl =
    AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
  private String hairThemeUrl =
    AramLite.class.getResource("fxml/css/hair.css").toExternalForm();
  private static String inactiveThemeUrl =
    AramLite.class.getResource("fxml/css/inactive.css").toExternalForm();
  @FXML
  private ComboBox<GroupInfo> groupComboBtn;
  @FXML
  private ComboBox<String> genderComboBtn;
  @FXML
  private ListView<CustomerInfo> listView;
  /**
   * Rows shown by listView; setListView installs it as the items list and makeListItems replaces
   * its contents.
   */
  private ObservableList<CustomerInfo> observableCustomerList =
    FXCollections.observableArrayList();
  /**
   * Combo items; they mirror groupList in the same order, so a combo index can be used directly as
   * an index into groupList.
   */
  private ObservableList<GroupInfo> observableGroupList =
    FXCollections.observableArrayList();
  /**
   * Ids of the checked customers, kept without duplicates by the checkbox listener and
   * allCheckBtnClicked.
   */
  private ObservableList<Integer> observableCheckList =
    FXCollections.observableArrayList();
  @FXML
  private Label headerDiagDate;
  /**
   * Set once the scroll bar visibility listeners have been attached, so later width changes do not
   * attach them again.
   */
  boolean isAddedScrollDetector = false;
  @FXML
  private HBox headerContainer;
  @FXML
  private Button deleteBtn;
  @FXML
  private Button editGroupBtn;
  @FXML
  private ToggleButton allCheckBtn;
  /**
   * Group list from the database with an extra "all groups" entry at index 0 whose id is -1;
   * getGroupList rebuilds it.
   */
  private ObservableList<GroupInfo> groupList;
  /**
   * Image file paths of the checked customers that have a non-empty path; after a successful
   * delete these files are removed from disk.
   */
  private ArrayList<String> mProfileImageList = new ArrayList<>();
  /**
   * Group filter passed to the customer query; -1 matches the "all groups" entry that getGroupList
   * puts first.
   */
  private int currentGroupId = -1;
  /**
   * Wraps observableCheckList, so adding to or removing from that list changes this property's
   * size, which drives the status label and the button bindings.
   */
  private final ListProperty<Integer> mCheckedPositions = new SimpleListProperty(
    observableCheckList
  );
  @FXML
  private TextField searchView;
  @FXML
  private Label title;
  @FXML
  private ToggleButton sortNameLabel;
  @FXML
  private ToggleButton sortDateLabel;

  /**
   * Current sort order; it decides both the ORDER BY text from getOrderByStr and the comparator
   * used by sortCustomerList.
   */
  private enum SORT_MODE {
    NAME_ASC,
    NAME_DESC,
    DATE_ASC,
    DATE_DESC,
  }

  private SORT_MODE mCurrentSortMode = SORT_MODE.NAME_ASC;
  private Stage mPopupStage = null;
  @FXML
  private Button assignGroupBtn;
  @FXML
  private StackPane stackPanel;
  /**
   * Holds diagBox's first child while a customer's diagnosis screen replaces it, so the close
   * callback can put it back.
   */
  private Node thisLayout;
  @FXML
  private HBox diagBox;
  @FXML
  private Label statusLabel;
  @FXML
  private Button searchCancelBtn;
  @FXML
  private Label searchImage;

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    Log.e(TAG, "initialize");

    // Queues the first load; the runnable inside setListView runs later on the JavaFX thread.
    setListView();

    // Any change in the number of checked customers rewrites the status text, e.g. going from 0 to
    // 1 checked switches it from the total count to "1" plus the selected-items text.
    mCheckedPositions.sizeProperty().addListener(new ChangeListener<Number>() {
        @Override
        public void changed(
          ObservableValue<? extends Number> ov,
          Number old_val,
          Number new_val
        ) {
          refreshStatusLabel();
        }
      }
    );

    // The privacy manual button stays only for one sub-vendor; for every other value it is removed
    // from the bottom bar.
    if (!SerialUtil.getSubVendor().equals("Korea")) {
      bottomBtnContainer.getChildren().remove(privacyManualBtn);
    }
  }

  /**
   * Called from initAfterShow, so the bindings, combos and search handlers exist only after that
   * call.
   */
  private void initButtons() {
    // Both buttons stay disabled while no customer is checked; the binding follows the property's
    // size, which is the size of observableCheckList.
    assignGroupBtn
      .disableProperty()
      .bind(mCheckedPositionsProperty().sizeProperty().lessThan(1));
    deleteBtn
      .disableProperty()
      .bind(mCheckedPositionsProperty().sizeProperty().lessThan(1));

    initGroupCombo();
    initGenderCombo();

    // Shows the cancel button instead of the search icon whenever the field holds text; clearing
    // the field swaps them back.
    searchView
      .textProperty()
      .addListener(
        new ChangeListener<String>() {
          @Override
          public void changed(
            ObservableValue<? extends String> ov,
            String oldVal,
            String newVal
          ) {
            if (TextUtils.isEmpty(newVal)) {
              searchCancelBtn.visibleProperty().setValue(false);
              searchImage.visibleProperty().setValue(true);
            } else {
              searchCancelBtn.visibleProperty().setValue(true);
              searchImage.visibleProperty().setValue(false);
            }
          }
        }
      );

    // Every key release reloads the list with the current text, after unchecking the all-check
    // button and clearing the checked ids and image paths, since the rows they refer to may no
    // longer be shown.
    searchView.addEventFilter(
      KeyEvent.KEY_RELEASED,
      new EventHandler<KeyEvent>() {
        @Override
        public void handle(KeyEvent arg0) {
          Log.e(TAG, "search:" + searchView.getText());
          Platform.runLater(
            new Runnable() {
              @Override
              public void run() {
                allCheckBtn.selectedProperty().setValue(false);
                observableCheckList.clear();
                mProfileImageList.clear();
                Log.e(TAG, "call listview-1");
                setListView();
              }
            }
          );
        }
      }
    );
  }

  /**
   * With nothing checked it shows the total row count, e.g. 25 rows gives "25" plus the Items
   * text; with 3 checked it shows "3" plus the ItemsSelected text.
   */
  private void refreshStatusLabel() {
    String str = null;
    if (mCheckedPositions.size() == 0) {
      str =
        String.format(
          "%d %s",
          observableCustomerList.size(),
          SharedData
            .getInstance()
            .getResourceBundle()
            .getString("Items")
        );
    } else {
      str =
        String.format(
          "%d %s",
          mCheckedPositions.size(),
          SharedData
            .getInstance()
            .getResourceBundle()
            .getString("ItemsSelected")
        );
    }
    statusLabel.setText(str);
  }

  /**
   * Entry 0 is the "all genders" choice and is selected first; makeListItems passes the selected
   * index minus one, so the entries give -1, 0 and 1.
   */
  private void initGenderCombo() {
    ResourceBundle bundle = SharedData.getInstance().getResourceBundle();

    List<String> values = Arrays.asList(
      bundle.getString("AllGender"),
      bundle.getString("GenderMale"),
      bundle.getString("GenderFemale")
    );

    genderComboBtn.setCellFactory(genderComboCellFactory);
    genderComboBtn.setItems(FXCollections.observableList(values));
    genderComboBtn.getSelectionModel().select(0);
    // Changing the gender filter clears all checks and reloads, since checked ids may belong to
    // rows that the new filter hides.
    genderComboBtn
      .getSelectionModel()
      .selectedIndexProperty()
      .addListener(
        new ChangeListener<Number>() {
          @Override
          public void changed(
            ObservableValue<? extends Number> ov,
            Number t,
            Number t1
          ) {
            allCheckBtn.selectedProperty().setValue(false);
            observableCheckList.clear();
            mProfileImageList.clear();
            setListView();
          }
        }
      );
  }

  /**
   * Loads the groups, fills the combo and selects the first entry, which is the "all groups" entry
   * with id -1.
   */
  private void initGroupCombo() {
    getGroupList();
    observableGroupList.clear();

    ArrayList<String> groupNames = new ArrayList<>();
    for (int i = 0; i < groupList.size(); i++) {
      groupNames.add(groupList.get(i).getGroupName());
    }
    observableGroupList.setAll(groupList);
    groupComboBtn.setCellFactory(groupComboCellFactory);
    groupComboBtn.setItems(observableGroupList);
    groupComboBtn.getSelectionModel().select(0);

    // Removing the listener before adding it keeps it registered once even if this method runs
    // more than once.
    groupComboBtn
      .getSelectionModel()
      .selectedIndexProperty()
      .removeListener(groupChangeListener);
    groupComboBtn
      .getSelectionModel()
      .selectedIndexProperty()
      .addListener(groupChangeListener);
  }

  /**
   * Reloads the groups after they were edited and keeps the current group selected if its id still
   * exists; otherwise the selection falls back to the first entry.
   */
  private void refreshGroupCombo() {
    getGroupList();
    int comboIndex = -1;
    
    ArrayList<String> groupNames = new ArrayList<>();
    for (int i = 0; i < groupList.size(); i++) {
      groupNames.add(groupList.get(i).getGroupName());
      if (groupList.get(i).getGroupId() == currentGroupId) {
        comboIndex = i;
      }
    }
    observableGroupList.setAll(groupList);

    // The listener is detached while the current group is selected again, so keeping the same
    // group does not clear checks or trigger a reload.
    groupComboBtn
      .getSelectionModel()
      .selectedIndexProperty()
      .removeListener(groupChangeListener);
    if (comboIndex != -1) {
      groupComboBtn.getSelectionModel().select(comboIndex);
    }
    groupComboBtn
      .getSelectionModel()
      .selectedIndexProperty()
      .addListener(groupChangeListener);

    // This selection happens after the listener is attached again, so when the current group is
    // gone the listener can handle the switch to the first entry and reset currentGroupId.
    if (comboIndex == -1) {
      groupComboBtn.getSelectionModel().select(0);
    }
  }

  /**
   * Clears the old list, loads the groups from the database, inserts the "all groups" entry at
   * index 0 and publishes an id-to-name map of all entries in SharedData. On SQLException the
   * error is only logged, and groupList keeps whatever it held before the call.
   */
  private void getGroupList() {
    ResourceBundle bundle = SharedData.getInstance().getResourceBundle();
    if (groupList != null) groupList.clear();

    try {
      DBUtils db = new DBUtils();
      groupList = db.getGroupInfoList();
      groupList.add(0, new GroupInfo(-1, bundle.getString("AllGroup")));

      HashMap<Integer, String> map = new HashMap<>();
      for (int i = 0; i < groupList.size(); i++) {
        GroupInfo info = groupList.get(i);
        map.put(info.getGroupId(), info.getGroupName());
      }
      SharedData.getInstance().setGroupInfoHash(map);
    } catch (SQLException ex) {
      Logger
        .getLogger(EditCustomerLayoutController.class.getName())
        .log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Maps the new combo index to a group through groupList, stores its id as the filter and reloads
   * with all checks cleared; negative indexes, which mean no selection, are ignored.
   */
  private ChangeListener<Number> groupChangeListener = new ChangeListener<Number>() {
    @Override
    public void changed(
      ObservableValue<? extends Number> val,
      Number oldIndex,
      Number newIndex
    ) {
      int index = newIndex.intValue();
      if (index < 0) return;
      Log.e(TAG, "select index:" + index + ",group size:" + groupList.size());
      GroupInfo info = groupList.get(index);
      currentGroupId = info.getGroupId();
      allCheckBtn.selectedProperty().setValue(false);
      observableCheckList.clear();
      mProfileImageList.clear();
      setListView();
    }
  };

  /**
   * The list view has no width until it is laid out; the first positive width attaches the scroll
   * bar detector, and the flag prevents a second attach.
   */
  public void initAfterShow() {
    listView
      .widthProperty()
      .addListener(
        new ChangeListener<Number>() {
          @Override
          public void changed(
            ObservableValue<? extends Number> value,
            Number oldVal,
            Number newVal
          ) {
            if (newVal.intValue() > 0 && !isAddedScrollDetector) {
              addScrollbarDetector();
            }
          }
        }
      );
    initButtons();
  }

  /**
   * Finds the list view's scroll bars by style class and resizes the header date label whenever
   * one of them appears or disappears: 134 wide while visible, 120 while hidden. The flag is set
   * even when no scroll bar is found, so the lookup is not repeated.
   */
  private void addScrollbarDetector() {
    for (Node n : listView.lookupAll(".scroll-bar")) {
      if (n instanceof ScrollBar) {
        ScrollBar bar = (ScrollBar) n;

        bar
          .visibleProperty()
          .addListener(
            new ChangeListener<Boolean>() {
              @Override
              public void changed(
                ObservableValue<? extends Boolean> observable,
                Boolean oldValue,
                Boolean newValue
              ) {
                // The resize is queued on the JavaFX thread and is followed by a layout request,
                // so the header picks up the new width.
                Platform.runLater(
                  new Runnable() {
                    @Override
                    public void run() {
                      if (newValue == true) {
                        headerDiagDate.maxWidthProperty().setValue(134);
                        headerDiagDate.prefWidthProperty().setValue(134);
                      } else {
                        headerDiagDate.maxWidthProperty().setValue(120);
                        headerDiagDate.prefWidthProperty().setValue(120);
                      }
                      headerContainer.requestLayout();
                    }
                  }
                );
              }
            }
          );
      }
    }
    isAddedScrollDetector = true;
  }

  // Date sorts put customers without a diagnosis date last
  private String getOrderByStr() {
    // Builds the ORDER BY fragment for the customer query. For example DATE_ASC with SKIN_TYPE
    // gives "case when last_diagnosis_date is null then 1 else 2 end desc, last_diagnosis_date
    // ASC, name ASC". The date column depends on the current diagnosis type, and rows with the
    // same date are ordered by name.
    StringBuilder sb = new StringBuilder();
    switch (mCurrentSortMode) {
      case NAME_ASC:
        sb.append("name");
        sb.append(" ");
        sb.append("ASC");
        break;
      case NAME_DESC:
        sb.append("name");
        sb.append(" ");
        sb.append("DESC");
        break;
      case DATE_ASC:
        sb.append("case when ");
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
          sb.append("last_diagnosis_date");
        } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
          sb.append("last_hair_diagnosis_date");
        } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
          sb.append("last_hair3_diagnosis_date");
        }
        // Rows with a date get 2 and rows without one get 1, so ordering this value descending
        // puts dated rows first whichever direction the date itself is sorted in.
        sb.append(" is null then 1 else 2 end desc, ");
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
          sb.append("last_diagnosis_date");
        } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
          sb.append("last_hair_diagnosis_date");
        } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
          sb.append("last_hair3_diagnosis_date");
        }
        sb.append(" ");
        sb.append("ASC");
        sb.append(", ");
        sb.append("name");
        sb.append(" ");
        sb.append("ASC");
        break;
      case DATE_DESC:
        sb.append("case when ");
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
          sb.append("last_diagnosis_date");
        } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
          sb.append("last_hair_diagnosis_date");
        } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
          sb.append("last_hair3_diagnosis_date");
        }

        sb.append(" is null then 1 else 2 end desc, ");
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
          sb.append("last_diagnosis_date");
        } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
          sb.append("last_hair_diagnosis_date");
        } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
          sb.append("last_hair3_diagnosis_date");
        }
        sb.append(" ");
        sb.append("DESC");
        sb.append(", ");
        sb.append("name");
        sb.append(" ");
        sb.append("ASC");
        break;
      default:
        break;
    }
    return sb.toString();
  }

  /**
   * Sorts the rows again in Java using Utils comparators picked for the same mode; the date modes
   * pass a name comparator as the second key.
   */
  private void sortCustomerList(ObservableList<CustomerInfo> customerList) {
    if (mCurrentSortMode == SORT_MODE.NAME_ASC) {
      Collections.sort(
        customerList,
        Utils.getComparator(Utils.CustomerInfoComparator.NAME_SORT_ASC)
      );
    } else if (mCurrentSortMode == SORT_MODE.NAME_DESC) {
      Collections.sort(
        customerList,
        Utils.getComparator(Utils.CustomerInfoComparator.NAME_SORT_DESC)
      );
    } else if (mCurrentSortMode == SORT_MODE.DATE_ASC) {
      Collections.sort(
        customerList,
        Utils.getComparator(
          Utils.CustomerInfoComparator.DATE_SORT_ASC,
          Utils.CustomerInfoComparator.NAME_SORT_ASC
        )
      );
    } else if (mCurrentSortMode == SORT_MODE.DATE_DESC) {
      Collections.sort(
        customerList,
        Utils.getComparator(
          Utils.CustomerInfoComparator.DATE_SORT_DESC,
          Utils.CustomerInfoComparator.NAME_SORT_ASC
        )
      );
    }
  }

  /**
   * Runs the customer query with the sort text, search text, diagnosis type, group id and gender
   * index minus one, then sorts and shows the rows and refreshes the status text. On SQLException
   * the rows stay unchanged, but the title is still set: the customer-list title when the search
   * field is empty, the search-result title otherwise.
   */
  private void makeListItems() {
    try {
      DBUtils dBUtils = new DBUtils();
      ObservableList<CustomerInfo> customerList = null;

      Log.e(
        TAG,
        "customer list diagtype:" +
        SharedData.getInstance().getCurrentDiagType()
      );
      customerList =
        dBUtils.getCustomerList(
          getOrderByStr(),
          searchView.getText(),
          SharedData.getInstance().getCurrentDiagType(),
          currentGroupId,
          genderComboBtn.getSelectionModel().getSelectedIndex() - 1
        );

      sortCustomerList(customerList);

      observableCustomerList.setAll(customerList);
      refreshStatusLabel();
    } catch (SQLException ex) {
      Logger
        .getLogger(CustomerListLayoutController.class.getName())
        .log(Level.SEVERE, null, ex);
    }

    String searchKey = searchView.getText();
    if (TextUtils.isEmpty(searchKey)) {
      title.setText(
        SharedData.getInstance().getResourceBundle().getString("CustomerList")
      );
    } else {
      String str = String.format(
        "%s",
        SharedData
          .getInstance()
          .getResourceBundle()
          .getString("SearchResult")
      );
      title.setText(str);
    }
  }

  private Callback<ListView<CustomerInfo>, ListCell<CustomerInfo>> cellFactory = new Callback<ListView<CustomerInfo>, ListCell<CustomerInfo>>() {
    @Override
    public ListCell<CustomerInfo> call(ListView<CustomerInfo> param) {
      return new ListViewCell();
    }
  };
  private Callback<ListView<GroupInfo>, ListCell<GroupInfo>> groupComboCellFactory = new Callback<ListView<GroupInfo>, ListCell<GroupInfo>>() {
    @Override
    public ListCell<GroupInfo> call(ListView<GroupInfo> param) {
      return new GroupComboBoxCell();
    }
  };
  private Callback<ListView<String>, ListCell<String>> genderComboCellFactory = new Callback<ListView<String>, ListCell<String>>() {
    @Override
    public ListCell<String> call(ListView<String> param) {
      return new GenderComboBoxCell();
    }
  };

  /**
   * Each call queues a reload and reinstalls the placeholder, the cell factory and the click
   * handler; setItems runs at once, while the reload happens later on the JavaFX thread.
   */
  private void setListView() {
    Log.e(TAG, "setListView");
    Platform.runLater(
      new Runnable() {
        @Override
        public void run() {
          makeListItems();
          Label placeLabel = new Label(
            SharedData.getInstance().getResourceBundle().getString("NoUser")
          );
          placeLabel.fontProperty().setValue(new Font(18));
          listView.setPlaceholder(placeLabel);
          // A fixed cell size of -1 turns the fixed size off, so each row takes the height of its
          // loaded FXML item.
          listView.setFixedCellSize(-1);
          listView.setCellFactory(cellFactory);
        }
      }
    );
    listView.setOnMouseClicked(
      new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
          try {
            Log.e(
              TAG,
              "clicked on:" + listView.getSelectionModel().getSelectedIndex()
            );
            // Only primary clicks on a selected row open that customer's diagnosis screen; the
            // selected index is used directly as an index into the shown rows.
            if (mouseEvent.getButton() != MouseButton.PRIMARY) return;
            int index = listView.getSelectionModel().getSelectedIndex();
            if (index < 0) {
              return;
            }
            CustomerInfo info = observableCustomerList.get(index);
            showCustomerDiagList(info);
          } catch (Exception ex) {
            Logger
              .getLogger(CustomerListLayoutController.class.getName())
              .log(Level.SEVERE, null, ex);
          }
        }
      }
    );
    listView.setItems(observableCustomerList);
  }

  /**
   * Asks for confirmation in a modal popup. On yes, the checked ids are deleted, the rows are
   * reloaded with the current filters, and the checked customers' image files are removed only if
   * the delete call returned true. Checks, selection and the all-check button are reset in every
   * case.
   */
  @FXML
  private void deleteBtnClicked(ActionEvent event) {
    try {
      FXMLLoader loader = new FXMLLoader(
        AramLite.class.getResource("fxml/yes_no_popup2.fxml"),
        SharedData.getInstance().getResourceBundle()
      );
      Parent root = loader.load();
      YesNoPopupController controller = loader.getController();
      controller.setMessage(
        SharedData
          .getInstance()
          .getResourceBundle()
          .getString("DeleteProcess")
      );
      controller.setButton1Text(
        SharedData.getInstance().getResourceBundle().getString("Delete")
      );
      controller.setButton2Text(
        SharedData.getInstance().getResourceBundle().getString("Cancel")
      );
      controller.setOnYesNoClickListener(
        new OnYesNoClickListener() {
          @Override
          public void onYesClicked() {
            // The ids are copied into a new list before the delete call and the reload.
            int size = observableCheckList.size();
            boolean deleted = false;
            try {
              DBUtils db = new DBUtils();
              List<Integer> list = new ArrayList<>();
              for (int i = 0; i < size; i++) {
                list.add(observableCheckList.get(i));
              }
              deleted = db.deleteUserInfo(list);
              ObservableList<CustomerInfo> customerList = db.getCustomerList(
                getOrderByStr(),
                searchView.getText(),
                SharedData.getInstance().getCurrentDiagType(),
                currentGroupId,
                genderComboBtn.getSelectionModel().getSelectedIndex() - 1
              );
              sortCustomerList(customerList);
              observableCustomerList.setAll(customerList);
              refreshStatusLabel();
            } catch (SQLException ex) {
              Logger
                .getLogger(CustomerListLayoutController.class.getName())
                .log(Level.SEVERE, null, ex);
            }

            for (int i = 0; deleted && i < mProfileImageList.size(); i++) {
              File f = new File(mProfileImageList.get(i));
              f.delete();
            }
            listView.getSelectionModel().clearSelection();
            observableCheckList.clear();
            mProfileImageList.clear();
            allCheckBtn.selectedProperty().setValue(Boolean.FALSE);
          }

          @Override
          public void onNoClicked() {}
        }
      );
      mPopupStage = new Stage();
      mPopupStage.setTitle(Define.getInstance().getDisplayAppName());
      // The window icon depends on the app mode; the stream is closed once the Image has been
      // built from it.
      InputStream stream = null;
      if (
        SharedData.getInstance().getAppMode() ==
        SharedData.AppMode.SOLUTIONIST
      ) {
        stream =
          AramLite.class.getResourceAsStream(
            "fxml/css/image/icon_skin-s.png"
          );
      } else {
        stream =
          AramLite.class.getResourceAsStream(
            "fxml/css/image/icon_wizard.png"
          );
      }
      mPopupStage.getIcons().add(new Image(stream));
      if (stream != null) stream.close();
      mPopupStage.setScene(new Scene(root));
      mPopupStage.setResizable(false);
      mPopupStage.initModality(Modality.APPLICATION_MODAL);
      mPopupStage.initStyle(StageStyle.DECORATED);
      // The popup is shown before it is positioned, because its width and height are known only
      // once it is shown. It is then centred on the main stage, e.g. main x 100 and width 1000
      // with popup width 400 gives 100 + 500 - 200 = 400.
      mPopupStage.show();

      double xPos =
        SharedData.getInstance().getStage().getX() +
        SharedData.getInstance().getStage().getWidth() /
        2.0 -
        mPopupStage.getWidth() /
        2;
      double yPos =
        SharedData.getInstance().getStage().getY() +
        SharedData.getInstance().getStage().getHeight() /
        2.0 -
        mPopupStage.getHeight() /
        2;
      mPopupStage.setX(xPos);
      mPopupStage.setY(yPos);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  @FXML
  private void newCustomerBtnClicked(ActionEvent event) {
    showAddCustomerStage();
  }

  @FXML
  private void editGroupBtnClicked(ActionEvent event) {
    showEditGroupStage();
  }

  /**
   * Sets every row's checked state to the all-check button's state and rebuilds the checked ids
   * and image paths to match. Resetting the same rows with setAll sends a change to the list view,
   * so visible cells rebuild with the new check state.
   */
  @FXML
  private void allCheckBtnClicked(ActionEvent event) {
    observableCheckList.clear();
    mProfileImageList.clear();

    ObservableList<CustomerInfo> list = FXCollections.observableArrayList();
    boolean selected = allCheckBtn.selectedProperty().getValue();
    for (int i = 0; i < observableCustomerList.size(); i++) {
      CustomerInfo info = observableCustomerList.get(i);
      info.checkedProperty().setValue(selected);
      list.add(info);
      if (selected) {
        observableCheckList.add(info.getId());
        if (!TextUtils.isEmpty(info.getImagePath()))
          mProfileImageList.add(info.getImagePath());
      } else {
        observableCheckList.remove(Integer.valueOf(info.getId()));
        mProfileImageList.remove(info.getImagePath());
      }
    }
    observableCustomerList.setAll(list);
    refreshStatusLabel();
  }

  /**
   * Queued on the JavaFX thread: a check adds the id (and any non-empty image path) if it is not
   * already present and selects the row, while an uncheck removes them and clears the row's
   * selection. Either way the all-check button is turned off.
   */
  private CustomerListItemController.CheckBoxEventListener checkBoxListener = new CustomerListItemController.CheckBoxEventListener() {
    @Override
    public void onChecked(final CustomerInfo info, final boolean isChecked) {
      Platform.runLater(
        new Runnable() {
          @Override
          public void run() {
            Log.e(TAG, "checked : " + isChecked);
            Log.e(
              TAG,
              "index:" + observableCustomerList.indexOf(info)
            );
            Log.e(TAG, "checked ID:" + info.getId());
            observableCustomerList.indexOf(info);
            if (isChecked) {
              if (!observableCheckList.contains(info.getId())) {
                observableCheckList.add(info.getId());
                if (!TextUtils.isEmpty(info.getImagePath()))
                  mProfileImageList.add(info.getImagePath());
              }
            } else {
              // Integer.valueOf makes this a removal by value; passing the plain int would call
              // remove(int) and remove by position.
              observableCheckList.remove(Integer.valueOf(info.getId()));
              mProfileImageList.remove(info.getImagePath());
            }

            if (isChecked) {
              listView
                .getSelectionModel()
                .selectIndices(observableCustomerList.indexOf(info));
            } else {
              listView
                .getSelectionModel()
                .clearSelection(observableCustomerList.indexOf(info));
            }
            allCheckBtn.selectedProperty().setValue(Boolean.FALSE);
          }
        }
      );
    }
  };

  /**
   * Accessors for the checked-id property. Setting a new list replaces the property's backing
   * list, while the rest of the class keeps editing observableCheckList directly.
   */
  public ObservableList getmCheckedPositions() {
    return mCheckedPositions.get();
  }

  public void setmCheckedPositions(ObservableList value) {
    this.mCheckedPositions.set(value);
  }

  public ListProperty mCheckedPositionsProperty() {
    return mCheckedPositions;
  }

  /**
   * The toggle has already flipped when this runs. If name sort was active, the click unselects it
   * and the order reverses between NAME_ASC and NAME_DESC. If date sort was active, the click
   * selects it and the order starts at NAME_ASC. The button is then forced back to selected and
   * the list reloads from the top.
   */
  @FXML
  private void nameSortClicked(ActionEvent event) {
    sortDateLabel.selectedProperty().setValue(false);
    refreshDateBtn(false);

    boolean isSelected = sortNameLabel.selectedProperty().getValue();

    Log.e(TAG, "isSelected:" + sortNameLabel.selectedProperty().getValue());
    Log.e(TAG, "mCurrentSortMode:" + mCurrentSortMode);
    if (isSelected == false) {
      if (mCurrentSortMode == SORT_MODE.NAME_ASC) {
        refreshNameBtn(true);
        mCurrentSortMode = SORT_MODE.NAME_DESC;
      } else {
        refreshNameBtn(false);
        mCurrentSortMode = SORT_MODE.NAME_ASC;
      }
    } else {
      mCurrentSortMode = SORT_MODE.NAME_ASC;
    }
    sortNameLabel.selectedProperty().setValue(true);
    setListView();
    listView.scrollTo(0);
  }

  /**
   * Clears every style class on the button, including any default ones, so only the chosen arrow
   * class remains.
   */
  private void refreshNameBtn(boolean isASC) {
    sortNameLabel.getStyleClass().clear();
    if (isASC) {
      sortNameLabel.getStyleClass().add("up-arrow-btn");
    } else {
      sortNameLabel.getStyleClass().add("down-arrow-btn");
    }
  }

  private void refreshDateBtn(boolean isASC) {
    sortDateLabel.getStyleClass().clear();
    if (isASC) {
      sortDateLabel.getStyleClass().add("up-arrow-btn");
    } else {
      sortDateLabel.getStyleClass().add("down-arrow-btn");
    }
  }

  /**
   * Same toggle logic as nameSortClicked, reversing between DATE_ASC and DATE_DESC or starting at
   * DATE_ASC when coming from name sort.
   */
  @FXML
  private void dateSortClicked(ActionEvent event) {
    sortNameLabel.selectedProperty().setValue(false);
    refreshNameBtn(false);
    boolean isSelected = sortDateLabel.selectedProperty().getValue();

    Log.e(TAG, "isSelected:" + sortDateLabel.selectedProperty().getValue());
    Log.e(TAG, "mCurrentSortMode:" + mCurrentSortMode);
    if (isSelected == false) {
      if (mCurrentSortMode == SORT_MODE.DATE_ASC) {
        refreshDateBtn(true);
        mCurrentSortMode = SORT_MODE.DATE_DESC;
      } else {
        refreshDateBtn(false);
        mCurrentSortMode = SORT_MODE.DATE_ASC;
      }
    } else {
      mCurrentSortMode = SORT_MODE.DATE_ASC;
    }
    sortDateLabel.selectedProperty().setValue(true);
    setListView();
    listView.scrollTo(0);
  }

  @FXML
  private Button privacyManualBtn;

  @FXML
  private void privacyManualBtnClicked(ActionEvent event) {
  }

  @FXML
  private HBox bottomBtnContainer;

  /**
   * Each time the cell is updated it loads a new FXML item and shows the text as its graphic;
   * empty cells show no graphic.
   */
  private class GenderComboBoxCell extends ListCell<String> {

    @Override
    protected void updateItem(String item, boolean empty) {
      super.updateItem(item, empty);
      if (item != null && !empty) {
        FXMLLoader loader = new FXMLLoader(
          AramLite.class.getResource("fxml/combobox_item2.fxml")
        );
        try {
          Parent root = loader.load();
          ComboboxItemController controller = loader.getController();
          controller.setLabelText(item);
          this.setGraphic(controller.getItemContainer());
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } else {
        setGraphic(null);
      }
    }
  }

  /**
   * Renders a group entry by its name in a freshly loaded FXML item; a load failure is printed and
   * leaves the cell's graphic as it was.
   */
  private class GroupComboBoxCell extends ListCell<GroupInfo> {

    @Override
    protected void updateItem(GroupInfo item, boolean empty) {
      super.updateItem(item, empty);
      Log.e(TAG, "updateItem");

      if (item != null && !empty) {
        FXMLLoader loader = new FXMLLoader(
          AramLite.class.getResource("fxml/combobox_item2.fxml")
        );
        try {
          Node root = (Node) loader.load();
          ComboboxItemController controller = loader.getController();
          controller.setLabelText(item.getGroupName());
          this.setGraphic(controller.getItemContainer());
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } else {
        setGraphic(null);
      }
    }
  }

  /**
   * Builds a new row item for each update and sets its checkbox from observableCheckList, so check
   * state survives cell reuse and list reloads. The checkbox listener is attached after the item
   * is filled, so setting the initial check state does not go through it.
   */
  private class ListViewCell extends ListCell<CustomerInfo> {

    @Override
    protected void updateItem(CustomerInfo item, boolean empty) {
      super.updateItem(item, empty);
      if (item != null && !empty) {
        Log.e(TAG, "updateItem");
        FXMLLoader loader = new FXMLLoader(
          AramLite.class.getResource("fxml/customer_list_item2.fxml")
        );
        try {
          Parent root = loader.load();
          CustomerListItemController controller = loader.getController();
          controller.setInfo(item);
          controller.setCheck(observableCheckList.contains(item.getId()));
          this.setGraphic(controller.getItemContainer());
          controller.setOnCheckBoxEventListener(checkBoxListener);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } else {
        setGraphic(null);
      }
    }
  }

  /**
   * Loads the diagnosis screen with the theme for the current diagnosis type and swaps it in place
   * of diagBox's first child. Closing it puts the saved layout back, clears checks and reloads.
   * Setting the cell factory to null and back makes the list view rebuild its cells.
   */
  private void showCustomerDiagList(CustomerInfo customerInfo)
    throws Exception {
    FXMLLoader loader = new FXMLLoader(
      AramLite
        .class.getResource("fxml/customer_diag_list_layout4.fxml"),
      SharedData.getInstance().getResourceBundle()
    );
    final Parent screenViewLayout = (Parent) loader.load();
    screenViewLayout.getStylesheets().clear();
    if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
      screenViewLayout.getStylesheets().add(skinThemeUrl);
    } else {
      screenViewLayout.getStylesheets().add(hairThemeUrl);
    }
    final CustomerDiagListLayoutController controller = loader.getController();
    controller.setCustomerInfo(customerInfo);
    controller.setOnCloseListener(new CustomerDiagListLayoutController.OnUpdateListener() {
        @Override
        public void onUpdated() {
          listView.setCellFactory(null);
          diagBox.getChildren().remove(screenViewLayout);
          diagBox.getChildren().add(thisLayout);
          allCheckBtn.selectedProperty().setValue(Boolean.FALSE);
          observableCheckList.clear();
          mProfileImageList.clear();
          listView.setCellFactory(cellFactory);
          makeListItems();
        }
      }
    );

    AnchorPane.setLeftAnchor(screenViewLayout, 0.0);
    AnchorPane.setRightAnchor(screenViewLayout, 0.0);
    AnchorPane.setTopAnchor(screenViewLayout, 0.0);
    AnchorPane.setBottomAnchor(screenViewLayout, 0.0);
    HBox.setHgrow(screenViewLayout, Priority.SOMETIMES);
    // The current first child is saved before the new screen is added, and removed only after, so
    // diagBox is never left empty during the swap.
    this.thisLayout = diagBox.getChildren().get(0);
    diagBox.getChildren().add(screenViewLayout);
    diagBox.getChildren().remove(thisLayout);
  }

  /**
   * Opens a modal add-customer window with the current theme and registers it in SharedData as the
   * sub-stage. Whenever the window is hidden the list reloads, whether or not a customer was
   * added.
   */
  private void showAddCustomerStage() {
    try {
      FXMLLoader loader = new FXMLLoader(
        AramLite
          .class.getResource("fxml/edit_customer_layout.fxml"),
        SharedData.getInstance().getResourceBundle()
      );
      Parent root = loader.load();
      root.getStylesheets().clear();
      if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
        root.getStylesheets().add(skinThemeUrl);
      } else {
        root.getStylesheets().add(hairThemeUrl);
      }
      root.applyCss();
      EditCustomerLayoutController controller = loader.getController();
      final Stage stage = new Stage();
      Scene scene = new Scene(root);
      stage.setResizable(false);
      stage.initStyle(StageStyle.UTILITY);
      stage.initModality(Modality.APPLICATION_MODAL);
      stage.setScene(scene);
      stage.show();
      SharedData.getInstance().setSubStage(stage);
      // The mode is set after the window is shown, with no customer passed, since this is an add.
      controller.setMode(EditCustomerLayoutController.MODE.ADD, null);
      stage.setOnHidden(new EventHandler<WindowEvent>() {
          @Override
          public void handle(WindowEvent event) {
            setListView();
          }
        }
      );

      double xPos =
        SharedData.getInstance().getStage().getX() +
        SharedData.getInstance().getStage().getWidth() /
        2.0 -
        stage.getWidth() /
        2;
      double yPos =
        SharedData.getInstance().getStage().getY() +
        SharedData.getInstance().getStage().getHeight() /
        2.0 -
        stage.getHeight() /
        2;
      stage.setX(xPos);
      stage.setY(yPos);

    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Opens the group list in edit mode; when it reports an update, the combo reloads while keeping
   * the current group if it still exists, and the list reloads with all checks cleared.
   */
  private void showEditGroupStage() {
    try {
      FXMLLoader loader = new FXMLLoader(
        AramLite
          .class.getResource("fxml/group_list_layout.fxml"),
        SharedData.getInstance().getResourceBundle()
      );
      Parent root = loader.load();
      GroupListLayoutController controller = loader.getController();
      controller.setMode(GroupListLayoutController.Mode.Edit);

      Stage stage = new Stage();
      Scene scene = new Scene(root);
      if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
        scene.getStylesheets().add(skinThemeUrl);
      } else {
        scene.getStylesheets().add(hairThemeUrl);
      }
      stage.setScene(scene);
      stage.setResizable(false);
      stage.initStyle(StageStyle.UTILITY);
      stage.initModality(Modality.APPLICATION_MODAL);
      stage.show();
      controller.setOnUpdateNeededListener(new GroupListLayoutController.OnUpdateNeededListener() {
          @Override
          public void onUpdated() {
            refreshGroupCombo();
            observableCheckList.clear();
            mProfileImageList.clear();
            allCheckBtn.selectedProperty().setValue(false);
            makeListItems();
          }
        }
      );
      double xPos =
        SharedData.getInstance().getStage().getX() +
        SharedData.getInstance().getStage().getWidth() /
        2.0 -
        stage.getWidth() /
        2;
      double yPos =
        SharedData.getInstance().getStage().getY() +
        SharedData.getInstance().getStage().getHeight() /
        2.0 -
        stage.getHeight() /
        2;
      stage.setX(xPos);
      stage.setY(yPos);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Clearing the text also fires the text listener, which hides the cancel button and shows the
   * search icon again.
   */
  @FXML
  private void searchCancelAction(ActionEvent event) {
    allCheckBtn.selectedProperty().setValue(false);
    observableCheckList.clear();
    mProfileImageList.clear();
    searchView.setText("");
    setListView();
  }

  @FXML
  private void assignGroupBtnClicked(ActionEvent event) {
    showAssignGroupStage();
  }

  /**
   * Opens the group list in assign mode. The chosen group's id is written to each checked customer
   * one by one, then checks are cleared and the list reloads. An SQLException stops the loop with
   * earlier updates already written and skips the reset.
   */
  private void showAssignGroupStage() {
    try {
      FXMLLoader loader = new FXMLLoader(
        AramLite
          .class.getResource("fxml/group_list_layout.fxml"),
        SharedData.getInstance().getResourceBundle()
      );
      Parent root = loader.load();
      GroupListLayoutController controller = loader.getController();
      controller.setMode(GroupListLayoutController.Mode.Assign);
      controller.setOnAssignSuccessListener(new GroupListLayoutController.OnAssignSuccessListener() {
          @Override
          public void onAssignSuccess(GroupInfo info) {
            try {
              int dstId = info.getGroupId();
              DBUtils db = new DBUtils();
              for (int i = 0; i < mCheckedPositions.size(); i++) {
                db.updateUserGroupInfo(
                  mCheckedPositions.get(i),
                  dstId
                );
              }
              observableCheckList.clear();
              mProfileImageList.clear();
              allCheckBtn.selectedProperty().setValue(false);
              makeListItems();
            } catch (SQLException ex) {
              Logger
                .getLogger(CustomerListLayoutController.class.getName())
                .log(Level.SEVERE, null, ex);
            }
          }
        }
      );
      Stage stage = new Stage();
      Scene scene = new Scene(root);
      if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
        scene.getStylesheets().add(skinThemeUrl);
      } else {
        scene.getStylesheets().add(hairThemeUrl);
      }
      stage.setScene(scene);
      stage.setResizable(false);
      stage.initStyle(StageStyle.UTILITY);
      stage.initModality(Modality.APPLICATION_MODAL);
      stage.show();
      double xPos =
        SharedData.getInstance().getStage().getX() +
        SharedData.getInstance().getStage().getWidth() /
        2.0 -
        stage.getWidth() /
        2;
      double yPos =
        SharedData.getInstance().getStage().getY() +
        SharedData.getInstance().getStage().getHeight() /
        2.0 -
        stage.getHeight() /
        2;
      stage.setX(xPos);
      stage.setY(yPos);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}
