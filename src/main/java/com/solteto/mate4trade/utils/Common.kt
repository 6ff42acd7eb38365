/*
 * Shared helpers used across activities: session preference keys and logout, form checks, dialogs,
 * image orientation and scaling, and JSON and date parsing. The key constants name entries in the
 * default SharedPreferences that logOut removes after its request ends and that
 * MyJsonObjectRequest reads to build its Authorization header. checkEmptyValidations and clearForm
 * walk only a form's direct children and expect each TextInputLayout to hold a FrameLayout whose
 * first child is the edit text.
 */
package com.solteto.mate4trade.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.CursorLoader
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.solteto.mate4trade.R
import com.solteto.mate4trade.activities.SplashActivity
import com.solteto.mate4trade.models.JobDetail
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Objects
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

class Common {

    companion object {

        /**
         * Because it is lateinit and set only by getInstance, reading it before that call throws
         * UninitializedPropertyAccessException.
         */
        lateinit var activitys: Activity

        /**
         * Keys into the default SharedPreferences for the signed-in session.
         */
        const val ACCESS_TOKEN = "access_token"
        const val USER_ID = "user_id"
        const val TYPE = "type"
        const val TOKEN_TYPE = "token_type"
        const val USERNAME = "username"
        const val NAME = "name"
        const val PROFILE_PIC = "profile_pic"
        const val PHONE = "phone"
        const val CURRENCY = "currency"
        const val FLEET_UNIT = "fleet_unit"
        const val PASSWORD = "password"
        const val REMEMBER_ME = "remember_me"


        /**
         * Looks up the MediaStore DATA column for contentUri through a CursorLoader, whose
         * loadInBackground runs synchronously on the calling thread, and returns the value from
         * the first row.
         */
        @SuppressLint("Recycle")
        fun getPath(context: Activity, contentUri: Uri): String {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            val loader = CursorLoader(context, contentUri, proj, null, null, null)
            val cursor: Cursor? = loader.loadInBackground()
            val column_index: Int = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            val result: String = cursor.getString(column_index)
            cursor.close()
            return result
        }

        /**
         * yesCallback runs only on the positive button; the negative one just closes the dialog.
         */
        fun alertDialog(context: Context, title: String, message: String, yesCallback: () -> Unit) {
            AlertDialog.Builder(context, R.style.AppTheme_AlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_launcher_round)
                .setPositiveButton(android.R.string.yes) { _, _ -> yesCallback() }
                .setNegativeButton(android.R.string.no, null)
                .show()
        }

        /**
         * Returns a spinner dialog that is not yet shown and that back and outside taps can't
         * close, so the caller must dismiss it; the transparent window background leaves only the
         * inflated layout visible.
         */
        fun progressDialog(context: Context): Dialog {
            val pDialog = Dialog(context)
            val dialoglayout = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
            pDialog.setContentView(dialoglayout)
            pDialog.setCancelable(false)
            Objects.requireNonNull<Window>(pDialog.window)
                .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return pDialog
        }

        /**
         * Shows a progress dialog while the logout request runs. On success or failure it drops
         * the session, finishes every activity in the task and starts SplashActivity, so back
         * can't return to a signed-in screen.
         */
        fun logOut(context: Activity) {
            val pDialog: Dialog = progressDialog(context)
            pDialog.show()
            APIConnect.getInstance(context).addToRequestQueue(
                APIRequests.makeLogoutRequest(context, { _ ->
                    pDialog.dismiss()
                    Toast.makeText(context.applicationContext, "Logout Successful", Toast.LENGTH_SHORT)
                        .show()

                    val preference: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

                    // USERNAME is kept only when REMEMBER_ME is true; REMEMBER_ME, TOKEN_TYPE and
                    // PHONE are not removed on this path.
                    if (!preference.getBoolean(REMEMBER_ME, false)) {
                        preference.edit().remove(USERNAME).apply()
                    }
                    preference.edit().remove(CURRENCY).remove(USER_ID).remove(TYPE).remove(PROFILE_PIC)
                        .remove(NAME).remove(ACCESS_TOKEN).remove(FLEET_UNIT).remove(PASSWORD).apply()
                    val i = Intent(context, SplashActivity::class.java)
                    context.finishAffinity()
                    context.startActivity(i)
                }, { _ ->
                    pDialog.dismiss()
                    Toast.makeText(context.applicationContext, "Logout Successful", Toast.LENGTH_SHORT)
                        .show()
                    val preference: SharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context)
                    // On failure every preference is wiped, USERNAME and REMEMBER_ME included.
                    preference.edit().clear().apply()
                    val i = Intent(context, SplashActivity::class.java)
                    context.finishAffinity()
                    context.startActivity(i)

                })
            )
        }

        /**
         * Stops at the first TextInputLayout whose trimmed text is empty, unless its hint is
         * "Phone Number 2". It shows "Please enter your <hint>" (hint Email gives "Please enter
         * your Email"), focuses that field and returns false. Layouts before it have their errors
         * cleared; later ones are untouched.
         */
        fun checkEmptyValidations(view: ViewGroup): Boolean {
            val count = view.childCount
            // The range reaches count, where getChildAt returns null, which the type check skips.
            for (i in 0..count) {
                val v = view.getChildAt(i)
                if (v is TextInputLayout) {
                    val editText = (v.getChildAt(0) as FrameLayout).getChildAt(0)
                    if (editText is TextInputEditText && editText.text.toString().trim().isEmpty() && v.hint != "Phone Number 2") {
                        v.isErrorEnabled = true
                        v.error = "Please enter your " + v.hint
                        v.requestFocus()
                        return false
                    }
                    v.isErrorEnabled = false
                    v.error = null
                }
            }
            return true
        }

        fun clearForm(view: ViewGroup) {
            val count = view.childCount
            for (i in 0..count) {
                val v = view.getChildAt(i)
                if (v is TextInputLayout) {
                    val editText = (v.getChildAt(0) as FrameLayout).getChildAt(0)
                    if (editText is TextInputEditText) {
                        editText.setText("")
                        v.isErrorEnabled = false
                        v.error = null
                    }
                }
            }
        }

        /**
         * Takes the first number that is neither null nor empty from cus_phone, then cus_mobile,
         * then cus_mobile2. If none has one, it shows a Snackbar and passes null, so a non-null
         * listener is called once either way.
         */
        fun getAvailableCustomerNumber(activity: Activity, jobDetail: JobDetail, listener: ((String?) -> Unit)?) {
            var cusNumber: String? = jobDetail.cus_phone
            if (cusNumber == null || cusNumber == "") {
                cusNumber = jobDetail.cus_mobile
            }
            if (cusNumber == null || cusNumber == "") {
                cusNumber = jobDetail.cus_mobile2
            }
            if (cusNumber == null || cusNumber == "") {
                val vw: View = activity.findViewById(android.R.id.content)
                Snackbar.make(
                    vw,
                    "No customer contact number available.",
                    Snackbar.LENGTH_SHORT
                ).show()
                listener?.invoke(null)
            } else {
                listener?.invoke(cusNumber)
            }
        }

        /**
         * Turns b to match the file's EXIF orientation; a null path, a normal orientation or a
         * mirrored one returns b itself, and reading the file can throw IOException.
         */
        @Throws(IOException::class)
        fun rotateImageIfNeeded(b: Bitmap, imagePath: String?): Bitmap {
            imagePath ?: return b

            val ei = ExifInterface(imagePath!!)
            val orientation = ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(b, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(b, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(b, 270f)
                else -> b
            }
        }

        /**
         * Draws b into a new filtered bitmap; at 90 or 270 degrees a 4000x3000 image comes out
         * 3000x4000.
         */
        private fun rotateImage(b: Bitmap, angle: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(angle)
            return Bitmap.createBitmap(b, 0, 0, b.width, b.height, matrix, true)
        }


        /**
         * Returns the value of key as text, or an empty string when the key is absent, holds JSON
         * null or is empty; getString turns a number 5 into "5".
         */
        fun hasJsonString(json: JSONObject, key: String?): String {
            var string = ""
            try {
                if (json.has(key)) {
                    string = if (!json.isNull(key) && json.getString(key) != "") {
                        json.getString(key)
                    } else {
                        ""
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return string
        }

        /**
         * The [key] field of an error reply's JSON body; null when the request got no reply (a
         * timeout or no connection) or the body is not JSON holding that field.
         */
        fun errorMessage(error: VolleyError, key: String = "message"): String? {
            // The body bytes are decoded as UTF-8 whatever charset the response declares.
            val data = error.networkResponse?.data ?: return null
            return try {
                JSONObject(String(data, Charsets.UTF_8)).getString(key)
            } catch (e: JSONException) {
                null
            }
        }

        /** Scales [b] so that its longer side is [size] pixels, keeping its aspect ratio. */
        fun scaleToFit(b: Bitmap, size: Int = 1024): Bitmap {
            // 4000x3000 gives a scale of 0.256 and a result of 1024x768; smaller images grow, so
            // 512x256 becomes 1024x512.
            val scale = size.toFloat() / maxOf(b.width, b.height)
            return Bitmap.createScaledBitmap(b, Math.round(b.width * scale), Math.round(b.height * scale), false)
        }

        /**
         * Reads "yyyy-MM-dd HH:mm:ss" as UTC and writes "MMM-dd-yyyy" in the device's time zone,
         * so a time near midnight UTC can show a different day. Input that doesn't match makes
         * parse throw ParseException.
         */
        fun dateFormat(strDate: String): String {
            val sourceFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val parsed = sourceFormat.parse(strDate)
            val destFormat = SimpleDateFormat("MMM-dd-yyyy")
            return destFormat.format(parsed)
        }

        /**
         * Stores activity in activitys and returns nothing.
         */
        fun getInstance(activity: Activity) {
            activitys = activity
        }
    }
}
