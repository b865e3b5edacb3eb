/*
 * A Canvas that reports itself resizable and paints a stored WritableImage stretched over its full
 * size. Resizes and updateComponent clear the canvas and restart a 300 ms one-shot Timeline whose
 * handler clears and redraws the image. setImage only stores the image, so it shows after the next
 * resize or updateComponent. The index is kept for callers and plays no part in drawing.
 */
package ui;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import javafx.util.Duration;

public class ResizableCanvas extends Canvas {
	private final String TAG = getClass().getSimpleName();

	private WritableImage image;

	private int currentIndex;
	
	private boolean useColorFilter = false;

	public void setUseColorFilter(boolean use) {
		this.useColorFilter = use;
	}
	
	public ResizableCanvas(boolean useColorFilter) {
		this.useColorFilter = useColorFilter;
		// Each bounds change redraws at once at the new size and then schedules the delayed
		// redraw.
		this.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

			@Override
			public void changed(ObservableValue<? extends Bounds> observable,
					Bounds oldValue, Bounds newValue) {
				final GraphicsContext g2D = getGraphicsContext2D();
				g2D.clearRect(0, 0, getWidth(), getHeight());
				if (image != null) {
					g2D.drawImage(image, 0, 0, getWidth(), getHeight());
				}
				
				// Stopping before play resets the 300 ms delay, so a burst of resizes ends in one
				// delayed redraw.
				if(timeoutWorker != null) {
					timeoutWorker.stop();
					timeoutWorker.setCycleCount(1);
					timeoutWorker.play();
				}
			}
		});
	}

	public void setImage(WritableImage img) {
		this.image = img;
	}

	/**
	 * Returning true lets parent layouts change the canvas size, which drives the bounds listener
	 * above.
	 */
	@Override
	public boolean isResizable() {
		return true;
	}

	/**
	 * Preferred size is the current size, so layouts keep what was last set unless they resize it.
	 */
	@Override
	public double prefWidth(double height) {
		return getWidth();
	}

	@Override
	public double prefHeight(double width) {
		return getHeight();
	}
	
	public void setIndex(int index) {
		currentIndex = index;
	}
	
	public int getIndex() {
		return currentIndex;
	}
	
	/**
	 * Clears immediately and leaves the image to reappear when the timeline fires 300 ms later;
	 * call after setImage to show a new image.
	 */
	public void updateComponent() {
		final GraphicsContext g2D = getGraphicsContext2D();
		g2D.clearRect(0, 0, getWidth(), getHeight());
		if(timeoutWorker != null) {
			timeoutWorker.stop();
			timeoutWorker.setCycleCount(1);
			timeoutWorker.play();
		}		
	}
	
	// Redraws the current image once, 300 ms after the last restart
	Timeline timeoutWorker = new Timeline(new KeyFrame(
			Duration.millis(300),
			new EventHandler<ActionEvent>() {
				public void handle(ActionEvent ae) {

					final GraphicsContext g2D = getGraphicsContext2D();
					g2D.clearRect(0, 0, getWidth(), getHeight());
					if (image != null) {
						g2D.drawImage(image, 0, 0, getWidth(), getHeight());
					}
					
				}
			}));
}
