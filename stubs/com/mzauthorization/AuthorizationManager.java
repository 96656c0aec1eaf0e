// Stands in for the maker's authorization library (com.mzauthorization): holder of the device
// authorization the app activated; none until one is set, so callers make their own.
package com.mzauthorization;

public class AuthorizationManager {

    private static AuthorizationManager instance;
    private DeviceAuthorization authorization;

    public static synchronized AuthorizationManager getInstance() {
        if (instance == null) {
            instance = new AuthorizationManager();
        }
        return instance;
    }

    public DeviceAuthorization getAuthorization() {
        return authorization;
    }
}
