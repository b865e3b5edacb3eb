/*
 * Lets the user pick a region and upload the local customer database to a server. Pressing upload
 * asks for confirmation and checks internet access on a background thread. It then exports the
 * database to a timestamped file under a popup bound to the export task, and uploads that file
 * under a second popup fed by progress callbacks. A success code clears all local data and
 * refreshes the controls, and the exported file is deleted after every upload result. The popup
 * stage and its controller are shared fields that each popup step replaces, closing the previous
 * popup first.
 */
package ui.controller;

import callback.OnProgressListener;
import callback.OnYesNoClickListener;

import database.CustomerInfo;
import database.DBUtils;
import database.ExportTask;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import network.DBUpload;

import ui.AramLite;
import ui.Define;
import ui.SharedData;

import util.Log;
import util.UpdateUtil;
import util.Utils;

public class UploadSettingLayoutController implements Initializable{
    private static final String TAG = UploadSettingLayoutController.class.getSimpleName();    
    @FXML
    private VBox menuContainer;
    @FXML
    private Button uploadBtn;
    /**
     * Controller of the current progress popup, replaced each time runExportByUpload or
     * showUploadProgress builds a popup.
     */
    private BarProgressPopupController progressController;
    /**
     * Current popup window, or null when none; it is reset to null only once the window has
     * actually closed.
     */
    private Stage progressDialogStage;
    
    @FXML
    private ComboBox<String> regionComboBtn;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The combo is filled first so that refreshUploadBtn can read its selection.
        initRegionCombo();
        refreshUploadBtn();
    }    
    
    private void initRegionCombo() {
        ResourceBundle bundle = SharedData.getInstance().getResourceBundle();
        // Index 0 is the "None" entry, meaning no region; indexes 1 to 6 are regions, and the
        // selected index is what UploadTask sends.
        List<String> values = Arrays.asList(
                bundle.getString("None"),
                bundle.getString("Location1"),
                bundle.getString("Location2"),
                bundle.getString("Location3"),
                bundle.getString("Location4"),
                bundle.getString("Location5"),
                bundle.getString("Location6")
        );
        
        regionComboBtn.setCellFactory(regionComboCellFactory);
        regionComboBtn.setItems(FXCollections.observableList(values));
        // Index 0 always keeps upload disabled. Any other index enables upload only when the
        // database has at least one customer, which costs one database query per selection change.
        regionComboBtn.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    if (newValue.intValue() == 0) {
                        uploadBtn.disableProperty().setValue(true);
                    } else {
                        if (isEmptyDB()) {
                            uploadBtn.disableProperty().setValue(true);
                        } else {
                            uploadBtn.disableProperty().setValue(false);
                        }
                    }
                }
        });                
        // Moving the selection from the initial -1 to 0 fires the listener above, so upload starts
        // disabled.
        regionComboBtn.getSelectionModel().select(0);
    }
    
    private Callback<ListView<String>, ListCell<String>> regionComboCellFactory = new Callback<ListView<String>, ListCell<String>>() {
            @Override
            public ListCell<String> call(ListView<String> param) {
                return new RegionComboBoxCell();
            }
        };
    
    /**
     * Each non-empty update loads a fresh combobox_item2.fxml and shows its container as the
     * graphic. On a load error the stack trace is printed and the previous graphic stays.
     */
    private class RegionComboBoxCell extends ListCell<String> {
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);

            // Clearing the graphic for empty cells keeps recycled cells from showing stale labels.
            if (item == null || empty) {
                setGraphic(null);
            } else {
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/combobox_item2.fxml"));

                try {
                    Parent root = (Parent) loader.load();
                    ComboboxItemController controller = (ComboboxItemController) loader.getController();
                    controller.setLabelText(item);
                    setGraphic(controller.getItemContainer());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @FXML
    private void uploadDBBtnClicked(ActionEvent event) {
        // The LocationConfirm pattern receives the selected region's display text. Only Yes
        // continues to tryUpload; No does nothing.
        String message = String.format(SharedData.getInstance().getResourceBundle().getString("LocationConfirm"), regionComboBtn.getSelectionModel().getSelectedItem());
        Utils.showYesNoDialog(message, 
                SharedData.getInstance().getResourceBundle().getString("OK"),
                SharedData.getInstance().getResourceBundle().getString("Cancel"),
                new OnYesNoClickListener() {
            @Override
            public void onYesClicked() {
                tryUpload();
            }

            @Override
            public void onNoClicked() {
                ;
            }
        });
    }    
    
    /**
     * The connectivity check runs on its own thread and its state changes arrive on the JavaFX
     * thread. Only SUCCEEDED is acted on, so a check that fails outright shows nothing.
     */
    private void tryUpload() {
        UpdateUtil.InternetConnectCheckTask task = new UpdateUtil.InternetConnectCheckTask();
        task.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
                if (newState == Worker.State.SUCCEEDED) {
                    boolean isInternetConnect = (boolean)task.getValue();
                    if (isInternetConnect == false) {
                        Utils.hideProgressDialog();
                        Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("ConnectionFail"));
                    } else {
                        try {
                            // Exceptions thrown while starting the export are only logged.
                            exportDatabaseByUpload();
                        } catch (Exception ex) {
                            Log.e(TAG, "ex:" + ex.getMessage());
                        }
                    }
                }                
            }
        });
        
        Thread thread = new Thread(task);
        thread.start();
    }
    
    private void exportDatabaseByUpload() throws Exception {
            // The directory path is joined without a separator, so it must already end with one.
            // The millisecond timestamp keeps repeated exports from reusing a file name.
            final File saveFile = new File(Define.getInstance().getDocumentDirPath() + "SampleDevice" + "_"  + System.currentTimeMillis() + ".db");
            if (saveFile != null) {
                Log.e(TAG, "saveFile name:" + saveFile.getName());
                final ExportTask exportTask = new ExportTask(saveFile);
                Thread t = new Thread(exportTask);   
                t.start();

                // Builds the export popup later on the JavaFX thread, bound to this task's
                // properties.
                runExportByUpload(t, exportTask);

                exportTask.stateProperty().addListener(new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                        Log.e(TAG, "newValue:" + newValue);
                        // finishProperty drives the popup's close flag through the binding made in
                        // runExportByUpload. It is false while running and true on any end state.
                        if (newValue == Worker.State.RUNNING) {
                            exportTask.finishProperty().setValue(false);
                        } else if(newValue == Worker.State.CANCELLED || newValue == Worker.State.FAILED || newValue == Worker.State.SUCCEEDED) {
                            exportTask.finishProperty().setValue(true);
                            // On every end state the popup is also closed directly, in addition to
                            // the binding.
                            progressController.closeStage();
                        }

                        if(newValue == Worker.State.SUCCEEDED) {
                            // A null task value is the only case that proceeds to runUpload; any
                            // non-null value shows EmptyExportData instead.
                            if (exportTask.getValue() == null) {
                                runUpload(saveFile);
                            } else {
                                Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("EmptyExportData"));
                            }
                        } else if (newValue == Worker.State.CANCELLED) {
                            Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("CanceledExport"));
                        }
                    }
                });
            }        
    }
    
    /**
     * With no customers, both controls are disabled and the combo is reset to None. Otherwise the
     * combo is enabled and upload follows the selection: index 3 enables it, while index 0 keeps
     * it disabled. After a successful upload clears the data, this call disables everything.
     */
    private void refreshUploadBtn() {
        if (isEmptyDB()) {
            uploadBtn.disableProperty().setValue(true);
            regionComboBtn.disableProperty().setValue(true);
            
            regionComboBtn.getSelectionModel().select(0);
            
        } else {
            if (regionComboBtn.getSelectionModel().getSelectedIndex() != 0) {
                uploadBtn.disableProperty().setValue(false);
            } else {
                uploadBtn.disableProperty().setValue(true);
            }
            
            regionComboBtn.disableProperty().setValue(false);
        }
    }   
    
    /**
     * A null list, including one left null by an SQLException, or an empty list both count as an
     * empty database.
     */
    private boolean isEmptyDB() {
        ObservableList<CustomerInfo> list = null;
        try {
            DBUtils dbUtils = new DBUtils();
            String orderBy = "name ASC";
            list = dbUtils.getCustomerList(orderBy, null, 1, -1, -1);
        } catch (SQLException ex) {
            Logger.getLogger(GeneralSettingLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        if (list == null) {
            return true;
        } else {
            return list.size() <= 0;
        }
    }
    
    private void runUpload(final File dbFile) {
        // If the exported file is missing, nothing happens and no popup appears.
        if(dbFile != null && dbFile.exists()) {
            showUploadProgress(SharedData.getInstance().getResourceBundle().getString("Uploading"));
        
            UploadTask uploadTask = new UploadTask("http://203.0.113.10:7010/api/saveData.do", dbFile, new OnProgressListener() {
                @Override
                public void onProgress(final long progress, final long total) {
                    // The UI update is posted through runLater so the controls are touched only on
                    // the JavaFX thread. The double cast avoids integer division: 524288 of
                    // 2097152 gives 0.25 and the label "524288 / 2097152".
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            progressController.getProgressBar().setProgress((double)progress / total);
                            progressController.getMessageLabel1().setText(String.format("%d / %d", progress, total));
                        }
                    });
                }
        
                @Override
                public int progressInterval() {
                    // This value is handed to DBUpload through the listener as its progress
                    // interval.
                    return 1048576;
                }        
            });
            uploadTask.stateProperty().addListener(new ChangeListener<Worker.State>() {
                @Override
                public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                    // Cancel and failure both close the popup, report UploadFailed and delete the
                    // exported file. The return skips the success handling below.
                    if (newValue == Worker.State.CANCELLED || newValue == Worker.State.FAILED) {
                        cleanupProgressPopup();
                        Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("UploadFailed"));
                        
                        if (dbFile != null && dbFile.exists()) {
                            dbFile.delete();
                        }

                        return;
                    }

                    // Other states, such as RUNNING, are only logged.
                    Log.e(TAG, "newValue:" + newValue);
                    Log.e(TAG, "uploadTask.getValue():" + uploadTask.getValue());
                
                    if(newValue == Worker.State.SUCCEEDED) {
                        cleanupProgressPopup();
                        // Only return codes 200 and 202 count as success.
                        int nRetCode = uploadTask.getValue();
                        if(nRetCode == 202 || nRetCode == 200) {
                            Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("UploadSuccess"));
                            
                            DBUtils dbUtil;                
                            try {
                                // On success every local record is removed. A failed delete is
                                // only logged, and the controls are refreshed either way; with an
                                // emptied database refreshUploadBtn disables them.
                                dbUtil = new DBUtils();
                                dbUtil.deleteAllData();
                                
                            } catch (SQLException ex) {
                                Log.e(TAG, "ex:" + ex.getMessage());
                            }
                            
                            refreshUploadBtn();
                        } else {
                            Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("UploadFailed"));
                        }
                        
                        // The exported file is deleted whatever code came back.
                        if (dbFile != null && dbFile.exists()) {
                            dbFile.delete();
                        }
                    }
                }
            });
        
            Thread t = new Thread(uploadTask);
            t.start();
        }
    }
    
    /**
     * Returns the integer result of DBUpload.uploadFile, which the state listener in runUpload
     * checks as a return code.
     */
    public class UploadTask extends Task<Integer>{
        private String uploadURL;
        private File uploadFile;
        private OnProgressListener listener;
        
        public UploadTask(String uploadURL, File uploadFile, OnProgressListener listener) {
            this.uploadURL = uploadURL;
            this.uploadFile = uploadFile;           
            this.listener = listener;
        }

        @Override
        protected Integer call() throws Exception {
            // The selected region index as text, such as "2", is sent as both string arguments.
            String regionIndex = String.valueOf(regionComboBtn.getSelectionModel().getSelectedIndex());
            
            return DBUpload.uploadFile(uploadFile.getAbsolutePath(), regionIndex, regionIndex, listener);
        }
        
        @Override
        protected void done() {
        }
    }
    
    /**
     * Shows the export popup on the JavaFX thread. If an older popup is still showing after
     * close(), the method returns without building a new one and leaves that popup in place.
     */
    private void runExportByUpload(final Thread t, final ExportTask task) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (progressDialogStage != null) {
                    progressDialogStage.close();
                    if( progressDialogStage.isShowing()) {
                        return;
                    }
                    progressDialogStage = null;
                }

                try {
                    FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/bar_progress_popup.fxml"), SharedData.getInstance().getResourceBundle());
                    Parent root = (Parent) loader.load();
                    progressController = (BarProgressPopupController) loader.getController();
                    progressDialogStage = new Stage();   
                    Scene scene = new Scene(root);
                    progressDialogStage.setScene(scene);
                    progressDialogStage.setResizable(false);
                    progressDialogStage.initModality(Modality.APPLICATION_MODAL);
                    progressDialogStage.initStyle(StageStyle.UNDECORATED);
                    progressDialogStage.show();     

                    // Centres the popup on the main stage after show(), so the popup's size is
                    // known. For example, main x 100, main width 800 and popup width 300 give x =
                    // 100 + 400 - 150 = 350.
                    double xPos = SharedData.getInstance().getStage().getX() + (SharedData.getInstance().getStage().getWidth() / 2) - (progressDialogStage.getWidth() / 2 );
                    double yPos = SharedData.getInstance().getStage().getY() + (SharedData.getInstance().getStage().getHeight() / 2) - (progressDialogStage.getHeight() / 2  );
                    progressDialogStage.setX(xPos);
                    progressDialogStage.setY(yPos);            

                    // The close flag is set before binding, because a bound property cannot be set
                    // directly. The binding then lets the export's finish flag close the popup.
                    progressController.closeProperty().setValue(false);
                    progressController.setThread(t);
                    // The bar, both labels and the title all follow the export task, so the popup
                    // needs no manual updates during the export. The title shows the task's value
                    // as text.
                    progressController.getProgressBar().progressProperty().bind(task.progressProperty());
                    progressController.getMessageLabel2().textProperty().bind(task.messageProperty());
                    progressController.getMessageLabel1().textProperty().bind(task.titleProperty());
                    progressController.getTitle().textProperty().bind(task.valueProperty());
                    progressController.closeProperty().bind(task.finishProperty());    
                    progressController.setBlockClose(true);
                    // When progress completes, the close binding is released before the stage
                    // closes.
                    progressController.setCompleteListener(new BarProgressPopupController.ProgressListener() {
                        @Override
                        public void onProgressComplete() {
                            progressController.closeProperty().unbind();
                            progressController.closeStage();
                        }
                        @Override
                        public void onCancel() {
                            ;
                        }
                    });

                } catch (IOException ex) {
                    ex.printStackTrace();
                }  
            };
        });
    }
    
    /**
     * Returns true when no popup remains. Returns false if the window is still showing after
     * close(), in which case both fields are kept. Only the bar and the second label are unbound
     * here.
     */
    private boolean cleanupProgressPopup() {
        
        if (progressDialogStage != null) {
            progressController.getProgressBar().progressProperty().unbind();
            progressController.getMessageLabel2().textProperty().unbind();

            progressDialogStage.close();
            if( progressDialogStage.isShowing()) {
                return false;
            }
            progressDialogStage = null;
        }
        
        return true;
    }
    
    public void showUploadProgress(final String title) {
       // Runs on the JavaFX thread and aborts if the previous popup refuses to close.
       Platform.runLater(new Runnable() {
           @Override
            public void run() {
                
                if (cleanupProgressPopup() == false) {
                    return;
                }

                try {
                    FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/bar_progress_popup.fxml"), SharedData.getInstance().getResourceBundle());
                    Parent root = (Parent) loader.load();
                    progressController = (BarProgressPopupController) loader.getController();
                    progressDialogStage = new Stage();
                    Scene scene = new Scene(root);
                    progressDialogStage.setScene(scene);
                    progressDialogStage.setResizable(false);
                    progressDialogStage.initModality(Modality.APPLICATION_MODAL);
                    progressDialogStage.initStyle(StageStyle.UNDECORATED);
                    progressDialogStage.show();     

                    double xPos = SharedData.getInstance().getStage().getX() + (SharedData.getInstance().getStage().getWidth() / 2) - (progressDialogStage.getWidth() / 2 );
                    double yPos = SharedData.getInstance().getStage().getY() + (SharedData.getInstance().getStage().getHeight() / 2) - (progressDialogStage.getHeight() / 2  );
                    progressDialogStage.setX(xPos);
                    progressDialogStage.setY(yPos);

                    // Unlike the export popup, this bar is left unbound, so runUpload's callback
                    // can set progress directly. Auto close is turned on, and the complete
                    // listener does nothing.
                    progressController.setAutoClose(true);
                    progressController.setTitle(title);

                    progressController.setCompleteListener(new BarProgressPopupController.ProgressListener() {
                        @Override
                        public void onProgressComplete() {
                            ;
                        }

                        @Override
                        public void onCancel() {
                            ;
                        }
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
       });
    }
}
