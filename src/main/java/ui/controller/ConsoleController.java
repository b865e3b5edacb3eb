/*
 * Redirects System.out and System.err into the text area. initialize installs an auto-flushing
 * PrintStream over the inner Console stream. Its array write decodes the bytes and appends the
 * text on the JavaFX application thread.
 */
package ui.controller;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;

public class ConsoleController implements Initializable {

    @FXML
    private TextArea textArea;
    private boolean isRun = true;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Console console = new Console();
        //使用我们设置的print，将数据流重定向到textarea
        PrintStream ps = new PrintStream(console, true);
        // Both streams are replaced for the whole process, so output from any thread after this
        // point goes to this text area.
        System.setOut(ps);
        System.setErr(ps);

    }

    // Output stream that appends written text to the text area on the FX thread
    class Console extends OutputStream {

        @Override
        public void write(int b) throws IOException {

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        /**
         * PrintStream calls this for printed text. The append is queued with runLater because
         * writers may run off the FX thread, and controls must be touched only on it.
         */
        @Override
        public void write(final byte b[], final int off, final int len) throws IOException {
            // decode now, the caller may reuse the buffer before the runnable runs
            final String str = new String(b, off, len, Charset.defaultCharset());
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    textArea.appendText(str);//显示出内容
                }
            });
        }
    }

    private Runnable logThread = new Runnable() {
        @Override
        public void run() {
            while (isRun) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }
    };

}
