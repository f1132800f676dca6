/*
 * Runs real DNS-SD discovery over loopback: a second JmDNS instance plays the mixers, and the test
 * waits for the native calls that TouchMix logs for found and lost services. It also checks that a
 * stopped detector reports nothing, and that a restart reports the services now present, including
 * one registered while discovery was stopped.
 */
package lanmeren.touchmix.app1;

import static lanmeren.touchmix.app1.TouchMixStart.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServiceDetectorJmDNSTest
{
	private static final String TYPE = "_mixer._tcp.local.";

	/** Waits up to 15 s for the call to reach the native stand-in at or after index from. */
	private static void awaitCall(String call, int from) throws InterruptedException
	{
		// 300 tries of 50 ms make the 15 s limit; starting the search at from ignores calls logged
		// before that point.
		for (int i = 0; i < 300; i++)
		{
			if (nativeCalls().subList(from, nativeCalls().size()).contains(call))
				return;
			Thread.sleep(50);
		}
		assertTrue(call + " not in " + nativeCalls(), false);
	}

	@Test
	public void mixersOnTheNetworkAreFoundLostAndFoundAgain() throws Exception
	{
		ActivityController<TouchMix> app = TouchMixStart.launch();
		TouchMix touchMix = app.get();
		// The mixers' part, on loopback like the app's Wi-Fi address.
		JmDNS mixers = JmDNS.create(InetAddress.getByName("127.0.0.1"), "mixers");
		try
		{
			ServiceInfo one = ServiceInfo.create(TYPE, "Mixer One", 5001, "");
			mixers.registerService(one);
			mixers.registerService(ServiceInfo.create(TYPE, "Mixer Two", 5002, ""));

			touchMix.beginLocating(TYPE);
			awaitCall("serviceFound(Mixer One, " + TYPE + ", 127.0.0.1, 5001)", 0);
			awaitCall("serviceFound(Mixer Two, " + TYPE + ", 127.0.0.1, 5002)", 0);
			mixers.unregisterService(one);
			awaitCall("serviceLost(Mixer One)", 0);

			touchMix.stopLocating();
			int stopped = nativeCalls().size();
			mixers.registerService(ServiceInfo.create(TYPE, "Mixer Three", 5003, ""));
			// Two seconds with no new native calls show that the removed listener receives no
			// events.
			Thread.sleep(2000);
			assertEquals(stopped, nativeCalls().size());

			touchMix.restartLocating();
			// Searching only from stopped proves that Mixer Two is reported again after the
			// restart, not merely found earlier.
			awaitCall("serviceFound(Mixer Two, " + TYPE + ", 127.0.0.1, 5002)", stopped);
			awaitCall("serviceFound(Mixer Three, " + TYPE + ", 127.0.0.1, 5003)", stopped);
		}
		finally
		{
			mixers.close();
			app.pause().stop().destroy();
		}
	}
}
