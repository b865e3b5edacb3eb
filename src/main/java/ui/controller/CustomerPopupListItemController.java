/*
 * Fills one row of a popup customer list with the customer's name and a "gender / age / group"
 * line, built from the shared resource bundle and group map by the same rules as the main list
 * row. initialize does nothing, so setInfo is the only place the labels are set.
 */
package ui.controller;

import database.CustomerInfo;

import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import ui.SharedData;

import util.TextUtils;

public class CustomerPopupListItemController implements Initializable {
    private final String TAG = this.getClass().getSimpleName();

    @FXML
    private VBox itemContainer;
    @FXML
    private Label name;
    @FXML
    private Label description;

    private CustomerInfo info;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    public void setInfo(CustomerInfo data) {
        this.info = data;

        // An empty name leaves the label's existing text unchanged.
        if (TextUtils.isEmpty(data.getName()) == false) {
            name.setText(data.getName()); // Set name
        }

        StringBuilder sb = new StringBuilder(); // Set information
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        if (data.getGender() == 0) {
            sb.append(rb.getString("GenderMale"));
        } else {
            sb.append(rb.getString("GenderFemale"));
        }
        sb.append(" / ");
        // Ages other than 10, 20 and so on up to 60 add no text, so the line then shows two
        // separators in a row.
        if (data.getAge() == 10) {
            sb.append(rb.getString("Age10"));
        } else if (data.getAge() == 20) {
            sb.append(rb.getString("Age20"));
		} else if (data.getAge() == 30) {
            sb.append(rb.getString("Age30"));
		} else if (data.getAge() == 40) {
            sb.append(rb.getString("Age40"));
		} else if (data.getAge() == 50) {
            sb.append(rb.getString("Age50"));
		} else if (data.getAge() == 60) {
            sb.append(rb.getString("Age60"));
		}

        int groupId = data.getGroupId();
        sb.append(" / ");
        HashMap<Integer, String> map = SharedData.getInstance().getGroupInfoHash();
        // Group -1 and ids absent from the shared map both fall back to the unassigned group name.
        if (groupId == -1) {
            String groupName = rb.getString("UnassignedGroup");
            sb.append(groupName);
        } else {
            String groupName = map.get(groupId);
            if (groupName == null) {
                groupName = rb.getString("UnassignedGroup");
            }
            sb.append(groupName);
        }

        description.setText(sb.toString());
    }

    public VBox getItemContainer() {
        return itemContainer;
    }
}
