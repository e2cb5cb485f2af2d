// Stand-in for com.google.android.gms.common.GooglePlayServicesNotAvailableException (Google Play
// services base library). The stand-in ProviderInstaller never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
