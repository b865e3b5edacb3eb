/*
 * Makes blocking HTTP requests to vendor hosts. isInternetConnected reports whether one fetch
 * succeeds, and the lookup helpers insert an API key or serial number into a URL path and return
 * the response body through GET, or null on any failure.
 */
package util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import ui.Define;

public class NetworkUtil {
	
	/**
	 * The same 20000 ms is used for connecting and for reading, so an unresponsive host can block
	 * a caller for 20 s to connect plus 20 s per stalled read.
	 */
	private static final int TIMEOUT = 20000;
	
	public static boolean isInternetConnected() {
		HttpURLConnection urlConnect = null;
		try {
			URL url = new URL("http://serial.vendor.example/");
			urlConnect = (HttpURLConnection) url.openConnection();
			urlConnect.setConnectTimeout(TIMEOUT);
			urlConnect.setReadTimeout(TIMEOUT);
			// Forces the request and reads the response. Any exception, including a timeout or an
			// error status whose body cannot be read, makes the method return false.
			urlConnect.getContent();
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (urlConnect != null) {
				urlConnect.disconnect();
			}
		}

		return true;
	}

	public static String getVersion() {
		return GET(String.format("http://update.vendor.example/api/version/%s", Define.getInstance().getAPIKey()));
	}
	
	public static String authSerial(String serialNumber) {
		return GET(String.format("http://serial.vendor.example/api/serial/%s", serialNumber));
	}
	
	public static String getDownloadUrl(String serialNumber) {
		return GET(String.format("http://serial.vendor.example/api/downurl/%s", serialNumber));
	}
	
	/**
	 * The argument is put into the path by String.format without URL encoding.
	 */
	private static String GET(String url) {
		
		String result = null;
		HttpURLConnection con = null;
		BufferedReader in = null;
		
	    try {
		URL obj = new URL(url);
		con = (HttpURLConnection) obj.openConnection();
		con.setRequestMethod("GET");
		con.setReadTimeout(TIMEOUT);
		con.setConnectTimeout(TIMEOUT);
		
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setRequestProperty("Accept", "*/*");
	
		int responseCode = con.getResponseCode();
		// Only the host is logged; the path carries the API key or serial number
		Log.e("TAG", "\nSending 'GET' request to URL : " + obj.getProtocol() + "://" + obj.getHost());
		Log.e("TAG", "Response Code : " + responseCode);
	
		in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String inputLine;
		StringBuffer response = new StringBuffer();
	
		// readLine strips line breaks, so the lines are joined with nothing between them; for
		// example a body of "a\nb" becomes "ab".
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		
		result = response.toString();
	    	Log.e("TAG", result);
	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (con != null) {
			con.disconnect();
		}
	    }
	    
	    return result;
	}
}
