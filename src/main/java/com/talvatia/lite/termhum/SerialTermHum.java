/*
 * Polls every serial port about once a second and reports temperature and humidity style readings
 * to a single static listener. Each pass opens each port at 19200 baud 8N1, writes "ATCD\n", and
 * closes the port 500 ms later. A reply of the form "ATCD a,b" is parsed into two floats and
 * passed to onTermHum. The polling thread keeps running while mSerialTermHum still refers to the
 * instance that started it, and setListener(null) clears that field to stop it.
 */
package com.talvatia.lite.termhum;

import java.util.Timer;
import java.util.TimerTask;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class SerialTermHum {
    private SerialTermHum() {}

    private static TermHumListener mTermHumListener = null;
    private static SerialTermHum mSerialTermHum = null;

    public static void setListener(TermHumListener listener) {
        // A thread is started only when no listener and no instance exist. Replacing one non-null
        // listener with another reuses the running thread.
        if (mTermHumListener == null && mSerialTermHum == null ) {
            mSerialTermHum = new SerialTermHum();
            mSerialTermHum.startThread();
        }

        mTermHumListener = listener;
        if ( mTermHumListener == null) {
            // The running loop compares mSerialTermHum with its own instance, so this stops it
            // after the current pass. A later non-null listener creates a new instance and a new
            // thread.
            mSerialTermHum = null;
        }
    }

    private void startThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ports are listed again on every pass, so devices plugged in later are picked up.
                while (mSerialTermHum == SerialTermHum.this) {
                    String[] list = SerialPortList.getPortNames();
                    for (int i = 0; i < list.length; i++) {
                        writeSerial(list[i]);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    private void writeSerial(String port) {
        final SerialPort serialPort = new SerialPort(port);
        try {
            serialPort.openPort();
            serialPort.setParams(SerialPort.BAUDRATE_19200,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
            // These masks are separate bit flags, so adding them gives the same result as OR-ing
            // them.
            int mask = SerialPort.MASK_RXCHAR + SerialPort.MASK_CTS + SerialPort.MASK_DSR;
            serialPort.setEventsMask(mask);
            serialPort.addEventListener(new SerialPortReader(serialPort));
            serialPort.writeString("ATCD\n");
            // Each port stays open 500 ms to catch the reply, then closes. The next pass reopens
            // it. The timer's thread is a daemon so that it does not keep the program running.
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        serialPort.closePort();
                    } catch (SerialPortException e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
        catch (SerialPortException ex){
            System.out.println(ex);
            try {
                if (serialPort.isOpened()) {
                    serialPort.closePort();
                }
            } catch (SerialPortException e) {
                e.printStackTrace();
            }
        }
    }

    class SerialPortReader implements SerialPortEventListener {
        private SerialPort mSerialPort = null;

        public SerialPortReader(SerialPort serialPort) {
            mSerialPort = serialPort;
        }

        public void serialEvent(SerialPortEvent event) {
            if ( mSerialPort == null) {
                return;
            }

            if (!mSerialPort.isOpened()) {
                return;
            }

            if (event.isRXCHAR()) {//If data is available
                try {
                    String buffer = mSerialPort.readString();
                    if (buffer != null && buffer.contains("ATCD")) {
                        // The reply is assumed to begin with "ATCD " followed by the values. For
                        // example, "ATCD 23.5,41.2" gives "23.5,41.2", then ["23.5","41.2"], then
                        // setCurrentTermHum(23.5, 41.2).
                        String sub = buffer.substring("ATCD ".length());
                        String [] splits =  sub.split(",");
                        // A reply that does not split into exactly two parts is ignored.
                        if (splits.length == 2) {
                            setCurrentTermHum(Float.parseFloat(splits[0]), Float.parseFloat(splits[1]));
                        }
                    }
                }
                catch (SerialPortException ex) {
                    ex.printStackTrace();
                }
                catch (NumberFormatException | IndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
            }
            else if (event.isCTS()) {//If CTS line has changed state
                if (event.getEventValue() == 1) {//If line is ON
                    System.out.println("CTS - ON");
                }
                else {
                    System.out.println("CTS - OFF");
                }
            }
            else if (event.isDSR()) {///If DSR line has changed state
                if (event.getEventValue()== 1) {//If line is ON
                    System.out.println("DSR - ON");
                }
                else {
                    System.out.println("DSR - OFF");
                }
            }
        }
    }

    /**
     * Always prints the reading, and forwards it only while a listener is set.
     */
    private void setCurrentTermHum(float term, float hum) {
        System.out.println("term : " + term +", hum : " + hum);
        if (mTermHumListener != null ) {
            mTermHumListener.onTermHum(term, hum);
        }
    }

}
