/*
 * Stand-in for Google Play services' API client: the signed-in connection that the Games calls
 * are made through. Nothing is called on it.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
