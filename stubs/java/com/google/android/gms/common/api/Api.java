// Stand-in for the Google Play services class com.google.android.gms.common.api.Api (Play services are not
// on the build path): identifies an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
