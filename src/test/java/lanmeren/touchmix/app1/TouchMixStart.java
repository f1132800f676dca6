/*
 * Holds the launch and log helpers that the Robolectric tests share, plus a test that runs one
 * full lifecycle and prints the log. launch must set the connection info before the activity is
 * built, because the detector's setup reads its address from that info. Every test checks what the
 * native side was told by reading Robolectric's log for the libTouchMix tag.
 */
package lanmeren.touchmix.app1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: Robolectric plays Android, the host. It builds TouchMix from the manifest as Android
 * does, with the Wi-Fi address at 127.0.0.1 so that discovery stays on this machine, runs it
 * through create, start, resume, pause and destroy, and prints what reached the native stand-in
 * (stubs/libTouchMix.c). Run it with: mvn -q test -Dtest=TouchMixStart
 */
@RunWith(RobolectricTestRunner.class)
public class TouchMixStart
{
	/** Sets the Wi-Fi address to loopback, then creates, starts and resumes TouchMix. */
	static ActivityController<TouchMix> launch() throws Exception
	{
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager)RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		return Robolectric.buildActivity(TouchMix.class).setup();
	}

	/** The calls that reached the native stand-in, oldest first, as "name(arguments)". */
	static List<String> nativeCalls()
	{
		List<String> calls = new ArrayList<String>();
		// The log is read afresh on each call, so a list returned earlier does not grow with later
		// calls.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libTouchMix"))
			calls.add(item.msg);
		return calls;
	}

	@Test
	public void run() throws Exception
	{
		launch().pause().stop().destroy();
		for (String call : nativeCalls())
			System.out.println("libTouchMix: " + call);
	}
}
