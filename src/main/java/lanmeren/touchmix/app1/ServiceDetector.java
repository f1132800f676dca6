/*
 * Lets the app start, stop and restart discovery of one service type, between setup and shutdown.
 */
package lanmeren.touchmix.app1;

/**
 * Finds mixers on the network by DNS-SD. What is found is reported to TouchMix.serviceFound and
 * TouchMix.serviceLost.
 */
public interface ServiceDetector
{
	void setup();

	void beginLocating(String serviceType);

	void stopLocating();

	void restartLocating();

	void shutdown();
}
