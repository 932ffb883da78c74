/*
 * Checks that Addresses.isAddressLiteral accepts numeric IPv4 and IPv6 literals, and refuses host
 * names, a three-part dotted address and the empty string.
 */
package link;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AddressesTest {
	@Test
	public void acceptsAddressLiteralsAndRefusesHostNames() {
		assertTrue(Addresses.isAddressLiteral("127.0.0.1"));
		assertTrue(Addresses.isAddressLiteral("::1"));
		assertTrue(Addresses.isAddressLiteral("fe80::1:2"));
		assertFalse(Addresses.isAddressLiteral("localhost"));
		assertFalse(Addresses.isAddressLiteral("game.example.org"));
		assertFalse(Addresses.isAddressLiteral("10.0.1"));
		assertFalse(Addresses.isAddressLiteral(""));
	}
}
