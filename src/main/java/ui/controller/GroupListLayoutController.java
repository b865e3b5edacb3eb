/*
 * Controller for a popup that lists groups from the database and either edits them (create,
 * rename, delete over a set of checked rows) or, in Assign mode, reports one clicked group and
 * closes. setListView fills the list from DBUtils and installs ListViewCell, which renders each
 * row through GroupPopupListItemController. Row clicks and check box events both update
 * mCheckedPositions, the shared state that refreshBtns reads and that the rename and delete
 * handlers use to find their target rows. After a successful add, rename or delete, the shared
 * group map is rebuilt, the list is reloaded and isUpdated is set, so that hiding the window can
 * notify an OnUpdateNeededListener. setMode must be called after loading, because it is the only
 * place that wires row clicks.
 */
package ui.controller;

import callback.OnYesNoClickListener;

import database.DBUtils;
import database.GroupInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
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

public class GroupListLayoutController implements Initializable {
    private final String TAG = this.getClass().getSimpleName();
    
    /**
     * Stylesheet URLs for the two text input popups, picked by the current diagnosis type in
     * showNewGroupStage and showRenameGroupStage.
     */
    private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
    private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();
    
    @FXML private ListView<GroupInfo> listView;
    /**
     * Backing list for listView, replaced wholesale by makeListItems; indices into it are what
     * mCheckedPositions stores.
     */
    private ObservableList observableList = FXCollections.observableArrayList();
    
    /**
     * Indices of checked rows in observableList, kept without duplicates by the toggle logic;
     * cleared on every reload because the indices stop matching once the rows are replaced.
     */
    private ArrayList<Integer> mCheckedPositions = new ArrayList<>();
    
    @FXML private Button newGroupBtn, renameBtn, deleteBtn;
    
    private Stage mPopupStage = null;
    private OnAssignSuccessListener assignListener;
    private OnUpdateNeededListener updateListener;
    
    @FXML private Label title;
    @FXML private HBox buttonContainer;
    @FXML private VBox rootContainer;
    
    public enum Mode {
        Edit,
        Assign
    }
    
    /**
     * Defaults to Edit until setMode runs; ListViewCell reads it each time it renders a row, to
     * decide whether to keep the check box.
     */
    private Mode currentMode = Mode.Edit;

    @FXML private Label lineLabel, colorFilterLabel;
    
    /**
     * Set only after a successful database write, so closing the window without changes does not
     * trigger the update listener.
     */
    private boolean isUpdated = false;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        setListView();
    }
    
    /**
     * Builds the id-to-name map from the stored groups and publishes it to SharedData; unlike
     * updateGroupHash it adds no all-groups entry.
     */
    private void getGroupInfo(){
        try {
            DBUtils db = new DBUtils();
            ObservableList<GroupInfo> list = db.getGroupInfoList();
            HashMap<Integer, String> map = new HashMap();
            for(int i=0;i<list.size();i++){
                GroupInfo info = list.get(i);
                map.put(info.getGroupId(), info.getGroupName());
            }
            SharedData.getInstance().setGroupInfoHash(map);
        } catch (SQLException ex) {
            Logger.getLogger(CustomerListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void closeStage(){
        // Closes whichever window holds the list, which is this popup's stage.
        Stage stage = (Stage)listView.getScene().getWindow();
        stage.close();
    }
    
    private void setListView(){
        // Deferred to a later pass of the FX event loop, so it runs after initialize returns; a
        // setMode call made in the same pass has already set currentMode when the first cells are
        // built.
        Platform.runLater(new Runnable(){
            @Override
            public void run() {
                makeListItems();
                // Shown in place of rows when the list is empty, using the NoGroup text from the
                // resource bundle.
                Label placeLabel = new Label(SharedData.getInstance().getResourceBundle().getString("NoGroup"));
                placeLabel.fontProperty().setValue(new Font(18));
                listView.setPlaceholder(placeLabel);
                listView.setCellFactory(new Callback<ListView<GroupInfo>, ListCell<GroupInfo>>() {
                    
                    @Override
                    public ListCell<GroupInfo> call(ListView<GroupInfo> param) {
                        return new ListViewCell();
                    }
                });
                // makeListItems has just cleared the checked set, so this disables rename and
                // delete.
                refreshBtns();
            }
            
        });
    }

    private void initListEvent(){
        // Assign mode picks a group with a single click; Edit mode treats clicks as check toggles.
        // A second setMode call replaces the earlier handler, since setOnMouseClicked holds one
        // handler.
        if(currentMode == Mode.Assign){
            listView.setOnMouseClicked(new EventHandler<MouseEvent>(){
                    @Override
                    public void handle(MouseEvent event) {
                        Log.e(TAG, "clicked on:" + listView.getSelectionModel().getSelectedIndex());
                         int index = listView.getSelectionModel().getSelectedIndex() ;
                         // A click on empty space below the rows leaves no selection (index -1);
                         // it is ignored so that nothing is reported and the window stays open.
                         if(index < 0){
                             return ;
                         }
                         
                        if(assignListener != null){
                            assignListener.onAssignSuccess((GroupInfo) observableList.get(index));
                        }
                        closeStage();
                    }
            });
        }else{
            listView.setOnMouseClicked(new EventHandler<MouseEvent>(){
                @Override
                public void handle(MouseEvent event) {
                    int index = listView.getSelectionModel().getSelectedIndex() ;
                    if(index < 0)return ;
                    
                    // Toggle: an unchecked row is added and a checked row removed. Integer.valueOf
                    // forces remove(Object); remove(int) would drop by position in
                    // mCheckedPositions instead.
                    boolean isChecked = mCheckedPositions.contains(index);
                    if(!isChecked){
                        mCheckedPositions.add(index);
                    }else{
                        mCheckedPositions.remove(Integer.valueOf(index));
                    }
                    
                    GroupInfo data = (GroupInfo) observableList.get(index);
                    data.checkedProperty().setValue(!isChecked);
                    // Setting the same object back fires a replace change on the list, so the
                    // ListView redraws the row and its check box shows the new state.
                    observableList.set(index, data);
                    
                    refreshBtns();
                }
            });
        }
       
    }
    
    /**
     * Reloads all groups from the database. On SQLException the previous rows stay, but the
     * checked set is still emptied.
     */
    private void makeListItems(){
        mCheckedPositions.clear();
        try {
            DBUtils dBUtils = new DBUtils();
            ObservableList<GroupInfo> list = dBUtils.getGroupInfoList();
            observableList.setAll(list);
        } catch (SQLException ex) {
            Logger.getLogger(CustomerListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }
        listView.setItems(observableList);
    }

    @FXML
    private void newGroupBtnClicked(ActionEvent event) {
        showNewGroupStage();
    }

    @FXML
    private void renameBtnClicked(ActionEvent event) {
        // Rename is enabled only when exactly one row is checked (see refreshBtns), so the first
        // entry is the only one.
        GroupInfo info = (GroupInfo) observableList.get(mCheckedPositions.get(0));
        showRenameGroupStage(info);
    }

    /**
     * Asks for confirmation in a modal yes/no popup; the groups are deleted only from
     * onYesClicked.
     */
    @FXML
    private void deleeteBtnClicked(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(
                                AramLite.class.getResource("fxml/yes_no_popup2.fxml"),
                                SharedData.getInstance().getResourceBundle()
            );
            Parent root = (Parent) loader.load();
            YesNoPopupController controller = (YesNoPopupController)loader.getController();
            controller.setMessage(SharedData.getInstance().getResourceBundle().getString("DeleteProcess"));
            controller.setButton1Text(SharedData.getInstance().getResourceBundle().getString("Delete"));
            controller.setButton2Text(SharedData.getInstance().getResourceBundle().getString("Cancel"));
            controller.setOnYesNoClickListener(new OnYesNoClickListener(){

                @Override
                public void onYesClicked() {
                    // Maps the checked indices to database ids before anything changes; the
                    // indices are valid only until makeListItems replaces the rows.
                    List<Integer> idList = new ArrayList<>();
                    for(int index : mCheckedPositions){
                        GroupInfo info = (GroupInfo) observableList.get(index);
                        idList.add(info.getGroupId());
                    }
                    
                    try {
                        DBUtils db = new DBUtils();
                        db.deleteGroups(idList);
                        
                        isUpdated = true;
                    } catch (SQLException ex) {
                        Logger.getLogger(GroupListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    // These run even if the delete failed, so the map, the list and the buttons
                    // always match whatever the database holds afterwards.
                    updateGroupHash();
                    makeListItems();
                    refreshBtns();
                }

                @Override
                public void onNoClicked() {
                    
                }
                
            });
            mPopupStage = new Stage();
            mPopupStage.setTitle(Define.getInstance().getDisplayAppName());
            InputStream stream = null;
            // The window icon depends on the application mode.
            if(SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST){
                stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
            }else{
                stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
            }
            mPopupStage.getIcons().add(new Image(stream));
            mPopupStage.setScene(new Scene(root));
            mPopupStage.setResizable(false);
            mPopupStage.initModality(Modality.APPLICATION_MODAL);
            mPopupStage.initStyle(StageStyle.DECORATED);
            mPopupStage.show();
            // Centres the popup over the main stage. This is computed after show(), since the
            // popup's own size is only known once it is shown. Example: main x 100, width 800,
            // popup width 300 gives 100 + 400 - 150 = 350.
            double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth()/2 
                        - mPopupStage.getWidth()/2;
            double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight()/2 
                        - mPopupStage.getHeight()/2;  
            
            mPopupStage.setX(xPos);
            mPopupStage.setY(yPos);
            
            // The Image constructor has already read the stream, so it can be closed here.
            if(stream != null){
                stream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } 
    }
    
    /**
     * Receives check box toggles from row controllers in Edit mode and mirrors them into
     * mCheckedPositions, the list selection and the item's checked flag.
     */
    private GroupPopupListItemController.CheckBoxEventListener checkBoxListener = new GroupPopupListItemController.CheckBoxEventListener(){
        @Override
        public void onChecked(GroupInfo info, boolean isChecked) {
            // Deferred to the FX event loop, so the update happens after the row's own click
            // handling has finished.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "checked : " + isChecked);
                    Log.e(TAG, "index:" + observableList.indexOf(info));
                    // The row is found with indexOf, so the lookup depends on GroupInfo equality
                    // matching the instance that was handed to the cell.
                    int index = observableList.indexOf(info);
                    if (isChecked) {
                        // Unlike the row click toggle, this adds without a contains check and
                        // relies on isChecked reflecting the real previous state.
                        mCheckedPositions.add(index);
                    } else {
                        mCheckedPositions.remove(Integer.valueOf(index));
                    }
                    
                    if(isChecked){
                        listView.getSelectionModel().selectIndices(observableList.indexOf(info));
                    }else{
                        listView.getSelectionModel().clearSelection(observableList.indexOf(info));
                    }
                    
                    GroupInfo data = (GroupInfo) observableList.get(index);
                    data.checkedProperty().setValue(isChecked);
                    // Replace change, which makes the ListView re-render the row with the updated
                    // checked flag.
                    observableList.set(index, data);

                    refreshBtns();
                }
            });
        }
    };
    
    /**
     * Button state from the checked count: 0 disables delete and rename; 1 enables both; 2 or more
     * enables only delete, since rename works on a single group.
     */
    private void refreshBtns(){
        newGroupBtn.disableProperty().setValue(false);
        if(mCheckedPositions.isEmpty()){
            deleteBtn.disableProperty().setValue(Boolean.TRUE);
            renameBtn.disableProperty().setValue(Boolean.TRUE); 
        }else if(mCheckedPositions.size() == 1){
            deleteBtn.disableProperty().setValue(Boolean.FALSE);
            renameBtn.disableProperty().setValue(Boolean.FALSE);
        }else{
            deleteBtn.disableProperty().setValue(Boolean.FALSE);
            renameBtn.disableProperty().setValue(Boolean.TRUE);
        }
    }
    
    /**
     * Renders each row by loading a fresh group_popup_list_item layout on every update and showing
     * its container as the cell graphic.
     */
    private class ListViewCell extends ListCell<GroupInfo>{
        
        @Override
        protected void updateItem(GroupInfo item, boolean empty) {
            super.updateItem(item, empty); 
            if(item != null && !empty){
                FXMLLoader loader = new FXMLLoader(
                                AramLite.class.getResource("fxml/group_popup_list_item.fxml")
                ); 
                try {
                    Parent root = (Parent) loader.load();
                    GroupPopupListItemController controller = (GroupPopupListItemController)loader.getController();
                    controller.setInfo(item);
                    setGraphic(controller.getItemContainer());
                    // Edit rows report check box toggles to checkBoxListener; Assign rows lose the
                    // check box, because there a plain click selects the group.
                    if(currentMode == Mode.Edit){
                        controller.setOnCheckBoxEventListener(checkBoxListener);
                    }else{
                        controller.removeCheckBox(true);
                    }
                } catch (IOException ex) {
                    Logger.getLogger(AramLite.class.getName()).log(Level.SEVERE, null, ex);
                }
            }else{
                // Empty or reused cells must clear their graphic, or a recycled cell would keep
                // showing a stale row.
                setGraphic(null);
            }
        }
    } 
    
    /**
     * Callback for Assign mode, given the clicked group just before this window closes.
     */
    public interface OnAssignSuccessListener{
        public void onAssignSuccess(GroupInfo info);
    }
    
    /**
     * Opens a modal text input prefilled with the NewGroup text; the group is stored only when the
     * popup reports the entered text.
     */
    private void showNewGroupStage(){
        try {
            FXMLLoader loader = new FXMLLoader(
                                AramLite.class.getResource("fxml/text_input_popup_layout.fxml"),
                                SharedData.getInstance().getResourceBundle()
            );
            Parent root = (Parent) loader.load();
            TextInputPopupLayoutController controller = (TextInputPopupLayoutController)loader.getController();
            controller.setMode(TextInputPopupLayoutController.Mode.NEW_GROUP);
            controller.setInputText(SharedData.getInstance().getResourceBundle().getString("NewGroup"));
            
            Stage stage = new Stage();
            Scene scene = new Scene(root);
            if(SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE){
                scene.getStylesheets().add(skinThemeUrl);
            }else{
                scene.getStylesheets().add(hairThemeUrl);
            }
            stage.setScene(scene);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UTILITY);
            stage.initModality(Modality.APPLICATION_MODAL);
            // The stage is shown before the listener is attached; that is fine because the
            // callback fires only on later user input.
            stage.show();

            controller.setOnTextInputListener(new TextInputPopupLayoutController.OnTextInputListener() {
                @Override
                public void onTextInputed(String text) {
                    // Passes -1 as the id of the new group; the stored group is read back on the
                    // next reload.
                    GroupInfo info = new GroupInfo(-1, text);
                    try {
                        DBUtils db = new DBUtils();
                        db.addGroupInfo(info);
                        
                        isUpdated = true;
                        updateGroupHash();
                    } catch (SQLException ex) {
                        Logger.getLogger(TextInputPopupLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    makeListItems();
                    refreshBtns();
                }
            });
            
            // Same centring over the main stage as in the delete popup, done after show() so the
            // stage size is known.
            double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth()/2 
                        - stage.getWidth()/2;
            double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight()/2 
                        - stage.getHeight()/2;  
            
            stage.setX(xPos);
            stage.setY(yPos);
        } catch (IOException ex) {
            ex.printStackTrace();
        } 
    }

    /**
     * Rebuilds the shared id-to-name map from the database and prepends an all-groups entry with
     * id -1. On SQLException the previous map stays in SharedData.
     */
    private void updateGroupHash(){
        try {
            DBUtils db = new DBUtils();
            ObservableList<GroupInfo> groupList = db.getGroupInfoList();
            groupList.add(0, new GroupInfo(-1, SharedData.getInstance().getResourceBundle().getString("AllGroup")));
            HashMap<Integer, String> map = new HashMap();
            for(int i=0;i<groupList.size();i++){
                GroupInfo info = groupList.get(i);
                map.put(info.getGroupId(), info.getGroupName());
            }
            SharedData.getInstance().setGroupInfoHash(map);
        } catch (SQLException ex) {
            Logger.getLogger(GroupListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Opens the text input prefilled with the current name; on submit it writes the new name under
     * the same group id.
     */
    private void showRenameGroupStage(GroupInfo info){
        try {
            FXMLLoader loader = new FXMLLoader(
                                AramLite.class.getResource("fxml/text_input_popup_layout.fxml"),
                                SharedData.getInstance().getResourceBundle()
            );
            Parent root = (Parent) loader.load();
            TextInputPopupLayoutController controller = (TextInputPopupLayoutController)loader.getController();
            controller.setMode(TextInputPopupLayoutController.Mode.RENAME_GROUP);
            controller.setInputText(info.getGroupName()); 
            
            Stage stage = new Stage();
            Scene scene = new Scene(root);
            if(SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE){
                scene.getStylesheets().add(skinThemeUrl);
            }else{
                scene.getStylesheets().add(hairThemeUrl);
            }
            stage.setScene(scene);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UTILITY);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.show();

            controller.setOnTextInputListener(new TextInputPopupLayoutController.OnTextInputListener() {
                @Override
                public void onTextInputed(String text) {
                    // Keeps the original id so the update targets the existing row; only the name
                    // changes.
                    GroupInfo updateInfo = new GroupInfo(info.getGroupId(), text);
                    try {
                        DBUtils db = new DBUtils();
                        db.updateGroupInfo(updateInfo);
                        
                        isUpdated = true;
                        updateGroupHash();
                    } catch (SQLException ex) {
                        Logger.getLogger(TextInputPopupLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    makeListItems();
                    refreshBtns();
                }
            });
            
           // Centres the rename popup over the main stage, after show() so the stage size is
           // known.
           double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth()/2 
                        - stage.getWidth()/2;
            double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight()/2 
                        - stage.getHeight()/2;  
            
            stage.setX(xPos);
            stage.setY(yPos);
        } catch (IOException ex) {
            ex.printStackTrace();
        } 
    }
    
    /**
     * Must be called after the FXML is loaded, because it touches injected nodes and is the only
     * caller of initListEvent. Assign mode also removes the button row and puts a 20 px margin
     * around the list.
     */
    public void setMode(Mode mode){
        currentMode = mode;
        if(mode == Mode.Edit){
            title.setText(SharedData.getInstance().getResourceBundle().getString("EditGroup"));
        }else{
            title.setText(SharedData.getInstance().getResourceBundle().getString("AssignGroup"));
            rootContainer.getChildren().remove(buttonContainer);
            VBox.setMargin(listView, new Insets(20));
        }
        
        initListEvent();
    }
    
    public void setOnAssignSuccessListener(OnAssignSuccessListener listener){
        this.assignListener = listener;
    }
    
    public interface OnUpdateNeededListener{
        public void onUpdated();
    }
    
    /**
     * Needs title to already be in a scene attached to a window. The hidden handler calls the
     * listener only if some add, rename or delete succeeded.
     */
    public void setOnUpdateNeededListener(OnUpdateNeededListener listener){
        this.updateListener = listener;
        
        title.getScene().getWindow().setOnHidden(new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent event) {
                if(updateListener != null && isUpdated){
                    updateListener.onUpdated();
                }
            }
        });
    }
}
