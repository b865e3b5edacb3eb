/*
 * Runs an ACamera on a desktop webcam through the sarxos library. setWebcam opens the device at
 * 640x480. startPreview starts a thread that grabs frames, encodes each one as a JPEG into
 * mByteBuffer and passes it to onPreview. takeShot passes the latest buffer to onShot, at most
 * once a second. clear stops the thread and closes the device, and the preview thread and callers
 * share the volatile flags mIsPreview and t.
 */
package com.talvatia.lite.pc;

import com.talvatia.lite.base.ACamera;
import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamListener;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class WebCamera extends ACamera {

    private Webcam mWebcam = null;

    private int mPrevCount = 0;
    private static final int BUFFER_MAX = 3;
    private byte[] mByteBuffer = null;
    private int drawingFps = 0;
    private volatile boolean mIsPreview = false;
    private int imageCount = 0;
    private boolean isClearReq = false;
    private long lastTakeShotTime;
    private long lastPreviewTime;
    private WebcamListener camListener;

    /**
     * An earlier webcam is cleared first, and that sets isClearReq, so the first startPreview
     * after swapping cameras only resets the flag.
     */
    public void setWebcam(Webcam webcam, WebcamListener camListener) {
        if (mWebcam != null) {
            clear();
        }
        mWebcam = webcam;
        if (camListener != null) {
            this.camListener = camListener;
            mWebcam.addWebcamListener(camListener);
        }
        mWebcam.setViewSize(new Dimension(640, 480));
        mWebcam.open();
    }

    public List<Webcam> getWebcamList() {
        List<Webcam> list = Webcam.getWebcams();
        List<Webcam> newList = new ArrayList<Webcam>();
        // Walks the list from the end, so the result is in reverse order. Any camera whose name
        // contains "lgp stream", in any letter case, is left out.
        for (int i=list.size()-1; i>=0; i--) {
            Webcam c = list.get(i);
            if (c.getName().toLowerCase().contains("lgp stream") == false) {
                newList.add(c);
            }
        }
        return newList;
    }

    @Override
    public void startPreview() {
        System.out.println("satrtPreview, mIsPreview : " + mIsPreview);
        // The 10 ms pause gives the old loop time to see mIsPreview go false. The old loop also
        // stops because t is replaced below.
        if (mIsPreview) {
            stopPreview();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A pending clear cancels exactly one start and is used up by it.
        if (isClearReq) {
            isClearReq = false;
            return;
        }

        mIsPreview = true;
        lastPreviewTime = System.currentTimeMillis();
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                while ( mIsPreview && t == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                    if (mWebcam != null && mWebcam.isOpen()) {
                        BufferedImage imageBuffer = null;

                        // When getImage returns null, the inner loop ends and the outer loop polls
                        // again while preview stays on.
                        while ( mIsPreview && t == Thread.currentThread() && mWebcam != null && (imageBuffer = mWebcam.getImage()) != null) {

                            lastPreviewTime = System.currentTimeMillis();

                            try {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                ImageIO.write(imageBuffer, "jpg", baos );
                                // If encoding fails, mByteBuffer keeps the previous frame, and
                                // that frame is sent again.
                                mByteBuffer = baos.toByteArray();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if ( mIsPreview ) {
                                onPreview(mByteBuffer);
                            }
                        }
                    }
                }
            };
        });
        t.start();
    }

    private volatile Thread t = null;


    @Override
    public void stopPreview() {
        System.out.println("stop preview");
        mIsPreview = false;
    }

    @Override
    public void takeShot(boolean isStopPreview) {
        // lastTakeShotTime starts at 0, so the first call passes. Calls at 5000 ms and then 5600
        // ms differ by 600, so the second call is dropped. Math.abs also drops calls when the
        // clock has gone backwards by less than a second.
        if ( Math.abs(lastTakeShotTime - System.currentTimeMillis()) < 1000 ) {
            return;
        }
        lastTakeShotTime = System.currentTimeMillis();
        if ( isStopPreview ) {
            stopPreview();
        }
        // Before the first preview frame, this passes null.
        onShot(mByteBuffer);
    }

    private Object doIn(String url) {
        return null;
    }

    @Override
    public void doMoisture() {
    }

    public boolean isOpen() {
        if (mWebcam != null) {
            return mWebcam.isOpen();
        }
        return false;
    }

    /**
     * Nulling t ends the preview loop through its thread check, even if the interrupt is missed.
     */
    public synchronized void clear() {
        mIsPreview = false;
        isClearReq = true;
        if (t!=null) {
            t.interrupt();
            t=null;
        }
        if (mWebcam != null) {
            if (camListener != null) {
                mWebcam.removeWebcamListener(camListener);
            }
            mWebcam.close();
            mWebcam = null;
            camListener = null;
        }
    }

}
