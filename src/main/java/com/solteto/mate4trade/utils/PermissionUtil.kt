/*
 * Asks for one runtime permission through Dexter and runs grantedCallback once it is granted. The
 * camera and external-storage helpers share identical listener logic and differ only in the
 * permission they ask for. When a rationale is due, a toast is shown and the request continues
 * straight to the system prompt. On denial grantedCallback is never called, so callers get no
 * signal, and a permanent denial also opens the app's settings screen.
 */
package com.solteto.mate4trade.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

class PermissionUtil {

    companion object {

        /**
         * grantedCallback runs from Dexter's grant callback, also when the permission is already
         * held.
         */
        fun checkCameraPermission(context: Activity, grantedCallback: () -> Unit) {
            val permissionListener = object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    grantedCallback()
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken
                ) {
                    Toast.makeText(
                        context,
                        "Permission is needed to use this feature.",
                        Toast.LENGTH_LONG
                    ).show()
                    // Without continuePermissionRequest the request would stay pending and the
                    // system dialog would not appear.
                    token.continuePermissionRequest()
                }

                // Any denial shows the toast; only a permanent one goes on to settings, because
                // the system will no longer show its prompt.
                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    Toast.makeText(
                        context,
                        "Permission is Denied. Permission is needed to use this feature.",
                        Toast.LENGTH_LONG
                    ).show()
                    if (response.isPermanentlyDenied) { // open device settings when the permission is
                        // denied permanently
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // Builds a package URI for this app so the settings intent opens its
                        // details page.
                        val uri = Uri.fromParts("package", context.packageName, null)
                        intent.data = uri
                        // Request code 101 comes back to the activity's onActivityResult; nothing
                        // here rechecks the permission after the user returns.
                        context.startActivityForResult(intent, 101)
                    }
                }
            }

            // Binds the request to context and starts it with check().
            Dexter.withActivity(context)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(permissionListener).check()
        }

        /**
         * Follows the same flow as checkCameraPermission for WRITE_EXTERNAL_STORAGE, including the
         * settings screen on permanent denial and request code 101.
         */
        fun checkExternalStoragePermission(context: Activity, grantedCallback: () -> Unit) {
            val permissionListener = object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    grantedCallback()
                }

                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken
                ) {
                    Toast.makeText(
                        context,
                        "Permission is needed to use this feature.",
                        Toast.LENGTH_LONG
                    ).show()
                    token.continuePermissionRequest()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    Toast.makeText(
                        context,
                        "Permission is Denied. Permission is needed to use this feature.",
                        Toast.LENGTH_LONG
                    ).show()
                    if (response.isPermanentlyDenied) { // open device settings when the permission is
                        // denied permanently
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.fromParts("package", context.packageName, null)
                        intent.data = uri
                        context.startActivityForResult(intent, 101)
                    }
                }
            }

            Dexter.withActivity(context)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(permissionListener).check()
        }

    }
}
