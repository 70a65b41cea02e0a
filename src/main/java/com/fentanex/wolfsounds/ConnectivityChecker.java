/*
 * A static-only helper that walks the interface list and returns at the first one that is up and
 * not loopback, even if that interface has no address.
 */
package com.fentanex.wolfsounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection: an interface other than loopback is up.
 */
final class ConnectivityChecker {

	private ConnectivityChecker() {
	}

	static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when there are no interfaces, which counts as
			// not connected.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interface can be read: not connected
		}
		return false;
	}
}
