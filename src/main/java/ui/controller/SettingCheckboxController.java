/*
 * Keeps one checkbox in sync with a setting stored as a JSON array of strings. A click flips the
 * button, then applySettingValue reads the stored array, adds or removes this box's tag, and
 * writes the array back. If the change is refused, the click is undone and the SelectErrorListener
 * is told. setSettingKey and setTag must be called before the first click, because both feed that
 * read-modify-write.
 */
package ui.controller;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;

import org.json.JSONArray;
import org.json.JSONException;

import util.Log;
import util.TextUtils;
import util.Utils;

public class SettingCheckboxController implements Initializable {

    private static final String TAG = SettingCheckboxController.class.getSimpleName();

    @FXML
    private ToggleButton checkBtn;

    @FXML
    private Label label;

    /**
     * Entry this box adds to or removes from the stored list. It is compared with the stored
     * strings by equals and cast to String when added, so it must hold a String.
     */
    private Object tag;
    private String settingKey;

    /**
     * Called only when applySettingValue refuses a change; it may be null.
     */
    private SelectErrorListener listener;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    public void setSelectErrorListener(SelectErrorListener listener) {
        this.listener = listener;
    }

    @FXML
    private void onClicked(MouseEvent event) {
        // The new state is set before applySettingValue runs, because that method chooses between
        // adding and removing by reading isSelected.
        checkBtn.setSelected(!checkBtn.isSelected());
        boolean ret = applySettingValue();
        if (!ret) {
            // A refused change puts the box back to the state it had before the click.
            checkBtn.setSelected(!checkBtn.isSelected());
            if (listener != null) {
                listener.onNoneSelected();
            }
        }
    }

    public void setChecked(boolean checkValue) {
        checkBtn.setSelected(checkValue);
    }

    /**
     * Returns false only for the two refusal rules below. A JSONException from unreadable stored
     * text is logged, nothing is written, and true is still returned, so the click stands.
     */
    private boolean applySettingValue() {
        ArrayList<String> valueList = new ArrayList<>();
        try {
            String settingStr = Utils.getSettingStringData(settingKey);
            if (!TextUtils.isEmpty(settingStr)) {
                JSONArray jsonArray = new JSONArray(settingStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    valueList.add(jsonArray.getString(i));
                }
            }

            if (checkBtn.isSelected()) {
                // The contains check stops a second click from adding the same tag twice.
                if (!valueList.contains(tag)) {
                    valueList.add((String) tag);
                }
            } else {
                valueList.remove(tag);
            }

            // refuse a selection that would leave nothing usable checked
            if (!TextUtils.isEmpty(settingStr) && valueList.size() == 0) {
                // Example: stored ["A"] and unchecking A leaves an empty list, so the change is
                // refused. When nothing was stored before, an empty list is still written.
                return false;
            }
            // With the default locale zh_HK, a list whose only entry is "Sensitivity" is refused
            // as well. For example, ["Sensitivity","Hydration"] minus "Hydration" is refused.
            if (Locale.getDefault().toString().equals("zh_HK") && valueList.size() == 1 && valueList.contains("Sensitivity")) {
                return false;
            }

            // The whole list is serialized and replaces the stored string, so the order of entries
            // is kept and new tags go at the end.
            JSONArray writeJsonArray = new JSONArray(valueList);
            Log.e(TAG, "writeJsonArray:" + writeJsonArray.toString());
            Utils.setSettingData(settingKey, writeJsonArray.toString());
        } catch (JSONException ex) {
            Logger.getLogger(SettingCheckboxController.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }

    public boolean isChecked() {
        return checkBtn.isSelected();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setText(String text) {
        label.setText(text);
    }

    public void setSettingKey(String settingKey) {
        this.settingKey = settingKey;
    }

    public interface SelectErrorListener {
        void onNoneSelected();
    }
}
