/*
 * A StackPane that lays a Text label over a ProgressBar whose fraction is workDone divided by
 * totalWork. A listener on workDone runs syncProgress and then moves the label; a listener on the
 * bar's layout bounds repeats only the move when the bar is resized. The label's x offset follows
 * the filled end of the bar, and its style class switches between inside and outside once the
 * offset passes a threshold.
 */
package ui;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

public class ProgressIndicatorBar extends StackPane {
    public final ReadOnlyDoubleProperty workDone;
    public final double totalWork;
    private final ProgressBar bar = new ProgressBar();
    private final Text text = new Text();
    private final String labelFormatSpecifier;
    private static final int DEFAULT_LABEL_PADDING = 0;
    /**
     * When true, syncProgress never writes the label text, and the label positioning uses larger
     * offsets and a higher threshold.
     */
    private boolean isDisplayText = false;

    public ProgressIndicatorBar(ReadOnlyDoubleProperty workDone, double totalWork, String labelFormatSpecifier, boolean isDisplayText) {
        this.workDone = workDone;
        this.totalWork = totalWork;
        this.labelFormatSpecifier = labelFormatSpecifier;
        this.isDisplayText = isDisplayText;
        // Example without isDisplayText: width 200, progress 0.5 gives 200*0.5-20 = 80, above 10,
        // so inside; progress 0.05 gives -10, clamped to 10, so outside. At exactly 1.0 the offset
        // is 30 instead, e.g. 170.
        this.workDone.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number number, Number number2) {
                syncProgress();
                // Clearing first leaves exactly one of the two progress classes, but it also drops
                // any other style class put on the label.
                text.getStyleClass().clear();
                double textXPos = 0;
                if(!isDisplayText){
                    if (bar.getProgress() == 1.0) {
                        textXPos = Math.max(10, bar.getWidth() * bar.getProgress()  - 30);
                    } else {
                        textXPos = Math.max(10, bar.getWidth() * bar.getProgress() - 20);
                    }

                    if (textXPos > 10) {
                        text.getStyleClass().add("progress-text-inside");
                    } else {
                        text.getStyleClass().add("progress-text-outside");
                    }
                } else {
                    // Example with isDisplayText: width 200, progress 0.3 gives 60-50 = 10,
                    // clamped to 10, which is not above 30, so outside.
                    if (bar.getProgress() == 1.0) {
                        textXPos = Math.max(10, bar.getWidth() * bar.getProgress()  - 60);
                    } else {
                        textXPos = Math.max(10, bar.getWidth() * bar.getProgress() - 50);
                    }

                    if (textXPos > 30) {
                        text.getStyleClass().add("progress-text-inside");
                    } else {
                        text.getStyleClass().add("progress-text-outside");
                    }


                }

                text.translateXProperty().set(textXPos);
            }
        });
        // Left alignment makes translateX measure from the bar's start, which the offset
        // arithmetic assumes.
        alignmentProperty().set(Pos.CENTER_LEFT);
        // Lets the bar stretch to the full width of the pane, so getWidth in the offset formulas
        // is the pane's width.
        bar.setMaxWidth(Double.MAX_VALUE);
        // Resizing changes bar.getWidth, so the label is repositioned with the same formulas, but
        // syncProgress is not rerun.
        bar.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> ov, Bounds oldValue, Bounds newValue) {
                text.getStyleClass().clear();
                double textXPos = 0;
                if(!isDisplayText){
                    if (bar.getProgress() == 1.0) {
                        textXPos = Math.max(10, bar.getWidth() * bar.getProgress()  - 30);
                    } else {
                        textXPos = Math.max(10, bar.getWidth() * bar.getProgress() - 20);
                    }

                    if (textXPos > 10) {
                        text.getStyleClass().add("progress-text-inside");
                    } else {
                        text.getStyleClass().add("progress-text-outside");
                    }
                } else {
                    if (bar.getProgress() == 1.0) {
                        textXPos = Math.max(10, bar.getWidth() * bar.getProgress()  - 60);
                    } else {
                        textXPos = Math.max(10, bar.getWidth() * bar.getProgress() - 50);
                    }

                    if (textXPos > 30) {
                        text.getStyleClass().add("progress-text-inside");
                    } else {
                        text.getStyleClass().add("progress-text-outside");
                    }


                }



                text.translateXProperty().set(textXPos);
            }
        });
        bar.maxHeightProperty().setValue(16);
        bar.minHeightProperty().setValue(16);
        text.maxHeight(16);
        text.minHeight(16);
        text.getStyleClass().clear();
        text.getStyleClass().add("progress-text-inside");
        getChildren().setAll(bar, text);
        // Runs once so the bar shows the current workDone before any change arrives.
        syncProgress();
    }

    /**
     * A null workDone or zero totalWork sets progress -1, which a ProgressBar shows as
     * indeterminate. Otherwise the label shows the ceiling of workDone formatted as a double, e.g.
     * a specifier of "%.0f" and 12.3 gives "13", so the specifier must accept a floating value or
     * String.format throws.
     */
    private void syncProgress() {
        if (workDone == null || totalWork == 0) {
            text.setText("");
            this.bar.setProgress(-1);
        } else {
            final double value = workDone.get();
            this.bar.setProgress(value / totalWork);
            // At zero work the label is emptied and the method returns early, after still updating
            // the minimum width.
            if (workDone.get() == 0) {
                text.setText("");
                bar.setMinWidth(DEFAULT_LABEL_PADDING + text.getBoundsInLocal().getWidth());
                return;
            }
            if(!isDisplayText){ // (0/201)이런식의 텍스트표시이면 보여주지 않는다.
                text.setText(String.format(labelFormatSpecifier, Math.ceil(value)));
            }

        }
        // Minimum width is the label's width plus padding 0, so the bar never becomes narrower
        // than its text.
        bar.setMinWidth(DEFAULT_LABEL_PADDING + text.getBoundsInLocal().getWidth());
    }

    /**
     * Clears the bar and label without touching workDone; the next change to workDone resyncs
     * them, and the label is not repositioned here.
     */
    public void  resetProgress(){
        text.setText("");
        this.bar.setProgress(0);
    }
}
