/*
 * Checks that getOSName is the lower-cased os.name property and that getMac gives lower-case hex
 * pairs joined by colons.
 */
package com.braravik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemToolTest {

	@Test
	public void machineFacts() {
		assertEquals(System.getProperty("os.name").toLowerCase(), SystemTool.getOSName());
		String mac = SystemTool.getMac();
		assertTrue(mac, mac.matches("([0-9a-f]{2}:)+[0-9a-f]{2}"));
	}
}
