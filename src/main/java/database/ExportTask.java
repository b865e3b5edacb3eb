/*
 * Writes database export files as a JavaFX background task. call() gets a list of diagnosis lists
 * from DBUtils; for each output file it copies the ARSkin_S.db file from the working directory to
 * a temporary path with a millisecond suffix, has exportDatabase fill it, then deletes any
 * existing target and renames the temporary onto it. Zero or one list gives one file, while more
 * lists give numbered files that are all renamed only after the last one is written. An interrupt
 * deletes the temporaries and cancels the task; an exception deletes them and fails the task.
 */
package database;

import java.io.File;
import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;

import ui.SharedData;

import util.Log;
import util.Utils;

public class ExportTask extends Task<String> {
    private static final String TAG = ExportTask.class.getSimpleName();

    File saveFile;
    /**
     * Observable flag kept apart from the Task state; call() never sets it, so it changes only
     * through setFinish.
     */
    private final BooleanProperty finish = new SimpleBooleanProperty();

    public ExportTask(File saveFile) {
        this.saveFile = saveFile;
    }

    @Override
    protected String call() {
        ArrayList<File> tmpFiles = new ArrayList<>();
        try {
            DBUtils dbUtils = new DBUtils();
            ArrayList<ArrayList> countList = dbUtils.getDiagCountByUser();
            // diagCount is the total number of entries across all inner lists, e.g. inner lists of
            // sizes 3 and 2 give 5.
            int diagCount = 0;
            for (ArrayList list : countList) {
                diagCount += list.size();
            }

            int groupSize = dbUtils.getGroupCount();
            // This is the only non-null result. With groups but no diagnoses the export still
            // runs, and an empty countList falls into the single-file branch, where exportDatabase
            // gets null instead of a list.
            if (groupSize == 0 && diagCount == 0) return "exportNone";

            if (countList.size() <= 1) {
                updateValue(SharedData.getInstance().getResourceBundle().getString("ExportDatabase") + "(1/1)");
                updateMessage("");
                updateTitle(SharedData.getInstance().getResourceBundle().getString("FileCopyMessage"));
                updateProgress(-1, 1);

                // Export into a temporary copy, then rename it over the target once done
                String tailTag = String.valueOf(System.currentTimeMillis());
                // The temporary is recorded before the copy starts, so the catch block can delete
                // it even if the copy itself fails.
                tmpFiles.add(new File(saveFile.getAbsolutePath() + tailTag));

                Utils.fileCopy(String.format("%s\\database\\ARSkin_S.db", System.getProperty("user.dir")), saveFile.getAbsolutePath() + tailTag);
                dbUtils.exportDatabase(saveFile.getAbsolutePath() + tailTag, null, this);

                Log.e(TAG, "thread is interrupted:" + Thread.currentThread().isInterrupted());
                // On interrupt only the partial temporary is removed, so any existing target file
                // stays untouched.
                if (Thread.currentThread().isInterrupted()) {
                    File f = new File(saveFile.getAbsolutePath() + tailTag);
                    f.delete();
                    cancel(true);
                    return null;
                } else {
                    // The old target is deleted first so the rename has a free destination; the
                    // delete result is only logged.
                    if (saveFile.exists()) {
                        boolean ret = saveFile.delete();
                        Log.e(TAG, "delete ret:" + ret);
                    }
                    Utils.fileRename(saveFile.getAbsolutePath() + tailTag, saveFile.getAbsolutePath());
                }
            } else if (countList.size() > 1) {
                // split takes a regex, so the dot is escaped; split[0] is the text before the
                // first dot, e.g. my.backup.db gives my.
                String[] split = saveFile.getName().split("\\.");

                ArrayList<ExportFileInfo> exportDBList = new ArrayList<>();

                for (int i = 0; i < countList.size(); i++) {
                    // Checked at the start of each pass, so an interrupt during one export stops
                    // the loop before the next file is begun.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    updateValue(SharedData.getInstance().getResourceBundle().getString("ExportDatabase") + String.format("(%d/%d)", i + 1, countList.size()));
                    String tailTag = String.valueOf(System.currentTimeMillis());
                    // e.g. a target C:\out\backup.db with three lists gives backup_1.db to
                    // backup_3.db in C:\out, each one first written under its own name plus a
                    // millisecond suffix.
                    String dbPath = saveFile.getParentFile().getAbsolutePath() + File.separator + split[0] + "_" + (i + 1) + ".db";

                    updateMessage("");
                    updateTitle(SharedData.getInstance().getResourceBundle().getString("FileCopyMessage"));
                    updateProgress(-1, 1);

                    exportDBList.add(new ExportFileInfo(dbPath + tailTag, dbPath));
                    tmpFiles.add(new File(dbPath + tailTag));

                    Utils.fileCopy(String.format("%s\\database\\ARSkin_S.db", System.getProperty("user.dir")), dbPath + tailTag);
                    dbUtils.exportDatabase(dbPath + tailTag, countList.get(i), this);
                }

                Log.e(TAG, "thread is interrupted:" + Thread.currentThread().isInterrupted());
                // Renames start only after the loop, so an interrupt detected here leaves every
                // existing target untouched.
                if (!Thread.currentThread().isInterrupted()) {
                    for (ExportFileInfo info : exportDBList) {
                        File f = new File(info.getDstFilePath());
                        if (f.exists()) {
                            boolean ret = f.delete();
                            Log.e(TAG, "delete ret:" + ret);
                        }
                        Utils.fileRename(info.getTmpFilePath(), info.getDstFilePath());
                    }
                } else {
                    for (ExportFileInfo info : exportDBList) {
                        new File(info.getTmpFilePath()).delete();
                    }
                    cancel(true);
                    return null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            for (File f : tmpFiles) {
                f.delete();
            }
            // Rethrowing ends the Task in the FAILED state with this exception, after the
            // temporaries are gone.
            throw new RuntimeException(ex);
        }

        return null;
    }

    /**
     * Name and effect differ: setTitle sets the task value, setMessage1 sets the title and
     * setMessage2 sets the message, matching how call() uses the value for the (i/n) line and the
     * title for the copy notice.
     */
    public void setTitle(String message) {
        updateValue(message);
    }

    public void setMessage1(String message) {
        updateTitle(message);
    }

    public void setMessage2(String message) {
        updateMessage(message);
    }

    public void setProgress(long current, long total) {
        updateProgress(current, total);
    }

    public boolean isFinish() {
        return finish.get();
    }

    public void setFinish(boolean value) {
        finish.set(value);
    }

    public BooleanProperty finishProperty() {
        return finish;
    }

    /**
     * Pairs each temporary path with the final path it is renamed to, or deleted in place of.
     */
    private class ExportFileInfo {
        private String tmpFilePath;
        private String dstFilePath;

        public ExportFileInfo(String tmpFilePath, String dstFilePath) {
            this.tmpFilePath = tmpFilePath;
            this.dstFilePath = dstFilePath;
        }

        public String getTmpFilePath() {
            return tmpFilePath;
        }

        public String getDstFilePath() {
            return dstFilePath;
        }
    }
}
