/*
 * Static helpers for the desktop program: modal JavaFX dialogs, settings access, file and folder
 * work, customer and diagnosis folders, customer sorting, display formatting, input limits and
 * sound. Dialog calls may come from any thread; each is wrapped as a job and queued with
 * Platform.runLater, so they run on the FX thread in call order. Three volatile fields hold the
 * current message, popup and progress stage, so a new dialog of a kind can close the old one
 * first. Every dialog goes through loadFxml and showStage, which read the resource bundle, app
 * mode, diagnosis type and main stage from SharedData. Folder creation funnels through makeDir,
 * which appends a counter until the name is free, and customer sorting chains enum-selected
 * comparisons through compareBy.
 */
package util;

import callback.OnCloseListener;
import callback.OnYesNoClickListener;

import com.sun.glass.ui.Size;

import database.CustomerInfo;
import database.SkinDiagnosisInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import ui.AramLite;
import ui.Define;
import ui.SharedData;
import ui.controller.KoreaConsentFormPopup1;
import ui.controller.MessageController;
import ui.controller.OkPopupController;
import ui.controller.ProgressCancelController;
import ui.controller.ProgressController;
import ui.controller.YesNoPopupController;

public class Utils {

    /**
     * Log tag used by the file, byte-reading and sound helpers when they report a caught error
     * instead of throwing it.
     */
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Timestamp pattern for guest and diagnosis folder names; two folders made in the same second
     * get told apart by makeDir's "(n)" suffix, not by this pattern.
     */
    private static final String DIR_DATE_FORMAT = "yyyyMMdd_HHmmss";
    // rank of image-management modes taken at the same time
    private static final String[] MODE_ORDER = {"Sebum_U", "Sebum_T", "Pore", "Melanin", "Trouble", "Wrinkle",
        "Hemoglobin", "Sensitivity", "HairLossFront", "HairLossTemporal", "HairDensity", "KeratinOfScalp",
        "ExposureOfScalp", "ScalpStatus", "HairThickness", "HairPoreStatus", "CuticleStatus"};

    // message dialog, ok / yes-no / consent dialog, progress (or progress-cancel) dialog
    private static volatile Stage mMessageStage;
    /**
     * The fields are volatile because they are written by jobs on the FX thread but read by
     * isDialogShowing and isProgressDialogShowing from any caller thread.
     */
    private static volatile Stage mPopupStage;
    private static volatile Stage mProgressStage;

    /**
     * Sort keys that getComparator chains in the order given; both DATE_* values go through the
     * default branch of compareBy and differ only in direction.
     */
    public enum CustomerInfoComparator {
        NAME_SORT_ASC, NAME_SORT_DESC, DATE_SORT_ASC, DATE_SORT_DESC
    }

    // ------------------------------------------------------------------ dialogs

    private static FXMLLoader loadFxml(String name) throws IOException {
        // The FXML path is resolved relative to AramLite's package, and the bundle lets "%key"
        // texts in the FXML be filled in the current language.
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/" + name),
                SharedData.getInstance().getResourceBundle());
        // Loading here lets callers take both the controller and the root from the returned loader
        // before the stage exists.
        loader.load();
        return loader;
    }

    /**
     * Shows root in a new modal stage centred on the main stage. Must run on the FX thread.
     */
    private static Stage showStage(Parent root, StageStyle style, Window owner) throws IOException {
        Stage stage = new Stage();
        stage.setTitle(Define.getInstance().getDisplayAppName());
        InputStream stream = null;
        // The window icon follows the app mode, and the stylesheet below follows the diagnosis
        // type that is current when the dialog opens.
        if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
            stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
        } else {
            stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
        }
        stage.getIcons().add(new Image(stream));
        stream.close();

        Scene scene = new Scene(root);
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            scene.getStylesheets().add(AramLite.class.getResource("fxml/css/skin1.css").toExternalForm());
        } else {
            scene.getStylesheets().add(AramLite.class.getResource("fxml/css/hair.css").toExternalForm());
        }
        stage.setScene(scene);
        // Only the consent popup passes an owner; the other dialogs have none and rely on
        // APPLICATION_MODAL alone to block the rest of the program.
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.setResizable(false);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(style);
        // The stage is shown before it is positioned because its width and height are only known
        // once it has been laid out on show.
        stage.show();

        Stage main = SharedData.getInstance().getStage();
        // Centres on the main stage, for example main at x 100 width 1000 and dialog width 400
        // gives x = 100 + 500 - 200 = 400.
        stage.setX(main.getX() + main.getWidth() / 2 - stage.getWidth() / 2);
        stage.setY(main.getY() + main.getHeight() / 2 - stage.getHeight() / 2);
        return stage;
    }

    /**
     * Null-tolerant so the first show of each kind, when its field is still null, needs no check.
     */
    private static void closeStage(Stage stage) {
        if (stage != null) {
            stage.close();
        }
    }

    private static boolean isShowing(Stage stage) {
        return stage != null && stage.isShowing();
    }

    /**
     * Dialog calls come from any thread; they are all queued on the FX thread, in call order.
     */
    private interface DialogJob {
        /**
         * Allows checked exceptions such as the IOException from loading FXML; runOnFx catches and
         * prints them so one failed dialog does not stop the FX thread.
         */
        void run() throws Exception;
    }

    /**
     * Because the job only runs later, a show call returns before the stage exists, so
     * isDialogShowing right after a show can still be false.
     */
    private static void runOnFx(final DialogJob job) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public static void showMessageDialog(final String message) {
        runOnFx(new DialogJob() {
            @Override
            public void run() throws Exception {
                // The previous message window is closed first, so at most one message stage is
                // tracked at a time.
                closeStage(mMessageStage);
                FXMLLoader loader = loadFxml("message_popup.fxml");
                ((MessageController) loader.getController()).setMessage(message);
                mMessageStage = showStage(loader.getRoot(), StageStyle.DECORATED, null);
            }
        });
    }

    /**
     * Closes whatever message stage is tracked when the job runs; the field keeps the closed
     * stage, so isShowing is what reports it gone.
     */
    public static void hideMessageDialog() {
        runOnFx(new DialogJob() {
            @Override
            public void run() {
                closeStage(mMessageStage);
            }
        });
    }

    /**
     * Covers message, yes-no, ok and consent dialogs, but not the progress dialogs, which have
     * their own check.
     */
    public static boolean isDialogShowing() {
        return isShowing(mMessageStage) || isShowing(mPopupStage);
    }

    public static void showDisconnectDialog() {
        showMessageDialog(SharedData.getInstance().getResourceBundle().getString("DisconnectDevice"));
    }

    public static void showYesNoDialog(final String message, final String button1Text, final String button2Text,
            final OnYesNoClickListener listener) {
        runOnFx(new DialogJob() {
            @Override
            public void run() throws Exception {
                // Yes-no, ok and consent dialogs share mPopupStage, so opening any of them closes
                // the one of those kinds that is open.
                closeStage(mPopupStage);
                FXMLLoader loader = loadFxml("yes_no_popup2.fxml");
                YesNoPopupController controller = loader.getController();
                controller.setMessage(message);
                controller.setButton1Text(button1Text);
                controller.setButton2Text(button2Text);
                controller.setOnYesNoClickListener(listener);
                mPopupStage = showStage(loader.getRoot(), StageStyle.DECORATED, null);
            }
        });
    }

    public static void showOkDialog(final String message, final OnCloseListener listener) {
        runOnFx(new DialogJob() {
            @Override
            public void run() throws Exception {
                closeStage(mPopupStage);
                FXMLLoader loader = loadFxml("ok_popup.fxml");
                OkPopupController controller = loader.getController();
                controller.setMessage(message);
                controller.setOnCloseListener(listener);
                mPopupStage = showStage(loader.getRoot(), StageStyle.DECORATED, null);
            }
        });
    }

    public static void showConsentPopup1(final Window owner, final OnYesNoClickListener listener) {
        runOnFx(new DialogJob() {
            @Override
            public void run() throws Exception {
                closeStage(mPopupStage);
                FXMLLoader loader = loadFxml("korea_consent_form_popup1.fxml");
                ((KoreaConsentFormPopup1) loader.getController()).initView(listener);
                mPopupStage = showStage(loader.getRoot(), StageStyle.DECORATED, owner);
            }
        });
    }

    public static void showProgressDialog() {
        runOnFx(new DialogJob() {
            @Override
            public void run() throws Exception {
                // Unlike the other dialogs, a plain progress dialog keeps an already showing
                // progress stage instead of replacing it, whether that is a plain or a cancel one.
                if (isShowing(mProgressStage)) {
                    return;
                }
                FXMLLoader loader = loadFxml("progress_popup2.fxml");
                ((ProgressController) loader.getController())
                        .setMessage(SharedData.getInstance().getResourceBundle().getString("Waiting"));
                mProgressStage = showStage(loader.getRoot(), StageStyle.UNDECORATED, null);
            }
        });
    }

    public static void showProgressCancelDialog(final Thread thread, final String message) {
        runOnFx(new DialogJob() {
            @Override
            public void run() throws Exception {
                // A cancel dialog always replaces the current progress stage; the thread is handed
                // to the controller so its cancel button can act on it.
                closeStage(mProgressStage);
                FXMLLoader loader = loadFxml("progress_cancel_popup.fxml");
                ProgressCancelController controller = loader.getController();
                controller.setThread(thread);
                controller.setMessage(message);
                mProgressStage = showStage(loader.getRoot(), StageStyle.UNDECORATED, null);
            }
        });
    }

    public static void hideProgressDialog() {
        runOnFx(new DialogJob() {
            @Override
            public void run() {
                closeStage(mProgressStage);
            }
        });
    }

    public static boolean isProgressDialogShowing() {
        return isShowing(mProgressStage);
    }

    // ------------------------------------------------------------------ settings

    public static String getSettingStringData(String key) {
        // Defaults to an empty string and turns any stored value into text through toString.
        return SettingUtil.getSettingData(key, "").toString();
    }

    public static boolean getSettingBooleanData(String key, boolean defaultValue) {
        // The stored value must be a Boolean; the default is used only as the fallback passed to
        // SettingUtil.
        return (Boolean) SettingUtil.getSettingData(key, defaultValue);
    }

    public static int getSettingIntData(String key, int defaultValue) {
        // Going through Number accepts any numeric type stored, and a fraction is truncated, for
        // example 3.7 becomes 3.
        return ((Number) SettingUtil.getSettingData(key, defaultValue)).intValue();
    }

    public static void setSettingData(String key, Object value) {
        SettingUtil.setSettingData(key, value);
    }

    // ------------------------------------------------------------------ files

    /**
     * Whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readFileAsString(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            Log.e(TAG, "readFileAsString: " + ex.getMessage());
            return null;
        }
    }

    public static void writeFileString(String path, String text, boolean append) {
        FileOutputStream fos = null;
        try {
            // The append flag chooses between adding to the end and replacing the file; write
            // errors are logged and the stream is still closed in finally.
            fos = new FileOutputStream(path, append);
            fos.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            Log.e(TAG, "writeFileString: " + ex.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static void deleteDir(String path, boolean deleteSelf) {
        deleteDir(new File(path), deleteSelf, null);
    }

    public static void deleteDir(File dir, boolean deleteSelf) {
        deleteDir(dir, deleteSelf, null);
    }

    /**
     * Deletes the folder's content except the entry named keepName, and the folder itself when
     * deleteSelf is true.
     */
    public static void deleteDir(String path, boolean deleteSelf, String keepName) {
        deleteDir(new File(path), deleteSelf, keepName);
    }

    /**
     * keepName is only checked at the top level: subfolders are removed whole because the
     * recursion passes null. For example deleteDir("a", false, "db") empties a except a/db and
     * keeps a itself.
     */
    private static void deleteDir(File dir, boolean deleteSelf, String keepName) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a readable folder, in which case only the
        // deleteSelf step can act.
        if (files != null) {
            for (File f : files) {
                if (f.getName().equals(keepName)) {
                    continue;
                }
                if (f.isDirectory()) {
                    deleteDir(f, true, null);
                } else {
                    f.delete();
                }
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }

    /**
     * Recreates the tree under dst, creating folders before their content and replacing existing
     * files of the same name.
     */
    public static void copyFolder(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            for (String name : src.list()) {
                copyFolder(new File(src, name), new File(dst, name));
            }
        } else {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void fileCopy(String src, String dst) {
        try {
            Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            Log.e(TAG, "fileCopy: " + ex.getMessage());
        }
    }

    public static void fileRename(String src, String dst) {
        try {
            Files.move(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            Log.e(TAG, "fileRename: " + ex.getMessage());
        }
    }

    /**
     * Entry names are taken as paths under dstDir; parent folders are created for each file entry
     * and existing files are replaced.
     */
    public static void unzip(File zip, File dstDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip.toPath()));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File f = new File(dstDir, entry.getName());
                if (entry.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    Files.copy(zis, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } finally {
            // Closed in finally so a failing entry still releases the zip file.
            zis.close();
        }
    }

    /**
     * Reads the stream to its end. Never null: a null stream or a read error gives what was read.
     */
    public static byte[] getBytesFromInputStream(InputStream in) {
        // The stream is read in 8192-byte blocks and is not closed here; closing it stays with the
        // caller.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (in == null) {
            return bos.toByteArray();
        }
        byte[] buffer = new byte[8192];
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                bos.write(buffer, 0, count);
            }
        } catch (IOException ex) {
            Log.e(TAG, "getBytesFromInputStream: " + ex.getMessage());
        }
        return bos.toByteArray();
    }

    // ------------------------------------------------------------------ customers and diagnoses

    private static String makeDir(String path) {
        // Tries path, then path(1), path(2) and so on; for example if "Ann_5" exists but
        // "Ann_5(1)" does not, the folder made is "Ann_5(1)".
        File dir = new File(path);
        for (int i = 1; dir.exists(); i++) {
            dir = new File(path + "(" + i + ")");
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Creates a new folder for the customer and returns its absolute path.
     */
    public static String makeUserDir(String name, long regTime) {
        // The document path is joined as is, so the customer folder ends up as
        // <documents>Customer/<name>_<regTime> with a counter added by makeDir if taken.
        return makeDir(Define.getInstance().getDocumentDirPath() + "Customer" + File.separator + name + "_" + regTime);
    }

    public static String makeGuestDir() {
        return makeDir(Define.getInstance().getDocumentDirPath() + "Guest" + File.separator
                + new SimpleDateFormat(DIR_DATE_FORMAT).format(new Date()));
    }

    public static String makeDiagSaveDir(File customerDir) {
        return makeDir(customerDir.getAbsolutePath() + File.separator
                + new SimpleDateFormat(DIR_DATE_FORMAT).format(new Date()));
    }

    /**
     * Uses the current time so repeated pictures of one customer get distinct names such as
     * "Ann_1700.jpg" for name "Ann" and time 1700.
     */
    public static String getUserPictureName(String name) {
        return getUserPictureName(name, System.currentTimeMillis());
    }

    public static String getUserPictureName(String name, long time) {
        return name + "_" + time + ".jpg";
    }

    /**
     * The current skin result of the current customer; image paths are relative to the customer
     * folder ("<diag folder>/<file name>").
     */
    public static SkinDiagnosisInfo buildSkinDiagInfo(String saveDir) {
        // Needs a current customer in SharedData; the record id is 0 and its time is the moment of
        // the call.
        SharedData sd = SharedData.getInstance();
        String prefix = new File(saveDir).getName() + File.separator;
        // The hydration value is cast to int, dropping any fraction; the seven original-image
        // paths come before the seven result-image paths, each built from the file name of a
        // Define path.
        return new SkinDiagnosisInfo(0, sd.getCurrentCustomerInfo().getId(), System.currentTimeMillis(),
                (int) sd.getHydrationResultValue(), sd.getElasticityResultValue(),
                sd.getSebumUResultValue(), sd.getSebumTResultValue(), sd.getPoreResultValue(),
                sd.getMelaninResultValue(), sd.getAcneResultValue(), sd.getWrinkleResultValue(),
                sd.getHemoglobinResultValue(),
                prefix + fileName(Define.SEBUM_ORG_U_FILE), prefix + fileName(Define.SEBUM_ORG_T_FILE),
                prefix + fileName(Define.PORE_ORG_FILE), prefix + fileName(Define.MELANIN_ORG_FILE),
                prefix + fileName(Define.ACNE_ORG_FILE), prefix + fileName(Define.WRINKLE_ORG_FILE),
                prefix + fileName(Define.HEMOGLOBIN_ORG_FILE),
                prefix + fileName(Define.SEBUM_U_DIAG_FILE), prefix + fileName(Define.SEBUM_T_DIAG_FILE),
                prefix + fileName(Define.PORE_DIAG_FILE), prefix + fileName(Define.MELANIN_DIAG_FILE),
                prefix + fileName(Define.ACNE_DIAG_FILE), prefix + fileName(Define.WRINKLE_DIAG_FILE),
                prefix + fileName(Define.HEMOGLOBIN_DIAG_FILE));
    }

    private static String fileName(String path) {
        return new File(path).getName();
    }

    /**
     * Comparisons are tried in the order passed and the first non-zero one decides; with no
     * arguments every pair compares as equal.
     */
    public static Comparator<CustomerInfo> getComparator(final CustomerInfoComparator... comparators) {
        return new Comparator<CustomerInfo>() {
            @Override
            public int compare(CustomerInfo o1, CustomerInfo o2) {
                for (CustomerInfoComparator c : comparators) {
                    int ret = compareBy(c, o1, o2);
                    if (ret != 0) {
                        return ret;
                    }
                }
                return 0;
            }
        };
    }

    private static int compareBy(CustomerInfoComparator c, CustomerInfo o1, CustomerInfo o2) {
        switch (c) {
            case NAME_SORT_ASC:
                // String.compareTo is case-sensitive, so an upper-case initial sorts before any
                // lower-case one.
                return o1.getName().compareTo(o2.getName());
            case NAME_SORT_DESC:
                return o2.getName().compareTo(o1.getName());
            default:
                // last diagnosis date of the current diag type; customers without one go last
                long t1 = getDiagTime(o1);
                long t2 = getDiagTime(o2);
                if (t1 == 0 || t2 == 0) {
                    // A time of 0 means no diagnosis; Boolean.compare gives 1 when only t1 is 0,
                    // so that customer goes after the other in both directions, and two zeros tie.
                    return Boolean.compare(t1 == 0, t2 == 0);
                }
                // For example t1 = 1000000 and t2 = 2000000 give -1 ascending and 1 descending.
                return c == CustomerInfoComparator.DATE_SORT_ASC ? Long.compare(t1, t2) : Long.compare(t2, t1);
        }
    }

    private static long getDiagTime(CustomerInfo info) {
        // Read at every comparison, so the order follows the diagnosis type that is current while
        // sorting.
        return SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE ? info.getSkinDiagTime() : info.getHairDiagTime();
    }

    /**
     * Case-insensitive rank in MODE_ORDER, for example "pore" gives 2; an unknown name gives 17,
     * the array length, so it sorts after every known mode.
     */
    public static int getModeNameIndex(String modeName) {
        for (int i = 0; i < MODE_ORDER.length; i++) {
            if (MODE_ORDER[i].equalsIgnoreCase(modeName)) {
                return i;
            }
        }
        return MODE_ORDER.length;
    }

    public static String getRecommendProductFilePath(String productDir, String serial, String type, String condition,
            String mode) {
        // Pieces are joined directly, so productDir must end with a separator; for example "p/",
        // "S1", "skin", "dry", "Pore" give "p/S1/skin_dry_Pore.jpg".
        return productDir + serial + File.separator + type + "_" + condition + "_" + mode + ".jpg";
    }

    // ------------------------------------------------------------------ formatting, UI and sound

    public static String getDisplayTime(long millis) {
        return getDisplayTime(millis, "yyyy-MM-dd");
    }

    public static String getDisplayTime(long millis, String pattern) {
        // A new formatter per call avoids sharing SimpleDateFormat across threads; the default
        // time zone applies.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /**
     * Analysis level as a 1-100 score (0 stands for "not measured").
     */
    public static int getDisplayValue(double level) {
        // Rounds then clamps to 1..100, for example 0.4 gives 1, 57.5 gives 58 and 123.6 gives
        // 100.
        return (int) Math.max(1, Math.min(100, Math.round(level)));
    }

    /**
     * Largest 4:3 size that fits in width x height.
     */
    public static Size getRecommendBounds(double width, double height) {
        int w = (int) width;
        int h = (int) height;
        // Compares w/h with 4/3 without division, for example 1920 x 1080 gives 5760 > 4320, so
        // the width is cut to 1440 and 1440 x 1080 is returned; 1000 x 1000 keeps the width and
        // gives 1000 x 750.
        if (w * 3 > h * 4) {
            w = h * 4 / 3;
        } else {
            h = w * 3 / 4;
        }
        return new Size(w, h);
    }

    public static void addTextLimiter(final TextInputControl control, final int maxLength) {
        // Setting the cut text fires the listener again, but then the length equals maxLength and
        // nothing changes; for example a paste of "abcdefg" with maxLength 5 ends as "abcde".
        control.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && newValue.length() > maxLength) {
                control.setText(newValue.substring(0, maxLength));
            }
        });
    }

    public static boolean isTextEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isValidEmailAddress(String email) {
        return email.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    }

    /**
     * Plays ui/sound/<fileName> without blocking; a missing file or audio device is only logged.
     */
    public static void playSound(final String fileName) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The file is looked up relative to AramLite's package, under sound/.
                    AudioInputStream ais = AudioSystem.getAudioInputStream(AramLite.class.getResource("sound/" + fileName));
                    final Clip clip = AudioSystem.getClip();
                    // Closing the clip on STOP releases the audio line once playback ends, since
                    // nothing else keeps a reference to it.
                    clip.addLineListener(event -> {
                        if (event.getType() == LineEvent.Type.STOP) {
                            clip.close();
                        }
                    });
                    clip.open(ais);
                    // The input stream can be closed right after open because a Clip loads all
                    // audio data when opened.
                    ais.close();
                    clip.start();
                } catch (Exception ex) {
                    Log.e(TAG, "playSound " + fileName + ": " + ex);
                }
            }
        });
        // A daemon thread so a playing sound never keeps the program from exiting.
        t.setDaemon(true);
        t.start();
    }
}
