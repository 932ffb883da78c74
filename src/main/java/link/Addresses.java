package link;

import com.google.common.net.InetAddresses;

/** Checks the addresses the user types for a link session. */
public final class Addresses {
	/**
	 * Holds only static checks and is never instantiated.
	 */
	private Addresses() {
	}

	/** True for an IPv4 or IPv6 literal; host names are refused, so nothing is looked up. */
	public static boolean isAddressLiteral(String text) {
		return InetAddresses.isInetAddress(text);
	}
}
