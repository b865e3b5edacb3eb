/*
 * Holds one thumbnail's record (database id, file, timestamp, diagnosis flag, mode name) with two
 * JavaFX boolean properties, select and checked, that views can bind to. The constructor hooks
 * both properties so that changes reach the registered OnThumbnailSelectListener, passing this
 * object. The listener field is read each time a change fires, so it may be set after
 * construction, but changes made while it is null are dropped.
 */
package ui;

import callback.OnThumbnailSelectListener;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class ImageManagementThumbnailInfo {
    private int dbId;

    private File file;
    private long date;
    private boolean isDiagImage;
    private OnThumbnailSelectListener listener;
    private final BooleanProperty checked = new SimpleBooleanProperty();
    private String modeName;
    public ImageManagementThumbnailInfo(int id,File file, long date, boolean isDiagImage, String modeName) {
        this.dbId = id;
        this.file = file;
        this.date = date;
        this.isDiagImage = isDiagImage;

        this.modeName = modeName;

        // Only a change to true reports onSelected; deselecting is silent, and setting true again
        // while already true fires nothing because the property notifies only on a real change.
        select.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(newValue && listener != null) {
                    listener.onSelected(ImageManagementThumbnailInfo.this);
                }
            }
        });

        // Reports both directions with the new value, so a listener can add on true and remove on
        // false.
        checked.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(listener != null) {
                    listener.onChecked(ImageManagementThumbnailInfo.this, newValue);
                }
            }
        });
    }

    public File getFile(){
        return this.file;
    }
    public long getDate(){
        return this.date;
    }
    public boolean isDiagImage() {
        return this.isDiagImage;
    }

    /**
     * Though written below the constructor, this initializer runs before the constructor body, so
     * select is non-null when the listener is attached.
     */
    private final BooleanProperty select = new SimpleBooleanProperty();
    public boolean isSelect() {
        return select.get();
    }

    public void setSelect(boolean value) {
        select.set(value);
    }

    public BooleanProperty selectProperty() {
        return select;
    }

    public void setOnThumbnailSelectListener(OnThumbnailSelectListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return checked.get();
    }

    public void setChecked(boolean value) {
        this.checked.set(value);
    }

    public BooleanProperty checkedProperty() {
        return checked;
    }

    public String getModeName() {
        return modeName;
    }

    public int getId() {
        return dbId;
    }
}
