package database;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * One row of the groupInfo table with the number of its customers. An id of -1 marks the
 * "All" / "Unassigned" entries and a group not yet added.
 */
public class GroupInfo {
    private int groupId;
    private String groupName;
    private int customerCount;
    private final BooleanProperty checked = new SimpleBooleanProperty();

    public GroupInfo(int groupId, String groupName, int customerCount) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.customerCount = customerCount;
    }

    public GroupInfo(int groupId, String groupName) {
        this(groupId, groupName, 0);
    }

    public int getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getCustomerCount() {
        return customerCount;
    }

    public boolean isChecked() {
        return checked.get();
    }

    public BooleanProperty checkedProperty() {
        return checked;
    }

    // the group ComboBox shows the selected item through toString
    @Override
    public String toString() {
        return groupName;
    }
}
