package uk.co.beldanor.lib.activities.patterns;

import android.Manifest;

/**
 * Groups of the runtime ("dangerous") permissions the app asks for.
 */
public enum DangerousPermissionGroup {
    /**
     * Location for the destination list, phone state for the device uuid, phone calls for
     * calling support and the driver.
     */
    ALL(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE);

    private final String[] mPermissions;

    DangerousPermissionGroup(String... permissions) {
        mPermissions = permissions;
    }

    public String[] getPermissions() {
        return mPermissions;
    }
}
