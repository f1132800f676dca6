/*
 * Runs DNS-SD discovery for one service type at a time and passes each resolved service and each
 * removal to TouchMix. setup must run first: it takes the multicast lock and binds JmDNS to the
 * Wi-Fi address, and shutdown undoes both. beginLocating swaps the registered listener for one on
 * the new type, and restartLocating re-adds the listener for the last type given. An added service
 * is reported only after JmDNS resolves it, so TouchMix always receives an address and a port.
 */
package lanmeren.touchmix.app1;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * DNS-SD discovery with JmDNS on the device's Wi-Fi address. A Wi-Fi multicast lock is held from
 * setup to shutdown, because Android drops multicast packets otherwise.
 */
public class ServiceDetectorJmDNS implements ServiceDetector, ServiceListener
{
	private static final String TAG = "TouchMixJava";

	private final TouchMix touchMix;
	private WifiManager.MulticastLock multicastLock;
	private JmDNS jmdns;
	/** The type last given to beginLocating, or null before the first call. */
	private String locatedType;

	public ServiceDetectorJmDNS(TouchMix touchMixActivity)
	{
		touchMix = touchMixActivity;
	}

	@Override
	public void setup()
	{
		WifiManager wifi = (WifiManager)touchMix.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifi.createMulticastLock(TAG);
		// The lock is not reference counted, so the single release in shutdown frees it however
		// often acquire ran.
		multicastLock.setReferenceCounted(false);
		multicastLock.acquire();

		// WifiManager gives the IPv4 address with its first byte lowest.
		int ip = wifi.getConnectionInfo().getIpAddress();
		byte[] address = { (byte)ip, (byte)(ip >> 8), (byte)(ip >> 16), (byte)(ip >> 24) };
		try
		{
			jmdns = JmDNS.create(InetAddress.getByAddress(address));
		}
		catch (IOException e)
		{
			// On failure jmdns stays null, so the locating methods and serviceAdded then do
			// nothing and no service is ever reported.
			Log.e(TAG, "Service discovery could not start", e);
		}
	}

	@Override
	public void beginLocating(String serviceType)
	{
		// The listener for the previous type is removed first, so this object is registered for at
		// most one type.
		stopLocating();
		// The type is stored even when jmdns is null, so restartLocating still has it to pass on.
		locatedType = serviceType;
		if (jmdns != null)
			jmdns.addServiceListener(serviceType, this);
	}

	@Override
	public void stopLocating()
	{
		if (jmdns != null && locatedType != null)
			jmdns.removeServiceListener(locatedType, this);
	}

	@Override
	public void restartLocating()
	{
		if (locatedType != null)
			beginLocating(locatedType);
	}

	@Override
	public void shutdown()
	{
		stopLocating();
		if (jmdns != null)
		{
			try
			{
				jmdns.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, "Service discovery did not close", e);
			}
			// Nulling the field makes later locating calls and any late serviceAdded skip the
			// closed instance.
			jmdns = null;
		}
		// The release runs even when JmDNS failed to start, because setup acquires the lock before
		// it creates JmDNS.
		multicastLock.release();
	}

	@Override
	public void serviceAdded(ServiceEvent event)
	{
		// Resolving the service brings serviceResolved with its address and port.
		if (jmdns != null)
			jmdns.requestServiceInfo(event.getType(), event.getName());
	}

	@Override
	public void serviceResolved(ServiceEvent event)
	{
		ServiceInfo info = event.getInfo();
		String[] addresses = info.getHostAddresses();
		// A resolved service with no address is not reported; with several addresses only the
		// first is passed on, and the port is passed as text.
		if (addresses.length > 0)
			touchMix.serviceFound(event.getName(), event.getType(), addresses[0], Integer.toString(info.getPort()));
	}

	@Override
	public void serviceRemoved(ServiceEvent event)
	{
		touchMix.serviceLost(event.getName());
	}
}
