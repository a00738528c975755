package com.pelrara.sametime.core.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Address helpers.
 */
public class UtilLibrary {

  /** Returns the address of the host. */
  public static InetAddress getInetAddress(String host) throws UnknownHostException {
    // Throws UnknownHostException when the name can't be resolved.
    return InetAddress.getByName(host);
  }

  /** Returns all the addresses of the host, in the order the name service gives them. */
  public static InetAddress[] getAllInetAddresses(String host) throws UnknownHostException {
    return InetAddress.getAllByName(host);
  }

  /** Returns whether the address is an IPv6 ("IPng") address. */
  public static boolean useNgFormat(InetAddress address) {
    // Any Inet6Address counts, including link-local and loopback.
    return address instanceof Inet6Address;
  }

  /** Returns false for null, the wildcard address and loopback addresses. */
  public static boolean isInetAddressValid(InetAddress address) {
    return address != null && !address.isAnyLocalAddress() && !address.isLoopbackAddress();
  }
}
