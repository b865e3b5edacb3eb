package util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Single-instance lock: a file lock in the temp folder, held until releaseLock.
 */
public class AppLock {

    private static FileChannel mChannel;
    private static FileLock mLock;

    /**
     * Returns true when this process obtained the lock.
     */
    public static boolean setLock(String name) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), name + ".lock");
        mChannel = new RandomAccessFile(file, "rw").getChannel();
        mLock = mChannel.tryLock();
        return mLock != null;
    }

    public static void releaseLock() throws IOException {
        if (mLock != null) {
            mLock.release();
            mLock = null;
        }
        if (mChannel != null) {
            mChannel.close();
            mChannel = null;
        }
    }
}
