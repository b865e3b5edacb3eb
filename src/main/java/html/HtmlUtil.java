/*
 * Turns an input stream's full contents into a standard Base64 string.
 */
package html;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

public class HtmlUtil {

    private static final String TAG = HtmlUtil.class.getSimpleName();

    /**
     * Reads the stream to its end but does not close it. An empty stream gives an empty string.
     */
    public static String getImageToBase64(InputStream is) throws IOException {
        return Base64.getEncoder().encodeToString(IOUtils.toByteArray(is));
    }
}
