/*
 * Holds one customer record as read from or written to the database, with a JavaFX check flag for
 * list selection. A record is built whole through a constructor, and afterwards only the image
 * path, group id and folder path can change.
 */
package database;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * One row of the userInfo table. The checked state is for list selection only and is not stored.
 */
public class CustomerInfo {
    private int id;
    private String imagePath;
    private String firstName;
    private String lastName;
    private String name;
    private int age;
    private int gender;
    private String email;
    private long regTime;
    private String memo;
    private long skinDiagTime;
    private long hairDiagTime;
    private int groupId;
    private String dirPath;
    private int skinType;
    /**
     * Starts false and is never set here; callers bind to the returned property.
     */
    private final BooleanProperty checked = new SimpleBooleanProperty();

    public CustomerInfo(int id, String imagePath, String firstName, String lastName, String name,
            int age, int gender, String email, long regTime, String memo,
            long skinDiagTime, long hairDiagTime, int groupId, String dirPath, int skinType) {
        this.id = id;
        this.imagePath = imagePath;
        // null text fields become "", so the DB writers that call replaceAll on them do not fail
        this.firstName = firstName == null ? "" : firstName;
        this.lastName = lastName == null ? "" : lastName;
        this.name = name == null ? "" : name;
        this.age = age;
        this.gender = gender;
        this.email = email == null ? "" : email;
        this.regTime = regTime;
        this.memo = memo == null ? "" : memo;
        this.skinDiagTime = skinDiagTime;
        this.hairDiagTime = hairDiagTime;
        this.groupId = groupId;
        this.dirPath = dirPath;
        this.skinType = skinType;
    }

    /**
     * For a record not yet read from the table, id and regTime are set to 0 and every other value
     * is passed through the full constructor with the same null handling.
     */
    public CustomerInfo(String imagePath, String firstName, String lastName, String name,
            int age, int gender, String email, String memo,
            long skinDiagTime, long hairDiagTime, int groupId, String dirPath, int skinType) {
        this(0, imagePath, firstName, lastName, name, age, gender, email, 0L, memo,
                skinDiagTime, hairDiagTime, groupId, dirPath, skinType);
    }

    public int getId() {
        return id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    public int getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public long getRegTime() {
        return regTime;
    }

    public String getMemo() {
        return memo;
    }

    public long getSkinDiagTime() {
        return skinDiagTime;
    }

    public long getHairDiagTime() {
        return hairDiagTime;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Along with setImagePath and setDirPath, this is one of only three mutators; every other
     * field is fixed once constructed.
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public int getSkinType() {
        return skinType;
    }

    public BooleanProperty checkedProperty() {
        return checked;
    }
}
