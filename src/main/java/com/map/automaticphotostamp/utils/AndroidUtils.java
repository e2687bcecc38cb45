package com.map.automaticphotostamp.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class AndroidUtils {

    /**
     * Returns true when every permission is already granted; otherwise asks for them (after the
     * message, where a rationale should be shown) and returns false, the answer coming to the
     * activity's onRequestPermissionsResult.
     */
    public static boolean requestRuntimePermission(Activity activity, String message, String[] permissions, int requestCode) {
        return requestRuntimePermission(activity, null, message, permissions, requestCode, null);
    }

    /**
     * As above, but asks through the fragment, so its onRequestPermissionsResult answers; the
     * negative button of the rationale dialog calls onNegativeClickListener (may be null).
     */
    public static boolean requestRuntimePermission(Fragment fragment, String message, String[] permissions, int requestCode,
                                                   DialogInterface.OnClickListener onNegativeClickListener) {
        return requestRuntimePermission(fragment.requireActivity(), fragment, message, permissions, requestCode, onNegativeClickListener);
    }

    private static boolean requestRuntimePermission(final Activity activity, final Fragment fragment, String message,
                                                    final String[] permissions, final int requestCode,
                                                    DialogInterface.OnClickListener onNegativeClickListener) {
        boolean granted = true;
        boolean showRationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                showRationale |= fragment != null ? fragment.shouldShowRequestPermissionRationale(permission)
                        : ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (granted) return true;

        DialogInterface.OnClickListener request = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (fragment != null) fragment.requestPermissions(permissions, requestCode);
                else ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        };
        if (showRationale)
            // Not cancelable, so the user leaves only through a button and Cancel's listener runs.
            DialogFactory.showDialogWithTwoButton(activity, null, message, null, null, request, onNegativeClickListener)
                    .setCancelable(false);
        else request.onClick(null, 0);
        return false;
    }
}
