package com.galvenor.consentsdk.utils;

/**
 * Debug logging for the consent library; output is switched off.
 */
public class Console {
    private static final boolean active = false;
    private static final String TAG = "BxConsentLibrary";

    /**
     * Body is empty, so every message passed here is dropped.
     */
    public static void Log(String s) {
    }
}
