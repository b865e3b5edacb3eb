/*
 * Builds a questionnaire screen by loading one question_content3.fxml view per question into
 * questionContainer. The question and answer resource keys depend on whether SerialUtil reports
 * the sub-vendor "China" (15 questions) or any other value (17 questions). When the shared
 * question-open flag is false, only the first three questions are shown, followed by a banner.
 * Clicking the banner's OK sets that flag, removes the banner, re-adds the move-to-top bar and
 * appends the remaining questions through addExpandQuestion. Each question's number comes from a
 * userData value of (index + 1) * 10 handed to its child controller, and a key listener can be
 * registered with CameraData while the screen is up.
 */
package ui.controller;

import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import ui.AramLite;
import ui.CameraData;
import ui.KeyListener;
import ui.SharedData;

import util.SerialUtil;
import util.Utils;

public class QuestionLayoutController implements Initializable {

    @FXML
    private AnchorPane rootPane;
    /**
     * Parent of moveTopContainer: initView takes the bar out in the collapsed state, and the OK
     * handler in addMoreLayout appends it again.
     */
    @FXML
    private VBox contentContainer;
    @FXML
    private VBox questionContainer;
    @FXML
    private ScrollPane scrollPane;
    @FXML
    private HBox moveTopContainer;
    @FXML
    private Label questionDescLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initView();

    }

    private void initView() {

        // The flag is read once here. This view does not listen for later changes to it and only
        // writes it, from the OK handler.
        boolean isQuestionOpend = SharedData.getInstance().isQuestionOpenPropProperty().getValue();

        // Questions go in before the banner so that, when collapsed, the banner lands below them.
        addQuestion(isQuestionOpend);

        ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        // the description shows the total number of questions
        String subVendor = SerialUtil.getSubVendor();

        // The counts 15 and 17 equal the lengths of the two question arrays built in addQuestion
        // and addExpandQuestion, so they must change together.
        if(subVendor.equals("China")) {
            questionDescLabel.setText(String.format(rb.getString("QuestionDesc"), 15));
        } else {
            questionDescLabel.setText(String.format(rb.getString("QuestionDesc"), 17));
        }


        // Collapsed state: only three questions were added, so the continue banner follows them
        // and the move-to-top bar is hidden until OK is clicked.
        if(!isQuestionOpend){
            addMoreLayout();
            contentContainer.getChildren().remove(moveTopContainer);
        }
    }

    /**
     * Adds question views in array order, pairing each with an answer set by index. When
     * isFullQuestion is false it stops after index 2, and addExpandQuestion adds the rest later.
     */
    private void addQuestion(boolean isFullQuestion) {

        ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        String[] questions = null;

        String subVendor = SerialUtil.getSubVendor();

        if(subVendor.equals("China")) {
            // Fifteen entries that skip Question2 and Question5 to Question9, so an index does not
            // equal the key number. For example, index 3 is Question10 and index 11 is Question18.
            questions = new String[]{

                    rb.getString("Question1"),
                    rb.getString("Question3"),
                    rb.getString("Question4"),
                    rb.getString("Question10"),
                    rb.getString("Question11"),
                    rb.getString("Question12"),
                    rb.getString("Question13"),
                    rb.getString("Question14"),
                    rb.getString("Question15"),
                    rb.getString("Question16"),
                    rb.getString("Question17"),
                    rb.getString("Question18"),
                    rb.getString("Question19"),
                    rb.getString("Question20"),
                    rb.getString("Question21"),
            };
        } else {
            // Seventeen entries, Question1 to Question17, so index i always reads key
            // Question(i+1).
            questions = new String[]{

                    rb.getString("Question1"),
                    rb.getString("Question2"),
                    rb.getString("Question3"),
                    rb.getString("Question4"),
                    rb.getString("Question5"),
                    rb.getString("Question6"),
                    rb.getString("Question7"),
                    rb.getString("Question8"),
                    rb.getString("Question9"),
                    rb.getString("Question10"),
                    rb.getString("Question11"),
                    rb.getString("Question12"),
                    rb.getString("Question13"),
                    rb.getString("Question14"),
                    rb.getString("Question15"),
                    rb.getString("Question16"),
                    rb.getString("Question17"),
            };
        }

        // Eight options, used for index 0 in both lists and also for index 1 in the non-China
        // list.
        String answer1[] = {
                rb.getString("Answer1_1"),
                rb.getString("Answer1_2"),
                rb.getString("Answer1_3"),
                rb.getString("Answer1_4"),
                rb.getString("Answer1_5"),
                rb.getString("Answer1_6"),
                rb.getString("Answer1_7"),
                rb.getString("Answer1_8"),
        };
        // Four options, used for index 1 in the China list and index 2 in the other list.
        String answer2[] = {
                rb.getString("Answer2_1"),
                rb.getString("Answer2_2"),
                rb.getString("Answer2_3"),
                rb.getString("Answer2_4")
        };
        // Generic four-option set, used for every index that has no dedicated answers.
        String answer3[] =
                {
                        rb.getString("Answer1"),
                        rb.getString("Answer2"),
                        rb.getString("Answer3"),
                        rb.getString("Answer4")
                };

        for (int i = 0; i < questions.length; i++) {
            // This returns from the whole method, not only the loop, so a collapsed view gets
            // exactly indexes 0, 1 and 2. addExpandQuestion starts at 3 to continue from here.
            if (!isFullQuestion && i >= 3) { return; }

            // Each question is loaded inside its own try, so an IOException from one FXML load
            // drops only that question and the loop goes on.
            try {
                boolean isMultiSelect = false;

                // only the first question allows multiple answers
                if (i == 0) {
                    // Only index 0 passes true. Every later question, including all of those added
                    // by addExpandQuestion, is single-select.
                    isMultiSelect = true;
                }

                if(subVendor.equals("China")) {

                    // These four arrays are rebuilt on every iteration, but only indexes 11 to 14
                    // use them.
                    String[] answer4 =
                            {
                                    rb.getString("Answer18_1"),
                                    rb.getString("Answer18_2"),
                                    rb.getString("Answer18_3"),
                                    rb.getString("Answer18_4")
                            };

                    String[] answer5 =
                            {
                                    rb.getString("Answer19_1"),
                                    rb.getString("Answer19_2"),
                                    rb.getString("Answer19_3"),
                                    rb.getString("Answer19_4")
                            };

                    String[] answer6 =
                            {
                                    rb.getString("Answer20_1"),
                                    rb.getString("Answer20_2"),
                                    rb.getString("Answer20_3"),
                                    rb.getString("Answer20_4")
                            };

                    String[] answer7 =
                            {
                                    rb.getString("Answer21_1"),
                                    rb.getString("Answer21_2"),
                                    rb.getString("Answer21_3"),
                                    rb.getString("Answer21_4")
                            };

                    // China mapping: index 0 uses answer1, index 1 uses answer2, indexes 11 to 14
                    // use answer4 to answer7, and the rest use answer3. For example, i = 12 is
                    // Question19 with answer5 (Answer19_*), userData 130 and displayed number 13.
                    if (i == 0) {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], isMultiSelect, answer1);
                    } else if (i == 1) {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], isMultiSelect, answer2);
                    } else if (i == 11) {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], isMultiSelect, answer4);
                    } else if (i == 12) {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], isMultiSelect, answer5);
                    } else if (i == 13) {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], isMultiSelect, answer6);
                    } else if (i == 14) {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], isMultiSelect, answer7);
                    }
                    else {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], isMultiSelect, answer3);
                    }
                }
                else {

                    // Non-China mapping: indexes 0 and 1 share the eight-option answer1, index 2
                    // uses answer2, and every later index uses answer3.
                    if (i == 0 || i == 1) {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], isMultiSelect, answer1);
                    } else if (i == 2) {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], isMultiSelect, answer2);
                    } else {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], isMultiSelect, answer3);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Appends questions from index 3 onward, all single-select, with the same keys, numbering and
     * answer mapping that addQuestion uses. It runs from the OK handler after the first three
     * questions are already shown. Its question lists repeat those in addQuestion, so both places
     * must change together.
     */
    private void addExpandQuestion() {

        ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        String[] questions = null;

        String subVendor = SerialUtil.getSubVendor();

        if(subVendor.equals("China")) {
            // Must match the China list in addQuestion entry for entry, or the expanded questions
            // would show different keys or numbers than the collapsed ones imply.
            questions = new String[]{

                    rb.getString("Question1"),
                    rb.getString("Question3"),
                    rb.getString("Question4"),
                    rb.getString("Question10"),
                    rb.getString("Question11"),
                    rb.getString("Question12"),
                    rb.getString("Question13"),
                    rb.getString("Question14"),
                    rb.getString("Question15"),
                    rb.getString("Question16"),
                    rb.getString("Question17"),
                    rb.getString("Question18"),
                    rb.getString("Question19"),
                    rb.getString("Question20"),
                    rb.getString("Question21"),
            };


            String[] answer3 =
                    {
                            rb.getString("Answer1"),
                            rb.getString("Answer2"),
                            rb.getString("Answer3"),
                            rb.getString("Answer4")
                    };

            String[] answer4 =
                    {
                            rb.getString("Answer18_1"),
                            rb.getString("Answer18_2"),
                            rb.getString("Answer18_3"),
                            rb.getString("Answer18_4")
                    };

            String[] answer5 =
                    {
                            rb.getString("Answer19_1"),
                            rb.getString("Answer19_2"),
                            rb.getString("Answer19_3"),
                            rb.getString("Answer19_4")
                    };

            String[] answer6 =
                    {
                            rb.getString("Answer20_1"),
                            rb.getString("Answer20_2"),
                            rb.getString("Answer20_3"),
                            rb.getString("Answer20_4")
                    };

            String[] answer7 =
                    {
                            rb.getString("Answer21_1"),
                            rb.getString("Answer21_2"),
                            rb.getString("Answer21_3"),
                            rb.getString("Answer21_4")
                    };

            // Starting at 3 picks up right after the three collapsed questions. With 15 entries it
            // adds indexes 3 to 14, which is 12 questions.
            for (int i = 3; i < questions.length; i++) {
                try {

                    // Same index-to-answer mapping as addQuestion uses for indexes 11 to 14, so
                    // these questions get their dedicated option sets here too.
                    if (i == 11) {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], false, answer4);
                    } else if (i == 12) {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], false, answer5);
                    } else if (i == 13) {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], false, answer6);
                    } else if (i == 14) {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], false, answer7);
                    }
                    else {
                        addQuestionContent((i + 1) * 10, questions.length, questions[i], false, answer3);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        else {
            questions = new String[]{

                    rb.getString("Question1"),
                    rb.getString("Question2"),
                    rb.getString("Question3"),
                    rb.getString("Question4"),
                    rb.getString("Question5"),
                    rb.getString("Question6"),
                    rb.getString("Question7"),
                    rb.getString("Question8"),
                    rb.getString("Question9"),
                    rb.getString("Question10"),
                    rb.getString("Question11"),
                    rb.getString("Question12"),
                    rb.getString("Question13"),
                    rb.getString("Question14"),
                    rb.getString("Question15"),
                    rb.getString("Question16"),
                    rb.getString("Question17"),
            };


            String[] answer3 =
                    {
                            rb.getString("Answer1"),
                            rb.getString("Answer2"),
                            rb.getString("Answer3"),
                            rb.getString("Answer4")
                    };

            // Adds indexes 3 to 16, which is 14 questions, all with answer3, matching what
            // addQuestion gives those indexes in the full view.
            for (int i = 3; i < questions.length; i++) {
                try {
                    addQuestionContent((i + 1) * 10, questions.length, questions[i], false, answer3);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads a fresh view and controller on each call and appends the view to questionContainer, so
     * call order is display order. The number shown is userData / 10. For example, userData 40
     * gives question 4 of questionCount. If load throws, the IOException propagates before
     * anything is added.
     */
    private void addQuestionContent(int userData, int questionCount,
                                    String title, boolean isMultiSelect,
                                    String... answers) throws IOException {

        // Passing the shared bundle lets resource references inside the FXML resolve against the
        // same locale as the question text.
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/question_content3.fxml"),
                SharedData.getInstance().getResourceBundle());

        Parent node = loader.load();
        QuestionContentController controller = loader.getController();
        controller.setQuestionLabelText(title);
        controller.setQuestionNumber(questionCount, userData / 10);
        controller.addAnswer(userData, isMultiSelect, answers);
        questionContainer.getChildren().add(node);

    }

    /**
     * Builds the continue banner shown under the first three questions in the collapsed state. Its
     * OK label acts as the button.
     */
    private void addMoreLayout() {
        HBox hbox = new HBox();
        hbox.alignmentProperty().setValue(Pos.CENTER_LEFT);
        hbox.setStyle("-fx-background-color:#b6a07b;");
        hbox.paddingProperty().setValue(new Insets(0, 16, 0, 16));


        Label label = new Label(SharedData.getInstance().getResourceBundle().getString("QuestionContinue"));
        label.setStyle("-fx-text-fill:white;");
        label.minHeightProperty().setValue(48);
        label.prefHeightProperty().setValue(48);
        label.alignmentProperty().setValue(Pos.CENTER_LEFT);
        label.getStyleClass().add("default-font-16px");
        // An unbounded max width plus SOMETIMES grow lets the text take all leftover width, which
        // pushes the OK label to the right edge of the banner.
        label.maxWidthProperty().setValue(Integer.MAX_VALUE);
        HBox.setHgrow(label, Priority.SOMETIMES);
        hbox.getChildren().add(label);


        Label okBtn = new Label(SharedData.getInstance().getResourceBundle().getString("OK"));
        okBtn.setCursor(Cursor.HAND);
        okBtn.prefWidthProperty().setValue(80);
        okBtn.prefHeightProperty().setValue(32);
        okBtn.alignmentProperty().setValue(Pos.CENTER);
        okBtn.getStyleClass().add("diagnosis-btn");
        hbox.getChildren().add(okBtn);

        // Order: the flag is set, the banner is removed, the move-to-top bar is appended as the
        // last child of contentContainer, and then the remaining questions follow directly after
        // the first three.
        okBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                SharedData.getInstance().setIsQuestionOpenProp(true);
                questionContainer.getChildren().remove(hbox);
                contentContainer.getChildren().add(moveTopContainer);
                addExpandQuestion();
            }
        });

        // Added last, so the banner sits below the questions already in questionContainer.
        questionContainer.getChildren().add(hbox);
    }

    /**
     * A single instance is held in a field so that setKeyListener(false) removes exactly the
     * object that setKeyListener(true) registered.
     */
    private KeyListener mKeyListener = new KeyListener() {

        @Override
        public boolean onKey(KEY_ID keyId, KEY_STATE state) {

            // While a progress dialog is showing, every key returns true before the switch is
            // reached.
            if(Utils.isProgressDialogShowing())
                return true;

            // The camera and CO-off keys return true, while the mode key and every other key
            // return false.
            switch (keyId) {
                case KEY_ID_MENU_CAMERA:
                    return true;

                case KEY_ID_MENU_MODE:
                    return false;

                case KEY_ID_MENU_CO_OFF:
                    return true;
                default:
                    break;
            }
            return false;
        }
    };

    public void setKeyListener(boolean listen) {
        if (listen) {
            CameraData.getInstance().setKeyListener(mKeyListener);
        } else {
            CameraData.getInstance().removeKeyListener(mKeyListener);
        }
    }

    @FXML
    private void onMoveToTopClicked(MouseEvent event) {
            // With the ScrollPane's default vmin of 0, a vvalue of 0 scrolls the content to its
            // top.
            scrollPane.setVvalue(0);
    }
}
