/*
 * Builds one questionnaire question: a label, an "(index / total)" counter and answer rows added
 * by addAnswer, each a clickable row holding a toggle button. Every selection is kept as one
 * comma-separated list of answer ids under the setting "setting_question_index", shared by all
 * questions, and each change reads that list back, edits it and writes it in full. After each
 * write isDiagAll checks whether every question has at least one stored answer and hands the
 * result to SharedData. Single-choice answers share checkGroup and its listener; multi-choice
 * answers each get their own listener, which also caps picks for the first question.
 */
package ui.controller;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import ui.SharedData;

import util.Log;
import util.SerialUtil;
import util.SettingUtil;
import util.TextUtils;
import util.Utils;

public class QuestionContentController implements Initializable {

    private static final String TAG = QuestionContentController.class.getSimpleName();
    @FXML
    private Label questionLabel;
    ToggleGroup checkGroup = new ToggleGroup();
    @FXML
    private VBox answerContainer;
    @FXML
    private Label questionNumber;

    private boolean isMultiSelect = false;

    private static final int CONTAINER_SPACING = 10;
    private static final int CONTAINER_LEFT_PADDING = 16;
    private static final int CONTAINER_PREF_HEIGHT = 48;
    private static final int TOGGLE_BTN_SIZE = 40;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // One change can both drop the old id and add the new one; when the selection is cleared
        // newValue is null and only the old id is removed. The contains check keeps an id from
        // being stored twice, since the whole list is written back each time.
        this.checkGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                ArrayList<String> indexList = getSelectQuestionList();
                if (newValue == null) {
                    indexList.remove((String) oldValue.getUserData());
                } else {
                    if (oldValue != null) {
                        indexList.remove((String) oldValue.getUserData());
                    }
                    if (!indexList.contains((String) newValue.getUserData())) {
                        indexList.add((String) newValue.getUserData());
                    }
                }

                SettingUtil.setSettingData("setting_question_index", String.join(",", indexList));
                Log.e("TAG", "isDiagAll:" + isDiagAll());
                SharedData.getInstance().setQuestionIsDiag(isDiagAll());
            }
        });
    }

    /**
     * The stored value is split on commas; an empty or blank value gives [""], whose first entry
     * is empty, so the result is an empty list rather than one empty id. Example: "11,23" gives
     * ["11", "23"].
     */
    private ArrayList<String> getSelectQuestionList() {
        String questionIndex = (String) SettingUtil.getSettingData("setting_question_index", "");
        questionIndex = questionIndex.trim();
        String[] split = questionIndex.split(",");
        ArrayList<String> indexList = new ArrayList<>();
        if (split != null && split.length > 0 && !TextUtils.isEmpty(split[0])) {
            Collections.addAll(indexList, split);
        }

        return indexList;
    }

    /**
     * Starts with every question number from 1 to the count and crosses off the number of each
     * stored id, returning true only when none are left. The count is 15 when the sub-vendor
     * equals "China", otherwise 17. With 15, ids "11,21,...,151" remove 1 through 15 and give
     * true; any unanswered question keeps its number and gives false.
     */
    private boolean isDiagAll() {
        ArrayList<Integer> checkList = new ArrayList<>();
        int questionCount = 0;
        String subVendor = SerialUtil.getSubVendor();
        if (subVendor.equals("China")) {
            questionCount = 15;
        } else {
            questionCount = 17;
        }
        for (int j = 1; j <= questionCount; j++) {
            checkList.add(j);
        }

        ArrayList<String> list = getSelectQuestionList();
        // No stored answers at all counts as incomplete, before any question number is checked.
        if (list.size() == 0) {
            return false;
        }

        for (int i = 0; i < list.size(); i++) {
            String value = list.get(i);
            try {
                // Wrapping the quotient in Integer.valueOf makes remove work by value; a plain int
                // would remove by position. Several ids for one question are harmless, since
                // removing an absent number does nothing, but any non-numeric id makes the whole
                // check false.
                int selectIndex = Integer.valueOf(value);
                // the question number is the answer id without its last digit
                checkList.remove(Integer.valueOf(selectIndex / 10));
            } catch (Exception e) {
                return false;
            }
        }
        Log.e(TAG, "checkList size:" + checkList.size());
        return checkList.size() == 0 ? true : false;
    }

    /**
     * Gives the id of the selected single-choice answer, or null if none; multi-choice buttons are
     * not in checkGroup, so they never show up here.
     */
    public String getSelectedBtnData() {
        Toggle selectedToggle = checkGroup.getSelectedToggle();
        if (selectedToggle == null) {
            return null;
        }
        return (String) selectedToggle.getUserData();
    }

    public void setQuestionLabelText(String text) {
        questionLabel.setText(text);
    }

    /**
     * The index comes first in the text: setQuestionNumber(17, 3) shows "(3 / 17)".
     */
    public void setQuestionNumber(int total, int index) {
        this.questionNumber.setText(String.format("(%d / %d)", index, total));
    }

    private void onClicked(ActionEvent event) {
        Log.e("TAG", "onClicked");
    }

    /**
     * Answer i gets id userData + i + 1, so userData 10 with three answers yields "11", "12" and
     * "13", each mapping to question 1 in isDiagAll. The stored list is read once here only to
     * decide which new buttons start selected.
     */
    public void addAnswer(int userData, boolean isMultiSelect, String... answers) {
        this.isMultiSelect = isMultiSelect;
        String questionIndex = (String) SettingUtil.getSettingData("setting_question_index", "");
        questionIndex = questionIndex.trim();
        String[] split = questionIndex.split(",");
        Log.e("TAG", "split length:" + split.length);
        ArrayList<String> indexList = new ArrayList<>();
        if (split != null && split.length > 0 && !TextUtils.isEmpty(split[0])) {
            Collections.addAll(indexList, split);
        }

        for (int i = 0; i < answers.length; i++) {
            String toggleUserData = String.valueOf(userData + i + 1);

            HBox container = new HBox(QuestionContentController.CONTAINER_SPACING);
            container.setStyle("-fx-background-color:#eeeeee;");
            container.alignmentProperty().setValue(Pos.CENTER_LEFT);
            container.setPadding(new Insets(0, 0, 0, QuestionContentController.CONTAINER_LEFT_PADDING));
            container.minHeightProperty().setValue(QuestionContentController.CONTAINER_PREF_HEIGHT);
            container.prefHeightProperty().setValue(QuestionContentController.CONTAINER_PREF_HEIGHT);
            container.setUserData(toggleUserData);

            // A click anywhere on the row flips the row's first child, which is the toggle button
            // added below, so that button must stay at index 0.
            container.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    HBox container = (HBox) event.getSource();
                    ToggleButton btn = (ToggleButton) container.getChildren().get(0);
                    btn.setSelected(!btn.isSelected());
                }
            });

            ToggleButton toggleBtn = new ToggleButton();
            toggleBtn.prefWidthProperty().setValue(QuestionContentController.TOGGLE_BTN_SIZE);
            toggleBtn.prefHeightProperty().setValue(QuestionContentController.TOGGLE_BTN_SIZE);
            toggleBtn.getStyleClass().add("list-checkbox");
            toggleBtn.setUserData(toggleUserData);
            // Single-choice buttons rely on checkGroup's listener for storage; multi-choice
            // buttons get their own listener, so each of their ids is stored independently.
            if (!isMultiSelect) {
                toggleBtn.setToggleGroup(checkGroup);
            } else {
                toggleBtn.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                                        Boolean newValue) {
                        Log.e(TAG, "oldValue:" + oldValue + " newValue:" + newValue);
                        ArrayList<String> indexList = getSelectQuestionList();
                        for (int i = 0; i < indexList.size(); i++) {
                            Log.e(TAG, "value:" + indexList.get(i));
                        }
                        // Selecting adds this answer's id if missing and clearing removes it;
                        // either way the full list is saved and the diag flag recomputed.
                        if (newValue == true) {
                            if (!indexList.contains((String) toggleBtn.getUserData())) {
                                indexList.add((String) toggleBtn.getUserData());
                            }
                            // at most three answers may be picked for the first question
                            int firstAnswerSize = 0;
                            for (int j = 0; j < indexList.size(); j++) {
                                // Two-character ids starting with "1", such as "11" to "19", are
                                // counted as answers to the first question.
                                if (indexList.get(j).length() == 2 && indexList.get(j).startsWith("1")) {
                                    firstAnswerSize++;
                                }
                            }
                            // On a fourth pick a message is shown, the id is removed and the list
                            // saved, and the button is turned off; that fires this listener again
                            // with false, which removes the already absent id, saves once more and
                            // updates the diag flag.
                            if (firstAnswerSize == 4) {
                                Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("AnswerLimited"));
                                indexList.remove((String) toggleBtn.getUserData());
                                SettingUtil.setSettingData("setting_question_index", String.join(",", indexList));
                                toggleBtn.selectedProperty().setValue(false);
                                return;
                            }
                        } else {
                            indexList.remove((String) toggleBtn.getUserData());
                        }
                        
                        SettingUtil.setSettingData("setting_question_index", String.join(",", indexList));

                        Log.e("TAG", "isDiagAll:" + isDiagAll());
                        SharedData.getInstance().setQuestionIsDiag(isDiagAll());
                    }
                });
            }
            container.getChildren().add(toggleBtn);

            Label label = new Label(answers[i]);
            label.setStyle("-fx-text-fill:#666666;");
            label.getStyleClass().add("default-font-12px");
            container.getChildren().add(label);
            // Preselection runs after the listener or group is attached, so it goes through the
            // same storage code, where the contains checks keep the already stored id from being
            // added twice.
            if (indexList.contains(toggleUserData)) {
                toggleBtn.setSelected(true);
            }
            answerContainer.getChildren().add(container);
        }
    }
}
