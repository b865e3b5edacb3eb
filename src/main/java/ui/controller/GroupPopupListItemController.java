/*
 * Controller for one row of the group list popup: it shows a group's name and customer count, and
 * a toggle that stands in for a check box. Clicking the toggle reports the group and its new state
 * to a registered CheckBoxEventListener. A separate listener on the toggle's selected state tints
 * the row, so every change to selection, from a click or from setInfo, updates the highlight.
 * removeCheckBox drops the toggle for rows that are only clicked.
 */
package ui.controller;

import database.GroupInfo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import ui.SharedData;

import util.TextUtils;

public class GroupPopupListItemController implements Initializable {

    @FXML private VBox itemContainer;
    @FXML private Label name, description;
    private GroupInfo info;
    @FXML private ToggleButton checkBox;
    private CheckBoxEventListener listener;

    @FXML private HBox container;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Mouse clicks only, so changes made in code through setInfo or setCheck are not reported
        // to the listener; by the time the click arrives, the toggle already holds its new state.
        checkBox.setOnMouseClicked(new EventHandler<MouseEvent>(){

            @Override
            public void handle(MouseEvent event) {
                if(listener != null){
                   listener.onChecked(info, checkBox.selectedProperty().getValue());
                }
            }
            
        });
        
        // Highlight colour follows the diagnosis type while selected; deselecting makes the
        // background transparent again.
        checkBox.selectedProperty().addListener(new ChangeListener<Boolean>(){

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(newValue){
                    if(SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE){
                        container.setStyle("-fx-background-color:#e2d9ca");
                    }else{
                        container.setStyle("-fx-background-color:#ccebff");
                    }
                }else{
                    container.setStyle("-fx-background-color:transparent");
                }
            }
            
        });
    }
    
    public void setInfo(GroupInfo data){
        info = data;
        // An empty name leaves the label's existing text in place.
        if(!TextUtils.isEmpty(data.getGroupName())){
            name.setText(data.getGroupName());
        }
        
        description.setText(String.valueOf(data.getCustomerCount()));
        // Setting selected here fires the change listener above, so a reused checked flag also
        // restores the highlight.
        checkBox.selectedProperty().setValue(data.isChecked());
    }
    
    public void setCheck(boolean check){
        checkBox.selectedProperty().setValue(check);
    }
    
    public VBox getItemContainer(){
        return itemContainer;
    }
    
    /**
     * Removes the toggle from the row and pads the name 10 px on the left so it does not sit
     * against the edge.
     */
    public void removeCheckBox(boolean isRemove){
        container.getChildren().remove(checkBox);
        name.paddingProperty().setValue(new Insets(0, 0, 0, 10));
    }
    
    public interface CheckBoxEventListener{
        public void onChecked(GroupInfo info, boolean isChecked);
    }
    
    public void setOnCheckBoxEventListener(CheckBoxEventListener listener){
        this.listener = listener;
    }
}
