/*
 * Opens a small Swing test window that drives a LiteCamera by hand and logs every callback it gets
 * back. The top row of five buttons sends LED commands or a moisture request, and the bottom row
 * sends the typed text as a query. The window is built and shown first, and the camera and its
 * listener are created after that. Closing the window calls clear on the camera and then ends the
 * program.
 */
package com.talvatia.lite.pc;

import com.talvatia.lite.base.ACameraListener;
import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;
import com.talvatia.lite.base.LED;
import com.talvatia.lite.base.Log;

import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LiteTest {

    public static void main(String[] arg) {
        // LiteCamera reads status lines (and so moisture values) by the app mode; AramLite sets
        // the same one.
        ui.SharedData.getInstance().setAppMode(ui.SharedData.AppMode.SOLUTIONIST);
        new LiteTest();
    }

    private LiteCamera mLiteCamera = null;

    public LiteTest() {
        // GridLayout(0, 1) allows any number of rows in one column, so the two panels added below
        // stack vertically.
        JFrame frame = new JFrame();
        frame.addWindowListener(new MyWindowListener());
        frame.setSize(640, 240);
        frame.setLayout(new GridLayout(0,1));

        JButton nl  = new JButton("NL");
        JButton pl  = new JButton("PL");
        JButton uv  = new JButton("UV");
        JButton off = new JButton("OFF");
        JButton moisture = new JButton("MOIS");

        // Each handler reads mLiteCamera when it is clicked, not when it is created, so it uses
        // the instance assigned near the end of this constructor.
        nl.addMouseListener(new MyListenre() {
            @Override
            public void mouseClicked(MouseEvent e) {
                mLiteCamera.turnLED(LED.getInstance().getPore30Index());
            }
        });

        pl.addMouseListener(new MyListenre() {
            @Override
            public void mouseClicked(MouseEvent e) {
                mLiteCamera.turnLED(LED.getInstance().getMelaninIndex());
            }
        });

        uv.addMouseListener(new MyListenre() {
            @Override
            public void mouseClicked(MouseEvent e) {
                mLiteCamera.turnLED(LED.getInstance().getAcneIndex());
            }
        });

        off.addMouseListener(new MyListenre() {
            @Override
            public void mouseClicked(MouseEvent e) {
                mLiteCamera.turnOffLED();
            }
        });

        moisture.addMouseListener(new MyListenre() {
            @Override
            public void mouseClicked(MouseEvent e) {
                mLiteCamera.doMoisture(); 
            }
        });

        // GridLayout with no arguments lays out one row with a column for each added component, so
        // the five buttons sit side by side.
        JPanel p = new JPanel();
        p.setLayout(new GridLayout());
        p.add(nl);
        p.add(pl);
        p.add(uv);
        p.add(off);
        p.add(moisture);
        frame.add(p);

        p = new JPanel();
        p.setLayout(new GridLayout());
        // Both are final so the anonymous listener below can read them.
        final JTextField jf = new JTextField();
        final JButton btn = new JButton("OK");
        p.add(jf);
        p.add(btn);
        btn.addMouseListener(new MyListenre() {
            @Override
            public void mouseClicked(MouseEvent e) {
                String st = jf.getText();
                Log.v("st : " + st);
                // The first argument is the number zero padded to eight digits, "00000000". The
                // second is whatever is in the field at click time, which may be empty.
                mLiteCamera.doQuery(String.format("%08d", 0), st);
            }
        });
        frame.add(p);

        frame.setVisible(true);

        mLiteCamera = new LiteCamera();
        // Every boolean callback here logs its arguments, if any, and returns false. The void
        // callbacks do nothing.
        mLiteCamera.setCameraListener(new ACameraListener() {
            @Override
            public boolean onShot(byte[] data) {
                Log.v("onShot");
                return false;
            }
            @Override
            public boolean onPreviewReady() { return false; }
            @Override
            public boolean onPreview(byte[] data) { return false; }

            @Override
            public boolean onKey(KEY_ID keyId, KEY_STATE state) {
                Log.v("keyId : "+ keyId + ", state : " + state);
                return false;
            }

            @Override
            public boolean onIdle(int value) {
                Log.v("onIdle, value : " + value);
                return false;
            }

            @Override
            public boolean onMoisture(int value) {
                Log.v("onMoisture, value : " + value);
                return false;
            }

            @Override
            public boolean onDisconnection() {
                Log.v("onDisconnection");
                return false;
            }

            @Override
            public boolean onConnection(CONNECTION_STATE state) {
                Log.v("onConnection, state : " + state);

                // The switch has only an empty default branch, so every state just falls through
                // to the return.
                switch (state) {
                    default:
                }
                return false;
            }

            @Override
            public void onBatteryStatusChanged(int level, int isCharge) {

            }

            @Override
            public void onGetVersion(String value) {

            }

            @Override
            public void onGetSerialNumber(String value) {

            }

            @Override
            public void onGetPowerOffInterval(int interval) {

            }

            @Override
            public void onGetApInfo(String ssid, String macAddress) {

            }

            @Override
            public void onGetApInfoError() {

            }

            @Override
            public void onApScanComplete() {

            }

            @Override
            public void onGetThicknessRatio(String mode, String ratio) {

            }
        });
    }

    /**
     * Only windowClosing has a body. The other window events are ignored.
     */
    class MyWindowListener implements WindowListener {

        @Override
        public void windowOpened(WindowEvent e) {}
        @Override
        public void windowIconified(WindowEvent e) {}
        @Override
        public void windowDeiconified(WindowEvent e) {}
        @Override
        public void windowDeactivated(WindowEvent e) {}

        @Override
        public void windowClosing(WindowEvent e) {
            // clear runs before System.exit so the camera can release its connection while the JVM
            // is still up.
            mLiteCamera.clear();
            System.exit(0);
        }

        @Override
        public void windowClosed(WindowEvent e) {}
        @Override
        public void windowActivated(WindowEvent e) {}
    }

    /**
     * Gives empty bodies to four of the five MouseListener methods, so each button's anonymous
     * subclass only has to supply mouseClicked.
     */
    abstract class MyListenre implements MouseListener {
        @Override
        public void mouseReleased(MouseEvent e) {}
        @Override
        public void mousePressed(MouseEvent e) {}
        @Override
        public void mouseExited(MouseEvent e) {}
        @Override
        public void mouseEntered(MouseEvent e) {}
    }
}
