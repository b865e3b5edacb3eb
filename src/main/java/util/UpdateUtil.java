/*
 * Runs an installer update flow. Three JavaFX tasks run off the UI thread: one checks
 * connectivity, one fetches a version string, and one streams the installer to the path given by
 * the Define singleton while reporting progress. Static helpers parse a numeric version from a
 * JSON reply and launch the file at that same path, so launching expects the download to have
 * written it.
 */
package util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

import org.json.JSONException;
import org.json.JSONObject;

import ui.Define;
import ui.controller.AboutSettingLayoutController;

public class UpdateUtil {

    /**
     * Yields the result of NetworkUtil.isInternetConnected as the task value.
     */
    public static class InternetConnectCheckTask extends Task<Boolean> {

        @Override
        protected Boolean call() throws Exception {
            return NetworkUtil.isInternetConnected();
        }
    }

    public static class VersionCheckTask extends Task<String> {

        @Override
        protected String call() throws Exception {
            return NetworkUtil.getVersion();
        }
    }

    public static class DownloadTask extends Task<Boolean> {

        /**
         * Milliseconds, applied to both the connect and the read timeout.
         */
        int TIMEOUT = 20000;

        @Override
        protected Boolean call() throws Exception {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection con = null;
            try {

                // The API key from Define becomes the last path segment of the download URL.
                URL url = new URL(String.format("http://update.vendor.example/api/download/%s",
                        Define.getInstance().getAPIKey()));
                con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(TIMEOUT);
                con.setConnectTimeout(TIMEOUT);
                con.setDoInput(true);
                con.setDoOutput(true);
                con.connect();

                //파일의 총 길이.
                int lenghtOfFile = con.getContentLength();

                input = new BufferedInputStream(con.getInputStream());
                output = new FileOutputStream(Define.getInstance().getInstallFilePath());

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // Each pass reads up to 1024 bytes, and count is how many actually arrived, so
                // only data[0..count) is written. After three full reads, total is 3072.
                while ((count = input.read(data)) != -1) {
                    // Checked once per chunk. After this early return the interrupt flag is still
                    // set, so the finally block deletes the partial file.
                    if (Thread.currentThread().isInterrupted()) {
                        input.close();
                        return true;
                    }
                    //진행이 업데이트 되는 곳
                    total += count;
                    updateProgress(total, lenghtOfFile);
                    // The message shows bytes so far against the reported length, for example
                    // "2048 / 10240".
                    updateMessage(String.format("%d / %d", total, lenghtOfFile));
                    output.write(data, 0, count);
                }

                if (output != null) {
                    output.flush();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }

                    if (input != null) {
                        input.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (con != null) {
                    con.disconnect();
                }

                // A still-set interrupt flag marks a cancelled download, and the incomplete
                // installer is removed.
                if (Thread.currentThread().isInterrupted()) {
                    File f = new File(Define.getInstance().getInstallFilePath());
                    if (f.exists()) {
                        f.delete();
                    }
                }

            }

            return true;
        }

    }

    /**
     * 버전 파싱 ( JSON 파싱에 실패하거나 버전 값이 없으면 -1 반환 )
     */
    public static int parseVersion(String result) {
        int version = -1;
        try {
            JSONObject obj = new JSONObject(result);
            // Expects a shape like {"Result":{"version":"12"}}, which gives 12.
            JSONObject resultObj = obj.getJSONObject("Result");
            if (resultObj != null) {
                String versionValue = resultObj.getString("version");
                if (!TextUtils.isEmpty(versionValue)) {
                    version = Integer.valueOf(versionValue);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * 설치파일 실행
     */
    public static void excuteInstallFile() {
        try {
            // Waits one second, then runs the installer path as a separate process. Any exception
            // is logged at SEVERE.
            Thread.sleep(1000);
            Runtime.getRuntime().exec(Define.getInstance().getInstallFilePath());
        } catch (Exception ex) {
            Logger.getLogger(AboutSettingLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
