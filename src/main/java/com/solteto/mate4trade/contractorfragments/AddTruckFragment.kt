/*
 * Collects a new truck's details on a form, checks them, and sends them with an optional insurance
 * image through APIRequests and the APIConnect queue. onCreateView builds the spinners, input
 * limits and date pickers, and wires the save button, which validates the fields and hands a Truck
 * to saveTruck. The image comes from the gallery or from a camera capture: showPictureDialog leads
 * through the permission checks to an activity result, and onActivityResult sets imagePath, which
 * saveTruck later sends. The showing field ties each date picker to the text field that receives
 * the chosen date. onResume and onStop lock and then restore the host MainActivity's drawer and
 * toolbar.
 */
package com.solteto.mate4trade.contractorfragments

import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED
import androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED
import androidx.fragment.app.Fragment

import com.android.volley.error.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.solteto.mate4trade.R
import com.solteto.mate4trade.activities.MainActivity
import com.solteto.mate4trade.models.Truck
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import com.solteto.mate4trade.utils.PermissionUtil

import org.json.JSONObject

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import java.util.Date
import java.util.Locale

class AddTruckFragment : Fragment() {

    /**
     * Names the date field the open picker fills: "registration" sends the picked date to the
     * registration expiry field, and any other value sends it to the insurance expiry field.
     */
    private var showing = ""
    /**
     * Path of the image attached to the save request; null means no image was chosen. It is set in
     * onActivityResult and cleared after a successful save.
     */
    var imagePath: String? = null
    /**
     * Absolute path of the file handed to the camera. createImageFile sets it before the capture,
     * and it is copied into imagePath only when the capture returns RESULT_OK.
     */
    private var photoPath: String? = null

    companion object {
        /**
         * These request codes let onActivityResult tell a camera result (0) from a gallery pick
         * (1).
         */
        private const val REQUEST_TAKE_PHOTO = 0
        private const val REQUEST_SELECT_IMAGE_IN_ALBUM = 1

        @JvmStatic
        fun newInstance() = AddTruckFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated without attaching it; the fragment manager adds the returned view
        // to container.
        val view = inflater.inflate(R.layout.fragment_add_truck, container, false)
        view.findViewById<TextView>(R.id.add_truck_cancel_b)
            .setOnClickListener {
                // Cancel leaves through the activity's back handling, the same path a successful
                // save takes.
                activity!!.onBackPressed()
            }
        // The fleet_unit preference supplies the unit shown in the capacity hint, falling back to
        // "units" when the preference is unset.
        val unit = PreferenceManager.getDefaultSharedPreferences(activity)
            .getString("fleet_unit", "units")
        view.findViewById<TextInputLayout>(R.id.add_truck_carrying_capacity_TIL)
            .hint = "Carrying Capacity ( in $unit )"
        // Index 0 holds the "Model" placeholder, followed by the years from the current one down
        // to 1960; the save handler rejects the placeholder.
        val models = mutableListOf<String>("Model")
        for (i in Calendar.getInstance()[YEAR] downTo 1960)
            models.add(i.toString())
        val modelSpinner = view.findViewById<Spinner>(R.id.add_truck_model_S)
        modelSpinner.adapter = ArrayAdapter<String>(activity!!, R.layout.simple_spinner_item, models)

        // DatePicker months are zero-based, so one is added before padding: monthOfYear 8 gives
        // "09", monthOfYear 9 gives "10", and day 5 gives "05", producing year-MM-dd text.
        val date = OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            var month = ""
            var day = ""
            if (monthOfYear < 9)
                month = "0" + (monthOfYear + 1)
            else
                month = (monthOfYear + 1).toString()
            if (dayOfMonth < 10)
                day = "0$dayOfMonth"
            else
                day = dayOfMonth.toString()

            val myFormat = "$year-$month-$day"
            updateLabel(myFormat)
        }
        val transmissionS = view.findViewById<Spinner>(R.id.add_truck_transmission_ET)
        // The first entry is a placeholder that the save handler rejects; the other entries are
        // saved in lowercase.
        val transmission = listOf<String>("Transmission", "Manual", "Auto")
        transmissionS.adapter =
            ArrayAdapter(activity!!, R.layout.simple_spinner_item, transmission)
        view.findViewById<TextInputEditText>(R.id.add_truck_registration_expiry_date_ET)
            .setOnClickListener {
                // Set before the dialog opens so that updateLabel writes the picked date into this
                // field.
                showing = "registration"
                val calendar = Calendar.getInstance()
                DatePickerDialog(
                    activity!!, date,
                    calendar[YEAR],
                    calendar[MONTH],
                    calendar[DAY_OF_MONTH]
                ).apply {
                    // The minimum is the current moment, so days before today cannot be picked.
                    datePicker.minDate = calendar.timeInMillis
                    show()
                }
            }
        view.findViewById<TextInputEditText>(R.id.add_truck_insurance_expiry_ET)
            .setOnClickListener {
                showing = "insurance"
                val calendar = Calendar.getInstance()
                DatePickerDialog(
                    activity!!, date,
                    calendar[YEAR],
                    calendar[MONTH],
                    calendar[DAY_OF_MONTH]
                ).apply {
                    datePicker.minDate = calendar.timeInMillis
                    show()
                }
            }
        val make = view.findViewById<TextInputEditText>(R.id.add_truck_make_ET)
        val registration = view.findViewById<TextInputEditText>(R.id.add_truck_registration_number_ET)
        val engineNumber = view.findViewById<TextInputEditText>(R.id.add_truck_engine_number_ET)
        // AllCaps turns typed letters to upper case before they reach the field, and LengthFilter
        // stops input past 30 characters.
        make.filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(30))
        registration.filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(30))
        engineNumber.filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(30))
        view.findViewById<EditText>(R.id.add_truck_vin_number_ET)
            .filters = arrayOf(InputFilter.LengthFilter(30))
        view.findViewById<EditText>(R.id.add_truck_make_ET)
            .filters = arrayOf(InputFilter.LengthFilter(20))
        view.findViewById<EditText>(R.id.add_truck_carrying_capacity_ET)
            .filters = arrayOf(InputFilter.LengthFilter(7))
        view.findViewById<EditText>(R.id.add_truck_state_of_registration_ET)
            .filters = arrayOf(InputFilter.LengthFilter(30))
        view.findViewById<Button>(R.id.add_truck_upload_insurance_b)
            .setOnClickListener {
                // Starts the image choice whose result reaches onActivityResult and fills
                // imagePath.
                showPictureDialog()
            }
        view.findViewById<Button>(R.id.add_truck_save_b)
            .setOnClickListener {
                val form = view.findViewById<View>(R.id.add_truck_form)
                // The remaining checks run only when Common.checkEmptyValidations returns true for
                // the form. The transmission placeholder, the model placeholder and the capacity
                // number are then checked in turn, and each failure shows a Snackbar and ends the
                // click without saving.
                if (Common.checkEmptyValidations(form as ViewGroup)) {
                    val transmission = transmissionS.selectedItem as String
                    val model = modelSpinner.selectedItem as String
                    if (transmission == "Transmission") {
                        Snackbar.make(view, "Please select a transmission", Snackbar.LENGTH_SHORT)
                            .show()
                        return@setOnClickListener
                    }
                    if (model == "Model") {
                        Snackbar.make(view, "Please select a model", Snackbar.LENGTH_SHORT)
                            .show()
                        return@setOnClickListener
                    }
                    val vin = view.findViewById<TextInputEditText>(R.id.add_truck_vin_number_ET)
                        .text.toString()
                    // Lowercasing turns "Manual" into "manual"; model years are digits and pass
                    // through unchanged.
                    val transmission1 = transmission.toLowerCase()
                    val model2 = model.toLowerCase()
                    val stateOfRegistration = view.findViewById<TextInputEditText>(R.id.add_truck_state_of_registration_ET)
                        .text.toString()
                    val registrationNumber = registration.text.toString()
                    val registrationExpiryDate = view.findViewById<TextInputEditText>(R.id.add_truck_registration_expiry_date_ET)
                        .text.toString()
                    val make2 = make.text.toString()
                    val engineNumber2 = engineNumber.text.toString()
                    val insuranceExpiryDate = view.findViewById<TextInputEditText>(R.id.add_truck_insurance_expiry_ET)
                        .text.toString()
                    val carryingCapacity = view.findViewById<TextInputEditText>(R.id.add_truck_carrying_capacity_ET)
                        .text.toString().toDoubleOrNull()
                    if (carryingCapacity == null) {
                        Snackbar.make(view, "Please enter a valid carrying capacity", Snackbar.LENGTH_SHORT)
                            .show()
                        return@setOnClickListener
                    }
                    // The arguments are positional; the slots given "", 0 or the literal "1" are
                    // not taken from the form.
                    val truck = Truck("",
                        "",
                        "",
                        registrationNumber,
                        stateOfRegistration,
                        registrationExpiryDate,
                        vin,
                        engineNumber2,
                        make2,
                        model2,
                        carryingCapacity,
                        transmission1,
                        "",
                        insuranceExpiryDate,
                        "",
                        "",
                        "1",
                        "",
                        "",
                        "",
                        0)
                    saveTruck(truck)
                }
            }
        return view
    }

    /**
     * Only the date listener calls this; view!! assumes the fragment still has its view when a
     * date is set.
     */
    private fun updateLabel(myFormat: String) {
        if (showing == "registration")
            view!!.findViewById<TextInputEditText>(R.id.add_truck_registration_expiry_date_ET)
                .setText(myFormat)
        else
            view!!.findViewById<TextInputEditText>(R.id.add_truck_insurance_expiry_ET).setText(myFormat)

    }

    private fun saveTruck(truck: Truck) {
        // The progress dialog stays up until one of the two callbacks dismisses it.
        val dialog = Common.progressDialog(activity!!).apply {
            show()
        }
        APIConnect.getInstance(activity!!)
            .addToRequestQueue(APIRequests.makeAddTruckRequest(activity!!,
                truck,
                imagePath,
                { response: JSONObject ->
                    dialog.dismiss()
                    Log.i("Add Truck", response.toString())
                    // A screen left before the reply arrived has nothing to show or close.
                    if (view == null) return@makeAddTruckRequest
                    // Shows the response's "message" string; JSONObject.getString throws
                    // JSONException if that key is absent.
                    Snackbar.make(view!!, response.getString("message"), Snackbar.LENGTH_SHORT)
                        .show()
                    // Clears the image reference held by this fragment before going back.
                    imagePath = null
                    activity!!.onBackPressed()
                },
                { error: VolleyError ->
                    dialog.dismiss()
                    // The error body is read as JSON with a "message" field, the same key the
                    // success response uses; a timeout has none.
                    Log.e("Add Truck Error", error.toString())
                    if (view == null) return@makeAddTruckRequest
                    // Nothing is shown when Common.errorMessage returns null.
                    Common.errorMessage(error)?.let { Snackbar.make(view!!, it, Snackbar.LENGTH_SHORT).show() }
                }))
    }

    override fun onResume() {
        super.onResume()
        // While this form is shown, the drawer is locked shut and the toolbar's drawer icon is
        // replaced by a back arrow that acts as the back button.
        val drawer = (activity as MainActivity).drawer_layout
        drawer.setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED)
        (activity as MainActivity).toggle.isDrawerIndicatorEnabled = false
        (activity as MainActivity).toggle.setHomeAsUpIndicator(R.drawable.back)
        (activity as MainActivity).toggle.setToolbarNavigationClickListener {
            activity!!.onBackPressed()
        }
    }

    override fun onStop() {
        super.onStop()
        // Reverses onResume: it unlocks the drawer, hides the up arrow, titles the bar "My
        // Trucks", restores the drawer indicator and clears the back handler. syncState then
        // redraws the indicator to match the drawer.
        val drawer = (activity as MainActivity).drawer_layout
        drawer.setDrawerLockMode(LOCK_MODE_UNLOCKED)
        val actionBar = (activity as MainActivity).supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(false)
        actionBar.title = "My Trucks"
        (activity as MainActivity).toggle.isDrawerIndicatorEnabled = true
        (activity as MainActivity).toggle.setToolbarNavigationClickListener { }
        (activity as MainActivity).toggle.syncState()
    }

    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(activity!!)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf<String>(
            "Select photo from gallery",
            "Capture photo from camera")
        // which is the index into pictureDialogItems, so 0 is the gallery and 1 is the camera;
        // reordering the array means changing this mapping too.
        pictureDialog.setItems(pictureDialogItems) { _, which ->
            when (which) {
                0 -> dispatchOpenGalleryIntent()
                1 -> dispatchTakePictureIntent()
            }
        }
        pictureDialog.show()
    }

    private fun choosePhotoFromGallery(requestCode: Int) {
        // ACTION_PICK on the external images URI returns a content URI in the result's data, which
        // onActivityResult turns into a path through Common.getPath.
        val galleryIntent =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        startActivityForResult(galleryIntent, requestCode)
    }

    private fun takePhotoFromCamera(requestCode: Int) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        takePictureIntent.resolveActivity(activity!!.packageManager)?.also {
            // Create the File where the photo should go
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                null
            }
            // Continue only if the File was successfully created
            photoFile?.also {
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws IllegalArgumentException.
                val photoURI: Uri = FileProvider.getUriForFile(
                    activity!!,
                    "com.kvsoftsolutions.android.fileprovider",
                    it)
                // With EXTRA_OUTPUT set, the camera writes the full image to this file instead of
                // returning it in the result data, so onActivityResult reads the image through
                // photoPath.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, requestCode)
            }
        }
    }

    private fun dispatchTakePictureIntent() {
        // The capture starts only through the callback passed to
        // PermissionUtil.checkCameraPermission.
        PermissionUtil.checkCameraPermission(activity!!) {
            takePhotoFromCamera(REQUEST_TAKE_PHOTO)
        }
    }

    private fun dispatchOpenGalleryIntent() {
        // The gallery opens only through the callback passed to
        // PermissionUtil.checkExternalStoragePermission.
        PermissionUtil.checkExternalStoragePermission(activity!!) {
            choosePhotoFromGallery(REQUEST_SELECT_IMAGE_IN_ALBUM)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == AppCompatActivity.RESULT_OK) {
            // The captured file becomes the image sent on save, scaled so that the longer side is
            // 1024. The JPEG at quality 90 then overwrites the original file at the same path; a
            // file that does not decode is sent as it is.
            imagePath = photoPath
            val bitmap = Common.scaleToFit(BitmapFactory.decodeFile(imagePath) ?: return)
            val bytes = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
            val bitmapData = bytes.toByteArray()
            // FileOutputStream truncates the existing file, so the compressed bytes replace the
            // camera's output at the same path.
            val fos = FileOutputStream(imagePath)
            fos.write(bitmapData)
            fos.flush()
            fos.close()
        } else if (requestCode == REQUEST_SELECT_IMAGE_IN_ALBUM && resultCode == AppCompatActivity.RESULT_OK) {
            // A result without data leaves the earlier imagePath as it was.
            if (data?.data != null) {
                val contentURI = data.data!!
                imagePath = Common.getPath(activity!!, contentURI)
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val storageDir: File = activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            // createTempFile adds random characters between the prefix and ".jpg", so each capture
            // gets its own file. Its absolute path is kept in photoPath so onActivityResult can
            // find the photo the camera wrote there; a cancelled capture keeps the earlier image.
            photoPath = absolutePath
        }
    }

}
