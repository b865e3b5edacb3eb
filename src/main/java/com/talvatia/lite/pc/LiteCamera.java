/*
 * Drives a network camera device from a desktop program over three channels: a TCP command socket
 * on port 5000, HTTP on port 8080 for the MJPEG preview stream and single JPEG snapshots, and an
 * external ping process that watches whether the device host answers. The ping thread started by
 * the constructor moves the connection state, calls makeSocket when replies arrive, and clears the
 * socket after repeated missed replies. Commands are text strings that begin with an 8-digit query
 * number from a static counter and are written through doQuery. Replies and unsolicited status
 * lines are parsed on the socket reader thread built in branchSocket, which turns them into
 * callbacks such as onKey, onMoisture and onGetVersion. Preview frames are copied into a
 * three-slot ring so that takeShot can reuse the latest one when snapshot commands are off.
 */
package com.talvatia.lite.pc;

import com.talvatia.lite.base.ACamera;
import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;
import com.talvatia.lite.base.LED;
import com.talvatia.lite.base.Log;
import com.talvatia.lite.base.MultipartJpegInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import ui.BuildOptions;
import ui.CameraData;
import ui.SharedData;

import util.TextUtils;
import util.Utils;

/**
 * \addtogroup base_LiteCamera
 * \ingroup base
 * @{
 */

public class LiteCamera extends ACamera {

    /**
     * Host used for the socket, HTTP and ping connections. It is read once from the device.host
     * system property when the class is initialised, with a fixed default when the property is
     * unset, so the property must be set before the class is first used.
     */
    public static final String DEVICE_HOST = System.getProperty("device.host", "192.168.1.1");

    /**
     * Standard output of the ping process, read line by line by mCameraPingThread. makeCameraPing
     * refuses to start a new ping while this field or the thread field is non-null, so clearPing
     * must null both.
     */
    private InputStream mPingStream = null;

    private Process mPingProcess = null;

    private Thread mCameraPingThread = null;

    private Thread mSocketThread = null;

    /**
     * Constructor
     */
    public LiteCamera() {

        // camera ping starts automatically
        makeCameraPing();
    }

    /**
     * Stops both background channels: first the ping process and its reader thread, then the
     * command socket. The preview stream is left to stopPreview. Because clearPing nulls its
     * fields, makeCameraPing can start a new ping afterwards.
     */
    public void clear() {
        Log.v("call clear");

        clearPing();

        clearSocket();
    }

    /**
     * Replaces any existing command socket with a new connection made on a fresh thread, so this
     * method returns before the connection exists. A query sent straight afterwards may find
     * mSocketOutput still null, in which case doQuery writes nothing and returns false.
     */
    public void makeSocket() {
        // Closing the old streams and socket first makes the previous reader thread's blocked
        // readLine fail, so that thread ends.
        clearSocket();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket();
                    // mSocket is set before connecting, so the mSocket == null check in turnLED
                    // sees a socket while the connect is pending. It still sees one after a failed
                    // connect, because the failure is swallowed below and this unconnected socket
                    // stays in place.
                    mSocket = socket;
                    socket.setReuseAddress(true);
                    // Port 5000 carries the text command protocol. The connect gives up after
                    // 1,000 ms, and the exception is dropped with no change of connection state.
                    socket.connect(new InetSocketAddress(DEVICE_HOST, 5000), 1000);
                    Thread.sleep(100);
                    branchSocket(socket);
                } catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * Start Preview used HTTP MJPG
     */
    @Override
    public void startPreview() {
        // The flag must be set before the thread starts, because doIn's frame loop runs only while
        // it is true.
        mIsPreview = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // doIn is synchronized. If an earlier preview loop is still running, this thread
                // waits for that loop to end before it opens a new stream.
                doIn("http://" + DEVICE_HOST + ":8080/?action=stream");
            }
        }).start();
    }

    /**
     * Take Shot 2M used HTTP JPG
     */
    public void takeShot2M() {
        // Fetches one JPEG from the 2msnapshot action on port 8080 on a worker thread and hands
        // the whole body to onShot. Any exception, including a connect that exceeds 10 seconds,
        // leads to onShot(null) instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://" + DEVICE_HOST + ":8080/?action=2msnapshot").openConnection();

                    connection.setRequestMethod("GET");

                    // Only the connect has a timeout. No read timeout is set here, so a stalled
                    // body transfer blocks this worker thread.
                    connection.setConnectTimeout(10000);
                    connection.connect();

                    InputStream is = null;
                    byte[] bytes;
                    try {
                        is = connection.getInputStream();

                        bytes = Utils.getBytesFromInputStream(is);
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        connection.disconnect();
                    }

                    onShot(bytes);
                } catch (Exception ex) {
                    onShot(null);
                    Logger.getLogger(LiteCamera.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }).start();
    }

    /**
     * Same flow as takeShot2M, but against the snapshot action. The call returns at once, and the
     * result arrives through onShot on the worker thread.
     */
    public void takeShot() {
        Log.v("take Shot");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://" + DEVICE_HOST + ":8080/?action=snapshot").openConnection();

                    connection.setRequestMethod("GET");

                    connection.setConnectTimeout(10000);
                    connection.connect();

                    InputStream is = null;
                    byte[] bytes;
                    try {
                        is = connection.getInputStream();

                        bytes = Utils.getBytesFromInputStream(is);
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        connection.disconnect();
                    }

                    onShot(bytes);
                } catch (Exception ex) {
                    onShot(null);
                    Logger.getLogger(LiteCamera.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }).start();
    }

    /**
     * Stop Preview
     */
    @Override
    public void stopPreview() {
        // Only clears the flag. doIn sees it at the top of its next loop turn and closes the
        // stream in its finally block, so the connection can stay open briefly after this returns.
        mIsPreview = false;
    }

    /**
     * Return is ping alived
     *
     * @return true: alived, false: dead
     */
    public boolean isPingRunning() {
        // Returns false before makeCameraPing has launched the process and after clearPing has
        // nulled it. Otherwise it reports whether the operating-system process is still alive.
        if (mPingProcess == null) {
            return false;
        } else {
            return mPingProcess.isAlive();
        }
    }

    private HashMap<String, String> mSendQueryMaps = new HashMap<>();

    /**
     * Make Socket Query and Send to Lite Camera
     */
    public boolean doQuery(final String queryNumber, final String query) {
        // A one-element array lets the worker thread report whether the write happened. Joining
        // that thread makes its write to the array visible here once it ends.
        final boolean[] sent = {false};

        // The write runs on its own thread, but the join below waits for it, so doQuery blocks the
        // caller until the bytes are flushed or the write fails. When mSocketOutput is null,
        // nothing is sent and the result stays false.
        Thread queryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The query number goes directly in front of the command text, which starts
                    // with a comma: number 42 with ",VERSION_REQ" gives "00000042,VERSION_REQ". No
                    // line terminator is added, and getBytes uses the platform default charset.
                    String fullQuery = queryNumber + query;
                    Log.v("send query : " + query + ", qq : " + fullQuery);
                    if (mSocketOutput != null) {
                        mSocketOutput.write(fullQuery.getBytes());
                        mSocketOutput.flush();
                        sent[0] = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        queryThread.start();
        try {
            queryThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Returns true only if the write happened.
        return sent[0];
    }

    /**
     * Send Query for disconnect previous connected socket
     */
    public void disconnectPrevSocket() {
        // As in the other request methods below, the boolean from doQuery is not passed on, so the
        // caller cannot tell whether the command went out.
        doQuery(nextQueryNumber(), ",CONNECT_REQ");
    }

    /**
     * Send Query for request current ap info
     */
    public void requestCurrentApInfo() {
        try {
            // The 100 ms pause runs on the caller's thread before the query number is taken, so
            // this call blocks for at least that long.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The answer arrives on the reader thread. A line containing APINFO_RSP goes to
        // onGetApInfo with the SSID and MAC, and one containing GET_APINFO_ERR goes to
        // onGetApInfoError.
        doQuery(nextQueryNumber(), ",APINFO_REQ");
    }

    /**
     * Send Query for request ap scan
     */
    public void requestApScan() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The reader only reacts to a line containing AP_COUNT, by calling onApScanComplete.
        doQuery(nextQueryNumber(), ",APSCAN_REQ");
    }

    /**
     * Send Ap Information to Lite Camera for connect specific wifi
     *
     * @param ssid ssid
     * @param password password
     * @param securityType encryption type
     */
    public void sendWiFiInfo(String ssid, String password, String securityType) {
        // Fields go out in the order SSID, security type, password, which differs from the
        // parameter order. For ssid "net", type "WPA2" and an empty password the command is
        // ",SET_APINFO:net,WPA2,1", because "1" is sent whenever TextUtils.isEmpty reports the
        // password empty. Commas inside a value are not escaped.
        doQuery(nextQueryNumber(), String.format(",SET_APINFO:%s,%s,%s", ssid, securityType, TextUtils.isEmpty(password) ? "1" : password));
    }

    /**
     * Set lite camera power off timer
     */
    public void setPowerOffTimer(int interval) {
        // %d writes the interval as a plain decimal: 300 gives ",SET_VAR:poweroff_timer,300".
        doQuery(nextQueryNumber(), String.format(",SET_VAR:poweroff_timer,%d", interval));
    }

    /**
     * Send Query for get current power off interval time from Lite Camera
     */
    public void getPowerOffTimer() {
        // The value comes back asynchronously. The reader parses the third comma field of a
        // RSP_VAR:poweroff_timer line as an int and passes it to onGetPowerOffInterval.
        doQuery(nextQueryNumber(), ",GET_VAR:poweroff_timer");
    }

    /**
     * Send Query for get current version from Lite Camera
     */
    public void getDeviceVersion() {
        // The reader handles the reply line containing VER: by storing a numeric version code in
        // CameraData and then calling onGetVersion with an empty string.
        doQuery(nextQueryNumber(), ",VERSION_REQ");
    }

    /**
     * Send Query for disconnect current connected socket
     */
    public void disconnectCurrentSocket() {
        doQuery(nextQueryNumber(), ",DISCONNECT_REQ");
    }

    ///////////////////////////////////////////////////////
    /**
     * Send Query for get Lite Camera Serial Number
     */
    public void getSerialNumber() {
        // The query number is taken before the one-second pause. Queries sent by other threads
        // during the pause therefore get higher numbers but are written first.
        String queryNumber = nextQueryNumber();

        try {
            // This sleep blocks the calling thread for a full second.
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            Logger.getLogger(LiteCamera.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Answered either by RSP_VAR:SERIAL, whose third comma field goes to onGetSerialNumber, or
        // by RSP_ERR:SERIAL, which calls onGetSerialNumber(null).
        doQuery(queryNumber, ",GET_VAR:SERIAL");
    }

    /**
     * Send Query for get HAIR202 thickness calibration value from Lite Camera
     */
    public void getHair202ThicknessRatio() {
        // A RSP_VAR:HAIR202_MAGCAL reply passes its third comma field, as a string, to
        // onGetThickness with the key "202". The 203 and 60X requests below work the same way with
        // their own keys.
        doQuery(nextQueryNumber(), ",GET_VAR:HAIR202_MAGCAL");
    }

    /**
     * Send Query for get HAIR203 thickness calibration value from Lite Camera
     */
    public void getHair203ThicknessRatio() {
        doQuery(nextQueryNumber(), ",GET_VAR:HAIR203_MAGCAL");
    }

    /**
     * Send Query for get 60X thickness calibration value from Lite Camera
     */
    public void getHair60XThicknessRatio() {
        doQuery(nextQueryNumber(), ",GET_VAR:60X_MAGCAL");
    }

    ///////////////////////////////////////////////////////
    private int currentRS = 0;

    /**
     * Lite Camera Manipulation Query
     *
     * @param led see \ref base_LED
     */
    public void turnLED(int led) {
        // makeSocket only starts an asynchronous connect, so on a first call the query below may
        // find mSocketOutput still null and not be sent.
        if (mSocket == null) {
            makeSocket();
        }

        String queryNumber = nextQueryNumber();

        // RS is 1 in two sets of cases. In SOLUTIONIST mode: the pore or thickness LED while the
        // diagnosis type is HAIR2_TYPE, or the cuticle LED in any diagnosis type. In WIZARD mode:
        // the pore, thickness or getCuticleStatus1000Index LED. Every other combination sends 0,
        // and the choice is kept in currentRS for turnOffLED.
        if (((led == LED.getInstance().getHairPoreIndex() || led == LED.getInstance().getHairThicknessIndex()) && SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE
                || led == LED.getInstance().getHairCuticleIndex()) && SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
            currentRS = 1;
        } else if ((led == LED.getInstance().getHairPoreIndex() || led == LED.getInstance().getHairThicknessIndex() || led == LED.getInstance().getCuticleStatus1000Index()) && SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD) {
            currentRS = 1;
        } else {
            currentRS = 0;
        }

        // For led 7 with RS 1 the command is ",MD:07,PV:1,RS:1,MS:0". %02d pads single digits to
        // two, and values of 100 or more print three digits.
        doQuery(queryNumber, ",MD:" + String.format("%02d", led) + String.format(",PV:1,RS:%d,MS:0", currentRS));
    }

    /**
     * Lite Camera Manipulation Query
     *
     * @param led see \ref base_LED
     * @param is2M high resolution or not
     */
    public void turnLED(int led, boolean is2M) {
        if (mSocket == null) {
            makeSocket();
        }

        String queryNumber = nextQueryNumber();

        // Because && binds tighter than ||, this condition reads as: pore or thickness with
        // HAIR2_TYPE, in any app mode; or cuticle in SOLUTIONIST mode. Unlike the one-argument
        // form, there is no WIZARD branch.
        if ((led == LED.getInstance().getHairPoreIndex() || led == LED.getInstance().getHairThicknessIndex()) && SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE
                || led == LED.getInstance().getHairCuticleIndex() && SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
            currentRS = 1;
        } else {
            currentRS = 0;
        }

        doQuery(queryNumber, ",MD:" + String.format("%02d", led) + String.format(",PV:1,RS:%d,MS:0", currentRS));
    }

    /**
     * Turn off Lite Camera LED
     */
    public void turnOffLED() {
        // MD 00 with PV 0 is sent with the RS value left by the last turnLED call. Before any
        // turnLED call, RS is 0.
        doQuery(nextQueryNumber(), String.format(",MD:00,PV:0,RS:%d,MS:0", currentRS));
    }

    /**
     * Set by the reader when the device acknowledges the moisture stop query. The next change in
     * the MS status value then goes to onIdle and triggers the MS:1 query instead of onMoisture,
     * and the flag is cleared.
     */
    private boolean mIsIdleMoisture = false;

    /**
     * Number of the pending stop query from doMoisture. The reader matches ACK lines against it
     * and skips every ACK while it is null. It is cleared once onMoisture reports a result or a
     * send fails.
     */
    private String mMoistureStopQueryNumber = null;

    /**
     * Number of the MS:2 query that the reader sends once the stop query is acknowledged.
     */
    private String mMoistureIdleQueryNumber = null;

    private String mMoistureStartQueryNumber = null;

    /**
     * Send the moisture stop query on a worker thread
     */
    @Override
    public void doMoisture() {
        // The handshake runs in steps. This method sends the stop query (MS:0). When an ACK
        // containing its number arrives, the reader sends the idle query (MS:2). On the next MS
        // status change the reader calls onIdle and sends MS:1. The status change after that goes
        // to onMoisture.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.v("doMoisture");
                // The number is stored in the field before the query is written, so the reader can
                // match the ACK even if it arrives before doQuery returns.
                mMoistureStopQueryNumber = nextQueryNumber();
                try {
                    // This 100 ms pause runs on the worker thread, not on the caller's.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // doQuery returns false when the query could not be written, and the sequence
                // then ends with onMoisture(-2).
                if (!doQuery(mMoistureStopQueryNumber, ",MD:00,PV:0,RS:0,MS:0")) {
                    onMoisture(-2);
                    // Clearing the number makes the reader skip later ACK lines, so the idle step
                    // cannot start after a failed send.
                    mMoistureStopQueryNumber = null;
                }
            }
        }).start();
    }

    /**
     * Shared by takeShot(boolean) and takeShot2M(boolean). It starts at 0, so the first call of
     * either always passes the time check.
     */
    private long lastTakeShotTime;

    @Override
    public void takeShot(boolean stopPreview) {
        // Math.abs drops any call within 1,000 ms of the stored time, in either direction. For
        // example, a second call 600 ms after the first returns here and no onShot follows for it.
        if (Math.abs(lastTakeShotTime - System.currentTimeMillis()) < 1000) {
            return;
        }

        lastTakeShotTime = System.currentTimeMillis();

        if (stopPreview) {
            stopPreview();
        }

        // With USE_SNAPSHOT_COMMAND the picture comes from the HTTP snapshot on a worker thread.
        // Otherwise the latest preview frame goes straight to onShot on the caller's thread. That
        // array is not changed later, because doIn stores each new frame as a fresh clone instead
        // of writing into the old slot.
        if (BuildOptions.USE_SNAPSHOT_COMMAND) {
            takeShot();
        } else {
            onShot(mByteBuffer[mPrevCount]);
        }
    }

    public void takeShot2M(boolean stopPreview) {
        // A 2,000 ms window against the same timestamp. A 2M shot within 2 s of any shot is
        // dropped, and takeShot(boolean) within 1 s of a 2M shot is dropped.
        if (Math.abs(lastTakeShotTime - System.currentTimeMillis()) < 2000) {
            return;
        }

        lastTakeShotTime = System.currentTimeMillis();

        if (stopPreview) {
            stopPreview();
        }

        if (BuildOptions.USE_SNAPSHOT_COMMAND) {
            takeShot2M();
        } else {
            // Without snapshot commands this hands over the same buffered preview frame as
            // takeShot(boolean).
            onShot(mByteBuffer[mPrevCount]);
        }
    }

    /**
     * mPrevCount is the slot of the newest frame, and mCurrentCount is the slot the next frame
     * goes into. With three slots they cycle 0, 1, 2, 0, with mPrevCount one step behind.
     */
    private int mPrevCount = 0;
    private int mCurrentCount = 0;
    private static final int BUFFER_MAX = 3;
    /**
     * Three slots, first 1024*200 = 204,800 bytes each, that take copies of recent preview frames;
     * mPrevCount indexes the latest.
     */
    private final byte[][] mByteBuffer = new byte[BUFFER_MAX][1024 * 200];
    private final int[] mBufferLength = new int[BUFFER_MAX];
    /**
     * Frames counted in the last window of just over one second. doIn sets it, and it is only
     * logged.
     */
    private int drawingFps = 0;
    /**
     * Loop condition of doIn. startPreview sets it and stopPreview clears it, from threads other
     * than the preview thread.
     */
    private boolean mIsPreview = false;

    private int imageCount = 0;

    /**
     * Reads an MJPEG multipart stream from url until mIsPreview turns false. Each non-empty JPEG
     * frame is copied into the ring, and every byte[] frame is passed to onPreview. Returns null
     * on every normal exit. Being synchronized, it lets only one preview loop run per instance at
     * a time.
     */
    private synchronized Object doIn(String url) {
        // Any connection MultipartJpegInputStream still holds from an earlier stream is closed
        // through the class-level closeConnection before the new stream opens.
        MultipartJpegInputStream.closeConnection();

        MultipartJpegInputStream mjis = null;

        try {
            mjis = MultipartJpegInputStream.read(url);

            // A null stream ends the call at once. The finally block still runs closeConnection.
            if (mjis == null) {
                return null;
            }

            int count = 0;
            long prevTime = Calendar.getInstance().getTimeInMillis();
            long currentTimeForCount = prevTime;
            Object obj = null;
            long totalTimeGab = 0;
            // The loop polls: a null frame means none is ready, so the thread sleeps 1 ms and asks
            // again.
            while (mIsPreview) {

                obj = mjis.readMultipartJpegFrame();

                if (obj == null) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    long currentTime = Calendar.getInstance().getTimeInMillis();

                    totalTimeGab += (currentTime - prevTime);

                    prevTime = currentTime;

                    if (obj instanceof byte[]) {
                        // Empty frames are still passed to onPreview below, but they are neither
                        // counted nor buffered.
                        if (((byte[]) obj).length > 0) {
                            count++;

                            // clone gives the slot its own copy, sized to this frame, which
                            // replaces the slot's previous array. onPreview receives the original
                            // frame object, not the copy.
                            mByteBuffer[mCurrentCount] = ((byte[]) obj).clone();
                            mBufferLength[mCurrentCount] = mByteBuffer[mCurrentCount].length;
                            mPrevCount = mCurrentCount;
                            // Advances the write slot modulo BUFFER_MAX. After slot 2 is written,
                            // mPrevCount is 2 and the next frame goes to slot 0.
                            mCurrentCount = (mCurrentCount + 1) % BUFFER_MAX;

                            // Once more than 1,000 ms have passed since the window began, the
                            // frames counted so far become drawingFps and a new window starts. For
                            // example, 25 frames with the last one arriving at 1,040 ms gives 25.
                            long gab = System.currentTimeMillis() - currentTimeForCount;
                            if (gab > 1000) {
                                drawingFps = count;
                                count = 0;
                                totalTimeGab = 0;
                                currentTimeForCount = System.currentTimeMillis();
                                Log.v("drawingFps:" + drawingFps);
                            }
                        }

                        // onPreview runs on this preview thread for each byte[] frame, so a slow
                        // listener delays the next frame read.
                        onPreview((byte[]) obj);

                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (obj instanceof File) {
                        // Frames of other kinds returned by readMultipartJpegFrame are only logged
                        // and not passed on.
                        Log.v("Receive File");
                    } else if (obj instanceof String) {
                        Log.v("Receive text:" + (String) obj);
                    } else {
                        Log.v("Receive unknown");
                    }
                }
            }
        } catch (MalformedURLException ex) {
            // Only MalformedURLException and IOException are caught here. Any other exception
            // leaves doIn after the finally block has closed the stream.
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            Log.v("close connect");
            // closeConnection is called before and after closing mjis, and again below even when
            // mjis is null, so each exit path through finally releases the connection.
            if (mjis != null) {
                MultipartJpegInputStream.closeConnection();
                try {
                    mjis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            MultipartJpegInputStream.closeConnection();
        }
        return null;
    }

    /**
     * Last query number issued or received. It is static, so all LiteCamera instances share one
     * sequence. nextQueryNumber increments it, and the reader overwrites it with the number of
     * each status line it acknowledges.
     */
    private static int mQueryNumber = 0;
    /**
     * These statics hold the last value seen for each status field, so onKey fires only when a
     * field changes. They persist across instances and socket reconnections.
     */
    private static int mCB = 0;
    private static int mAU = 0;
    private static int mMU = 0;
    private static int mMD = 0;
    private static int mMS = 0;
    /**
     * mAF and mCO start at -1, so the first report of 0 or 1 for those fields fires an event.
     */
    private static int mAF = -1;
    private static int mFU = 0;
    private static int mFD = 0;
    private static int mSF = 0;
    private static int mCO = -1;

    /**
     * Echoes the current mQueryNumber without advancing it. When called right after the reader has
     * copied a status line's number into mQueryNumber, it acknowledges that line: number 00000123
     * gets "00000123,ACK".
     */
    private void sendAck() {
        doQuery(String.format("%08d", mQueryNumber), ",ACK");
    }

    /**
     * Static synchronized, so it locks LiteCamera.class, the same lock the reader holds while
     * setting mQueryNumber and sending its ACK. No new number can be taken between those two
     * steps. %08d sets a minimum width: a counter at 41 returns "00000042", and values above
     * 99,999,999 print more digits.
     */
    private static synchronized String nextQueryNumber() {
        mQueryNumber++;
        return String.format("%08d", mQueryNumber);
    }
    /**
     * Command-channel state. makeSocket and branchSocket write these fields on worker threads, and
     * clearSocket nulls them; the ping thread also calls clearSocket.
     */
    private Socket mSocket = null;
    private InputStream mSocketInput = null;
    private OutputStream mSocketOutput = null;
    private BufferedReader mSocketReader = null;
    private InputStreamReader mInputStreamReader = null;

    /**
     * Each resource is closed in its own try block, so a failure closing one still lets the rest
     * close and be nulled. Closing the reader or the socket makes a blocked readLine in the reader
     * thread fail, which ends that thread through its catch block.
     */
    public void clearSocket() {
        try {
            if (mSocketInput != null) {
                mSocketInput.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSocketInput = null;

        try {
            if (mSocketOutput != null) {
                mSocketOutput.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSocketOutput = null;

        try {
            if (mSocketReader != null) {
                mSocketReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSocketReader = null;

        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSocket = null;
    }

    /**
     * Destroying the process ends its output, and the reader thread is interrupted. Nulling the
     * stream and the thread lets makeCameraPing start a new ping later.
     */
    private void clearPing() {
        if (mPingProcess != null) {
            mPingProcess.destroy();
            mPingProcess = null;
        }

        try {
            if (mPingStream != null) {
                mPingStream.close();
            }
            mPingStream = null;
        } catch (IOException ex) {
            Logger.getLogger(LiteCamera.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (mCameraPingThread != null) {
            mCameraPingThread.interrupt();
        }

        mCameraPingThread = null;
    }

    /**
     * For an 11-field line, reads the values at indexes 5 and 9 and reports each to onKey as an AF
     * or CO on/off key-up event; other field counts are ignored. Unlike the status parsing in
     * branchSocket, it fires on every such line and leaves mAF and mCO unchanged. A field without
     * a colon, or with a non-numeric value, throws and ends the reader thread.
     */
    private void checkToggleStatus(String line) {
        String[] splits = line.split(",");
        if (splits.length == 11) {

            int af = Integer.parseInt(splits[5].split(":")[1]);
            int co = Integer.parseInt(splits[9].split(":")[1]);

            switch (af) {
                case 0:
                    onKey(KEY_ID.KEY_ID_MENU_AF_OFF, KEY_STATE.KEY_STATE_UP);
                    break;
                case 1:
                    onKey(KEY_ID.KEY_ID_MENU_AF_ON, KEY_STATE.KEY_STATE_UP);
                    break;
                default:
                    break;
            }
            switch (co) {
                case 0:
                    onKey(KEY_ID.KEY_ID_MENU_CO_OFF, KEY_STATE.KEY_STATE_UP);
                    break;
                case 1:
                    onKey(KEY_ID.KEY_ID_MENU_CO_ON, KEY_STATE.KEY_STATE_UP);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Takes the connected socket's streams and starts the reader thread that parses every line
     * from the device. Lines containing ACK go to the moisture handshake. All others pass through
     * an ordered chain of substring checks where the first match wins, and a line that matches
     * none is treated as a comma-separated status report.
     */
    private void branchSocket(Socket socket) throws Exception {
        mSocketInput = socket.getInputStream();
        mSocketOutput = socket.getOutputStream();

        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    mInputStreamReader = new InputStreamReader(mSocketInput);
                    mSocketReader = new BufferedReader(mInputStreamReader);

                    String line = null;

                    // The loop ends when the device closes the stream, when clearSocket nulls
                    // mSocketReader, or on any exception, including a parse error in a single
                    // line.
                    while (mSocketReader != null && (line = mSocketReader.readLine()) != null) {
                        Log.v("recv : " + line);

                        // A line containing ACK anywhere skips all the parsing below and reaches
                        // only the moisture check in the else branch.
                        if (!line.contains("ACK")) {
                            // strip a leading NUL character
                            if (!line.isEmpty() && line.charAt(0) == 0) {
                                line = line.substring(1);
                            }

                            // Each line triggers at most one branch of this chain. A line
                            // containing both FFFFFF and a later marker is handled only as FFFFFF.
                            if (line.contains("FFFFFF")) {
                                // A FFFFFF line sets CONNECTION_STATE_WIFI, in which the ping loop
                                // no longer calls makeSocket. In WIZARD mode the same line also
                                // carries toggle values for checkToggleStatus.
                                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_WIFI);

                                if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD) {
                                    checkToggleStatus(line);
                                }
                            } else if (line.contains("AAAAAA")) {
                                setConnectionState(CONNECTION_STATE.CONNECTION_TRY_CONNECT_ALREADY_CONNECTED);
                            } else if (line.contains("BBBBBB")) {
                                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_CONNECTION_REQ_FROM_OTHER_DEVICE);
                            } else if (line.contains("CCCCCC")) {
                                // The state passes through CONNECTION_STATE_CLEAN_BLOCK_MODE and
                                // ends as CONNECTION_STATE_WIFI.
                                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_CLEAN_BLOCK_MODE);
                                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_WIFI);
                            } else if (line.contains("CLOSE_BY_DISCONNECT_REQ")) {
                                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_CONNECT_FAILED);
                            } else if (line.contains("CLOSE_BY_CONNECT_REQ")) {
                                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE);
                            } else if (line.contains("CAM_READY")) {
                                onPreviewReady();
                            } else if (line.contains("VER:")) {
                                // The second comma field carries the version after its first
                                // colon. Dots are removed and the digits parsed, so a second field
                                // "X:1.2.5" gives 125. A second field containing ASW stores the
                                // fixed code 403 instead. onGetVersion receives an empty string;
                                // the number is only stored in CameraData.
                                String[] versionStr = line.split(",");

                                int tokenIndex = versionStr[1].indexOf(":");

                                line = versionStr[1].substring(tokenIndex + 1);
                                line = line.replaceAll("\\.", "");

                                if (versionStr[1].contains("ASW")) {
                                    CameraData.getInstance().setDeviceVersionCode(403);
                                } else {
                                    CameraData.getInstance().setDeviceVersionCode(Integer.valueOf(line));
                                }
                                onGetVersion("");
                            } else if (line.contains("AP_COUNT")) {
                                onApScanComplete();
                            } else if (line.contains("BT:") && line.contains("CH:")) {

                                // The second and third fields have their BT: and CH: labels
                                // removed and are parsed as integers. For "n,BT:80,CH:1",
                                // onBatteryStatusChanged receives 80 and 1.
                                String[] versionStr = line.split(",");

                                String levelStr = versionStr[1].replaceAll("BT:", "");
                                String chargeStr = versionStr[2].replaceAll("CH:", "");

                                onBatteryStatusChanged(Integer.valueOf(levelStr), Integer.valueOf(chargeStr));
                            } else if (line.contains("APINFO_RSP")) {
                                // replaceAll takes regular expressions, but the prefixes
                                // APINFO_RSP:SSID: and MAC: contain no special characters, so they
                                // are removed literally from the second and third fields.
                                String[] infoStr = line.split(",");
                                String ssid = infoStr[1].replaceAll("APINFO_RSP:SSID:", "");
                                String macAddress = infoStr[2].replaceAll("MAC:", "");

                                onGetApInfo(ssid, macAddress);
                            } else if (line.contains("GET_APINFO_ERR")) {
                                onGetApInfoError();
                            } else if (line.contains("RSP_VAR:poweroff_timer")) {
                                String[] infoStr = line.split(",");

                                // A line with fewer than three comma fields is ignored and
                                // produces no callback.
                                if (infoStr.length >= 3) {
                                    int interval = Integer.valueOf(infoStr[2]);

                                    onGetPowerOffInterval(interval);
                                }
                            } else if (line.contains("RSP_VAR:SERIAL")) {
                                String[] infoStr = line.split(",");

                                if (infoStr.length >= 3) {
                                    onGetSerialNumber(infoStr[2]);
                                }
                            } else if (line.contains("RSP_ERR:SERIAL")) {
                                onGetSerialNumber(null);
                            } else if (line.contains("RSP_VAR:HAIR202_MAGCAL")) {
                                String[] infoStr = line.split(",");
                                if (infoStr.length >= 3) {
                                    onGetThickness("202", infoStr[2]);
                                }
                            } else if (line.contains("RSP_VAR:HAIR203_MAGCAL")) {
                                String[] infoStr = line.split(",");
                                if (infoStr.length >= 3) {
                                    onGetThickness("203", infoStr[2]);
                                }
                            } else if (line.contains("RSP_VAR:60X_MAGCAL")) {
                                String[] infoStr = line.split(",");
                                if (infoStr.length >= 3) {
                                    onGetThickness("60X", infoStr[2]);
                                }
                            } else {
                                // Unmatched lines are status reports. The first field is the query
                                // number, and each later field holds a value after a colon. The
                                // field count and the app mode select the layout.
                                String[] splits = line.split(",");

                                // With MODE_KEY_APPLY, 6 fields are accepted in SOLUTIONIST mode
                                // and 11 in WIZARD mode; without it, only the 5-field layout is.
                                // Any other count is ignored and no ACK is sent.
                                if (BuildOptions.MODE_KEY_APPLY) {
                                    if (splits.length == 6 && SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                                        mSendQueryMaps.remove(splits[0]);

                                        int cb = 0;
                                        int au = 0;
                                        int mu = 0;
                                        int md = 0;
                                        int ms = 0;

                                        // Adopting the device's number and acknowledging it under
                                        // the class lock stops nextQueryNumber from handing out a
                                        // number in between. Later queries continue from the
                                        // device's number plus one.
                                        synchronized (LiteCamera.class) {
                                            mQueryNumber = Integer.parseInt(splits[0]);

                                            sendAck();
                                        }

                                        // Values are taken by position, from the text after the
                                        // first colon in each field; the label before the colon is
                                        // not checked. A missing colon or a non-numeric value
                                        // throws and ends the reader thread.
                                        cb = Integer.parseInt(splits[1].split(":")[1]);
                                        au = Integer.parseInt(splits[2].split(":")[1]);
                                        mu = Integer.parseInt(splits[3].split(":")[1]);
                                        md = Integer.parseInt(splits[4].split(":")[1]);
                                        ms = Integer.parseInt(splits[5].split(":")[1]);

                                        // Each field fires onKey only when its value differs from
                                        // the stored static: 1 reports key down and 0 key up,
                                        // while any other value is stored with no event. A field
                                        // going 0, 1, 1, 0 yields DOWN, then UP.
                                        if (cb != mCB) {
                                            mCB = cb;
                                            switch (mCB) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_CAMERA, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_CAMERA, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        if (au != mAU) {
                                            mAU = au;
                                            switch (mAU) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_MODE, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_MODE, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        if (mu != mMU) {
                                            mMU = mu;
                                            switch (mMU) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_UP, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_UP, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        if (md != mMD) {
                                            mMD = md;
                                            switch (mMD) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_DOWN, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_DOWN, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        Log.v("ms:" + ms);
                                        Log.v("mMS:" + mMS);

                                        // mMS is reset to 0 after each change it handles, so every
                                        // nonzero MS value is reported and 0 is not. An MS of 3 on
                                        // two lines in a row fires twice.
                                        if (ms != mMS) {
                                            mMS = ms;

                                            // Once the idle query has been sent by the doMoisture
                                            // handshake, the first MS report goes to onIdle and is
                                            // followed by the MS:1 query. The report after that
                                            // goes to onMoisture and ends the handshake by
                                            // clearing mMoistureStopQueryNumber.
                                            if (mIsIdleMoisture) {
                                                mIsIdleMoisture = false;

                                                onIdle(mMS);

                                                // This sleep and the joined MS:1 query run on the
                                                // reader thread, so no other incoming line is
                                                // processed meanwhile.
                                                Thread.sleep(100);

                                                doQuery(nextQueryNumber(), ",MD:00,PV:0,RS:0,MS:1");
                                            } else {
                                                onMoisture(mMS);
                                                mMoistureStopQueryNumber = null;
                                            }

                                            mMS = 0;
                                        }

                                    } else if (splits.length == 11 && SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD) {
                                        // The 11-field WIZARD layout keeps the first four values
                                        // in place, then af, fu, fd, sf and co, with ms last at
                                        // index 10.
                                        mSendQueryMaps.remove(splits[0]);

                                        int cb = 0;
                                        int au = 0;
                                        int mu = 0;
                                        int md = 0;
                                        int af = -1;
                                        int fu = 0;
                                        int fd = 0;
                                        int sf = 0;
                                        int co = -1;
                                        int ms = 0;

                                        synchronized (LiteCamera.class) {
                                            mQueryNumber = Integer.parseInt(splits[0]);

                                            sendAck();
                                        }

                                        cb = Integer.parseInt(splits[1].split(":")[1]);
                                        au = Integer.parseInt(splits[2].split(":")[1]);
                                        mu = Integer.parseInt(splits[3].split(":")[1]);
                                        md = Integer.parseInt(splits[4].split(":")[1]);
                                        af = Integer.parseInt(splits[5].split(":")[1]);
                                        fu = Integer.parseInt(splits[6].split(":")[1]);
                                        fd = Integer.parseInt(splits[7].split(":")[1]);
                                        sf = Integer.parseInt(splits[8].split(":")[1]);
                                        co = Integer.parseInt(splits[9].split(":")[1]);
                                        ms = Integer.parseInt(splits[10].split(":")[1]);

                                        if (cb != mCB) {
                                            mCB = cb;
                                            switch (mCB) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_CAMERA, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_CAMERA, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        if (au != mAU) {
                                            mAU = au;
                                            switch (mAU) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_MODE, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_MODE, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        if (mu != mMU) {
                                            mMU = mu;
                                            switch (mMU) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_UP, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_UP, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        if (md != mMD) {
                                            mMD = md;
                                            switch (mMD) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_DOWN, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_DOWN, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        if (fu != mFU) {
                                            mFU = fu;
                                            switch (mFU) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_FU, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_FU, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        if (fd != mFD) {
                                            mFD = fd;
                                            switch (mFD) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_FD, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_FD, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        if (sf != mSF) {
                                            mSF = sf;
                                            switch (mSF) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_SF, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_SF, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        // AF and CO use separate on and off key IDs, each sent as
                                        // key up, rather than a down/up pair on a single key.
                                        if (af != mAF) {
                                            mAF = af;
                                            switch (mAF) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_AF_OFF, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_AF_ON, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        if (co != mCO) {
                                            mCO = co;
                                            switch (mCO) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_CO_OFF, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_CO_ON, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        Log.v("ms:" + ms);
                                        Log.v("mMS:" + mMS);

                                        if (ms != mMS) {
                                            mMS = ms;

                                            if (mIsIdleMoisture) {
                                                mIsIdleMoisture = false;

                                                onIdle(mMS);

                                                Thread.sleep(100);

                                                doQuery(nextQueryNumber(), ",MD:00,PV:0,RS:0,MS:1");
                                            } else {
                                                onMoisture(mMS);
                                                mMoistureStopQueryNumber = null;
                                            }

                                            mMS = 0;
                                        }
                                    }
                                } else {
                                    // The 5-field layout carries no au value, so this branch never
                                    // fires KEY_ID_MENU_MODE.
                                    if (splits.length == 5) {
                                        mSendQueryMaps.remove(splits[0]);

                                        int cb = 0;
                                        int mu = 0;
                                        int md = 0;
                                        int ms = 0;

                                        synchronized (LiteCamera.class) {
                                            mQueryNumber = Integer.parseInt(splits[0]);
                                            sendAck();
                                        }

                                        cb = Integer.parseInt(splits[1].split(":")[1]);
                                        mu = Integer.parseInt(splits[2].split(":")[1]);
                                        md = Integer.parseInt(splits[3].split(":")[1]);
                                        ms = Integer.parseInt(splits[4].split(":")[1]);

                                        if (cb != mCB) {
                                            mCB = cb;
                                            switch (mCB) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_CAMERA, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_CAMERA, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        if (mu != mMU) {
                                            mMU = mu;
                                            switch (mMU) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_UP, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_UP, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        if (md != mMD) {
                                            mMD = md;
                                            switch (mMD) {
                                                case 0:
                                                    onKey(KEY_ID.KEY_ID_MENU_DOWN, KEY_STATE.KEY_STATE_UP);
                                                    break;
                                                case 1:
                                                    onKey(KEY_ID.KEY_ID_MENU_DOWN, KEY_STATE.KEY_STATE_DOWN);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }

                                        if (ms != mMS) {
                                            mMS = ms;

                                            if (mIsIdleMoisture) {
                                                mIsIdleMoisture = false;

                                                onIdle(mMS);

                                                // Unlike the MODE_KEY_APPLY branches, here the MS:1
                                                // query follows onIdle with no 100 ms pause.
                                                doQuery(nextQueryNumber(), ",MD:00,PV:0,RS:0,MS:1");
                                            } else {
                                                onMoisture(mMS);
                                                mMoistureStopQueryNumber = null;
                                            }

                                            mMS = 0;
                                        }
                                    }
                                }
                            }
                        } else {
                            // ACK lines matter only while a moisture stop query is pending. All
                            // others are skipped.
                            if (mMoistureStopQueryNumber == null) {
                                continue;
                            }

                            // The match is a substring test for the 8-digit number anywhere in the
                            // ACK line.
                            if (mMoistureStopQueryNumber != null && line.contains(mMoistureStopQueryNumber)) {
                                mIsIdleMoisture = true;
                                // stop acknowledged, request moisture idle
                                mMoistureIdleQueryNumber = nextQueryNumber();
                                // A failed write ends the handshake as in doMoisture:
                                // onMoisture(-2) is called and the stop number is cleared.
                                if (!doQuery(mMoistureIdleQueryNumber, ",MD:00,PV:0,RS:0,MS:2")) {
                                    onMoisture(-2);

                                    mMoistureStopQueryNumber = null;
                                }
                            } else if (mMoistureIdleQueryNumber != null && line.contains(mMoistureIdleQueryNumber)) {
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Any exception ends the reader, including the failure caused when clearSocket
                    // closes the stream. The state becomes CONNECTION_STATE_DISCONNECTED unless it
                    // already records a disconnect or a conflict reported by the device; those
                    // states are kept.
                    if (getConnectionState() != CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE
                            && getConnectionState() != CONNECTION_STATE.CONNECTION_TRY_CONNECT_ALREADY_CONNECTED
                            && getConnectionState() != CONNECTION_STATE.CONNECTION_STATE_CONNECTION_REQ_FROM_OTHER_DEVICE
                            && getConnectionState() != CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED) {
                        setConnectionState(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED);
                    }
                }
            }
        });

        readThread.start();
    }

    /**
     * Start Ping
     */
    public void makeCameraPing() {
        // Starts an endless ping of DEVICE_HOST and a thread that turns its output into connection
        // state. Missed replies eventually mark the device disconnected and close the socket, and
        // replies start a socket connection while none is established. Nothing happens if a ping
        // stream or ping thread is already set.
        Log.v("make ping");

        if (mPingStream == null && mCameraPingThread == null) {
            String ping = "ping";

            try {
                // Runtime.exec splits this string on spaces. The -t option keeps the Windows ping
                // command running until the process is destroyed.
                mPingProcess = Runtime.getRuntime().exec(ping + " " + DEVICE_HOST + " -t");

                mPingStream = mPingProcess.getInputStream();

                mCameraPingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        InputStreamReader reader = new InputStreamReader(mPingStream);
                        BufferedReader br = new BufferedReader(reader);

                        try {
                            String str;

                            // Count of consecutive lines without a reply. Each reply line resets
                            // it.
                            int mDIsconnectCount = 0;
                            while ((str = br.readLine()) != null && !mCameraPingThread.isInterrupted()) {
                                // Blank lines and lines starting with Ping carry no reply result
                                // and are skipped.
                                if (str.isEmpty() || str.startsWith("Ping")) {
                                    continue;
                                }

                                // A line counts as a reply if it contains ms or TTL; any other
                                // line is a miss. From a state other than disconnected, misses one
                                // to five only raise the counter, and the sixth in a row sets
                                // CONNECTION_STATE_DISCONNECTED and closes the socket. While
                                // already disconnected, misses are not counted.
                                if (!str.contains("ms") && !str.contains("TTL")) {
                                    Log.v("connect try:" + getConnectionState());

                                    switch (getConnectionState()) {
                                        case CONNECTION_STATE_DISCONNECTED:
                                            break;
                                        default:
                                            if (mDIsconnectCount < 5) {
                                                mDIsconnectCount++;
                                            } else {
                                                // The reader thread's catch then leaves the state
                                                // alone, because it is already DISCONNECTED.
                                                setConnectionState(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED);
                                                clearSocket();
                                            }
                                            break;
                                    }
                                } else {
                                    mDIsconnectCount = 0;

                                    // On a reply, WIFI and the states reported by the device leave
                                    // the socket as it is. WIFI_CONNECTING calls makeSocket again
                                    // on every reply until the reader sets another state, and each
                                    // call closes the previous socket first. Any other state, such
                                    // as DISCONNECTED, first moves to WIFI_CONNECTING and then
                                    // connects.
                                    switch (getConnectionState()) {
                                        case CONNECTION_STATE_WIFI:

                                        case CONNECTION_TRY_CONNECT_ALREADY_CONNECTED:
                                        case CONNECTION_STATE_CONNECTION_REQ_FROM_OTHER_DEVICE:
                                        case CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE:
                                        case CONNECTION_STATE_CONNECT_FAILED:

                                        case CONNECTION_STATE_CLEAN_BLOCK_MODE:
                                            break;
                                        case CONNECTION_STATE_WIFI_CONNECTING:
                                            makeSocket();
                                            break;
                                        default:
                                            setConnectionState(CONNECTION_STATE.CONNECTION_STATE_WIFI_CONNECTING);
                                            makeSocket();
                                            break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Reading stops on any exception, such as the stream failing when
                            // clearPing destroys the process. Both readers are then closed in
                            // finally.
                            e.printStackTrace();
                        } finally {
                            try {
                                if (reader != null) {
                                    reader.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            try {
                                if (br != null) {
                                    br.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                mCameraPingThread.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.v("mPingStream != null or mCameraPingThread != null");
        }
    }
}
/**
 * @}
 */
