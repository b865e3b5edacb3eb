/*
 * Runs a small dialog that asks for a group name, rejects a name matching an existing group
 * regardless of case, and passes an accepted name to a registered listener before closing its own
 * window. Callers set the label, the mode and the initial text. In rename mode the group's current
 * name is skipped during the duplicate check, so keeping it unchanged is allowed.
 */
package ui.controller;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import ui.SharedData;

import util.TextUtils;
import util.Utils;

public class TextInputPopupLayoutController implements Initializable {
    @FXML
    private Label label;
    @FXML
    private TextField textField;
    @FXML
    private Button okBtn;
    @FXML
    private Label colorFilterLabel;

    public interface OnTextInputListener {
        public void onTextInputed(String text);
    }

    public enum Mode {NEW_GROUP, RENAME_GROUP};
    private Mode currentMode = Mode.NEW_GROUP;
    private String initialText;
    private OnTextInputListener listener;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // OK stays disabled while the field is empty, so the click handler normally receives some
        // text.
        okBtn.disableProperty().bind(textField.textProperty().isEmpty());
    }
    
    public void setOnTextInputListener(OnTextInputListener listener) {
        this.listener = listener;
    }
    
    public void setMode(Mode mode) {
        currentMode = mode;
    }

    /**
     * Both sides are uppercased before comparing, so "Team" collides with "TEAM". A duplicate
     * shows a message and returns without closing the window. Otherwise the window closes,
     * including when no listener is set.
     */
    @FXML
    private void okBtnClicked(ActionEvent event) {
        if (!TextUtils.isEmpty(textField.getText())) {
            if (listener != null) {
                HashMap<Integer, String> groupMap = SharedData.getInstance().getGroupInfoHash();
                Collection<String> groupNames = groupMap.values();
                String text = textField.getText().toUpperCase();
                for (String string : groupNames) {
                    // The rename exclusion uses an exact, case-sensitive match against
                    // initialText.
                    if (currentMode == Mode.RENAME_GROUP && string.equals(initialText)) {
                        continue;
                    }
                    if (string.toUpperCase().equals(text)) {
                        Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("ExistGroupName"));
                        return;
                    }
                }
                
                listener.onTextInputed(textField.getText());
            }
        }
        
        Stage stage = (Stage) textField.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void cancelBtnClicked(ActionEvent event) {
        Stage stage = (Stage) textField.getScene().getWindow();
        stage.close();
    }
    
    public void setLabel(String text) {
        label.setText(text);
    }
    
    /**
     * initialText is also the name excluded in rename mode, and selecting all the text lets typing
     * replace it.
     */
    public void setInputText(String text) {
        initialText = text;
        textField.setText(text);
        textField.selectAll();
    }
}
