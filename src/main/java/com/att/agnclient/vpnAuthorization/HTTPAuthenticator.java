/*
 * Declares a public class that has no fields or methods.
 */
package com.att.agnclient.vpnAuthorization;

public class HTTPAuthenticator  {
}
