/*
 * Shows a picker of customers loaded from the database for the current diagnosis type, sorted by
 * name, and stores the clicked customer in SharedData before closing its window and notifying the
 * registered listener. initialize first fills the shared group id-to-name map. It then defers list
 * population to the FX thread, while the click handler is installed at once. The new-customer
 * button opens a modal add-customer window. If a listener is registered, adding a customer
 * notifies it and closes this picker, and hiding that window rebuilds the list. Each row is drawn
 * from its own loaded item layout.
 */
package ui.controller;

import database.CustomerInfo;
import database.DBUtils;
import database.GroupInfo;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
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
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import ui.AramLite;
import ui.SharedData;

import util.Log;
import util.Utils;

public class UserSelectLayoutController implements Initializable {
    
    private final String TAG = this.getClass().getSimpleName();
	/**
	 * Both stylesheet URLs are resolved once per controller, and showAddCustomerStage picks one by
	 * diagnosis type.
	 */
	private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
	private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();
	
	@FXML
	private Label colorFilterLabel;
	
	public interface OnSelectListener {
		void onSelected();
	}
	
	/**
	 * May stay null; every call site checks it before calling onSelected.
	 */
	private OnSelectListener listener;
	
	@FXML
	private ListView<CustomerInfo> listView;
	
	/**
	 * Holds the customers in display order and is the same list given to listView, so a selection
	 * index from the view indexes straight into it in the click handler.
	 */
	private ObservableList observableList = FXCollections.observableArrayList();
	    
	/**
	 * Initializes the controller class.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		/* Make sure GroupInfoHash is set here */
		getGroupInfo();
		setListView();
	}
	
	public void setOnSelectListener(OnSelectListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Duplicate group ids keep the last name read, since HashMap.put overwrites. On SQLException
	 * the error is logged and the shared map is not replaced.
	 */
	private void getGroupInfo() {
		try {
			DBUtils db = new DBUtils();
			ObservableList<GroupInfo> list = db.getGroupInfoList();
			HashMap<Integer, String> map = new HashMap<>();
			for (int i=0;i<list.size();i++) {
				GroupInfo info = list.get(i);
				map.put(info.getGroupId(), info.getGroupName());
			}
			SharedData.getInstance().setGroupInfoHash(map);
		} catch (SQLException ex) {
			Logger.getLogger(CustomerListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	private void cancelBtnClicked(ActionEvent event) {
		closeStage();
	}
	
	private void closeStage() {
		// The window is found through listView's scene, so this only works while the list is
		// attached to a shown scene.
		Stage stage = (Stage)listView.getScene().getWindow();
		stage.close();
	}
	
	private void setListView() {
		// Items, placeholder and cell factory are set on a later FX pulse, while the click handler
		// below is set immediately. setListView runs again whenever the add-customer window hides,
		// which reloads the items and replaces the click handler.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				makeListItems();
				Label placeLabel = new Label(SharedData.getInstance().getResourceBundle().getString("NoUser"));
				placeLabel.fontProperty().setValue(new Font(18));
				listView.setPlaceholder(placeLabel);
				listView.setCellFactory(new Callback<ListView<CustomerInfo>, ListCell<CustomerInfo>>() {
					@Override
					public ListCell<CustomerInfo> call(ListView<CustomerInfo> param) {
						return new ListViewCell();
					}
				});
			}
		});
		listView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				Log.e(TAG, "clicked on:" + listView.getSelectionModel().getSelectedIndex());
				int index = listView.getSelectionModel().getSelectedIndex();
				// The index is -1 when nothing is selected, for example after clicking the
				// placeholder or empty space below the rows.
				if (index < 0)
					return;
				CustomerInfo info = (CustomerInfo)observableList.get(index);
				SharedData.getInstance().setCurrentCustomerInfo(info);
				Log.e(TAG, "user name:" + info.getName());
				Log.e(TAG, "user id:" + info.getId());
				
				// This window closes before the listener runs, so the listener sees the customer
				// already stored in SharedData.
				closeStage();
				if (listener != null)
					listener.onSelected();
			}
		});
	}
	
	private void makeListItems() {
		try {
			DBUtils dBUtils = new DBUtils();
			// Besides this "name ASC" ordering in the query, the list is sorted again below with
			// the name comparator, so the display order follows the Java comparator.
			String order = String.format("%s ASC", "name");
			ObservableList<CustomerInfo> customerList = dBUtils.getCustomerList(order, "", SharedData.getInstance().getCurrentDiagType(), -1, -1);
			Collections.sort(customerList, Utils.getComparator(Utils.CustomerInfoComparator.NAME_SORT_ASC));
			observableList.setAll(customerList);
		} catch (SQLException ex) {
			Logger.getLogger(CustomerListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
		}
		// Runs even after a failed query, so the view keeps the previous contents, or shows the
		// placeholder if there were none.
		listView.setItems(observableList);
	}
	
	@FXML
	private void newCustomerBtnClicked(ActionEvent event) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				showAddCustomerStage();
			}
		});
	}
	
	private void showAddCustomerStage() {
		try {
			FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/edit_customer_layout.fxml"), SharedData.getInstance().getResourceBundle());
			Parent root = (Parent) loader.load();
			// Any diagnosis type other than SKIN_TYPE gets the hair stylesheet.
			root.getStylesheets().clear();
			if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
				root.getStylesheets().add(skinThemeUrl);
			} else {
				root.getStylesheets().add(hairThemeUrl);
			}
			root.applyCss();
			
			EditCustomerLayoutController controller = loader.getController();
			// The update listener is installed only when this picker has a listener. Only onAdded
			// acts: it notifies and then closes the picker, while updates and removals are
			// ignored.
			if (listener != null) {
				controller.setOnUpdateListener(new EditCustomerLayoutController.OnUpdateListener() {
					@Override
					public void onAdded() {
						if (listener != null)
							listener.onSelected();

						closeStage();
					}
					
					@Override
					public void onUpdated() {
					}
					
					@Override
					public void onRemoved() {
					}
				});
			}
			Stage stage = new Stage();
			Scene scene = new Scene(root);
			stage.setScene(scene);
			stage.setResizable(false);
			stage.initStyle(StageStyle.UTILITY);
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.show();
			SharedData.getInstance().setSubStage(stage);
			controller.setMode(EditCustomerLayoutController.MODE.ADD, null);
			// Rebuilding the list when the add window hides makes a newly added customer appear.
			stage.setOnHidden(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {
					setListView();
				}
			});
			
			// Centres the new window on the main stage using sizes known after show(): a main
			// stage at x=100 with width 1000 and a 400-wide window gives 100 + 500 - 200 = 400.
			double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth() / 2 - stage.getWidth() / 2;
			double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2 - stage.getHeight() / 2;
			stage.setX(xPos);
			stage.setY(yPos);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The row layout is loaded anew on each update with an item. Empty updates clear the graphic
	 * so reused cells don't keep an old customer. If loading fails, the error is logged and the
	 * previous graphic stays.
	 */
	private class ListViewCell extends ListCell<CustomerInfo> {
		@Override
		protected void updateItem(CustomerInfo item, boolean empty) {
			super.updateItem(item, empty); 
			if (item != null && !empty) {
				FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/customer_popup_list_item.fxml"));
				try {
					Parent root = (Parent) loader.load();
					CustomerPopupListItemController controller = loader.getController();
					controller.setInfo(item);
					setGraphic(controller.getItemContainer());
				} catch (IOException ex) {
					Logger.getLogger(AramLite.class.getName()).log(Level.SEVERE, null, ex);
				}
			} else {
				setGraphic(null);
			}
		}
	}
}
