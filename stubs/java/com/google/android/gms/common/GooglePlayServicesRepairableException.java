// Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException (Google Play
// services base library). The stand-in ProviderInstaller never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
