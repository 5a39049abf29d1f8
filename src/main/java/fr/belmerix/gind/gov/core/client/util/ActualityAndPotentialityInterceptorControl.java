package fr.belmerix.gind.gov.core.client.util;

/**
 * The switch that turns the actuality and potentiality rules off, while a
 * project is being loaded.
 */
public class ActualityAndPotentialityInterceptorControl {

	private static volatile boolean disabled = false;

	public static boolean isDisabled() {
		return disabled;
	}
}
