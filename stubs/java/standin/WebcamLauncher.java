// Stand-in for a USB webcam: webcam-capture picks its driver only from code (Webcam.setDriver), so this
// launcher sets the library's IP-camera driver with one camera, the fake device's snapshots (pulled:
// its endless stream can't be closed), then runs ui.AramLite. Start it instead of ui.AramLite; -Dwebcam.url=URL (default the fake device's snapshot).
package standin;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.ds.ipcam.IpCamDeviceRegistry;
import com.github.sarxos.webcam.ds.ipcam.IpCamDriver;
import com.github.sarxos.webcam.ds.ipcam.IpCamMode;

public class WebcamLauncher {

	public static void main(String[] args) throws Exception {
		Webcam.setDriver(new IpCamDriver());
		IpCamDeviceRegistry.register("Stand-in webcam", System.getProperty("webcam.url", "http://127.0.0.2:8080/?action=snapshot"), IpCamMode.PULL);
		ui.AramLite.main(args);
	}
}
