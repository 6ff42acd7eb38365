/*
 * Runs the sign-up screen. It fetches the country list when the screen opens, then fills states
 * from a per-country request and cities from the chosen state's own list. It takes a profile
 * picture from the gallery or the camera, then sends the form fields and picture path as one
 * register request and closes once the server accepts it. The picture flow shares state across
 * calls: createImageFile records photoPath before the camera starts, and onActivityResult later
 * copies it into profilePicPath. register refuses to send anything while profilePicPath is null,
 * so a picture must be picked first.
 */
package com.solteto.mate4trade.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.android.volley.error.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.City
import com.solteto.mate4trade.models.Country
import com.solteto.mate4trade.models.State
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import com.solteto.mate4trade.utils.PermissionUtil
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {

    /**
     * The views are looked up lazily on first use, so they must not be touched before
     * setContentView in onCreate has run; every use here comes after it.
     */
    private val countrySpinner: Spinner by lazy { findViewById<Spinner>(R.id.register_country_s) }
    private val stateSpinner: Spinner by lazy { findViewById<Spinner>(R.id.register_state_s) }
    private val citiesSpinner: Spinner by lazy { findViewById<Spinner>(R.id.register_cities_s) }
    private val cancel: TextView by lazy { findViewById<TextView>(R.id.register_cancel_tv) }
    private val profileImage: ImageView by lazy { findViewById<ImageView>(R.id.register_image_iv) }
    /**
     * Its hint is replaced by the selected country's identification_type in upper case once that
     * country's states arrive.
     */
    private val idLayout: TextInputLayout by lazy { findViewById<TextInputLayout>(R.id.register_id_layout) }

    /**
     * Written only by the country response; the spinner reads its own adapter, which holds these
     * entries after a placeholder.
     */
    private var countries: List<Country> = listOf()

    /**
     * Content URI of the camera output file; the camera app writes to it and Picasso reads from it
     * for the preview.
     */
    private var photoURI: Uri? = null
    /**
     * Path handed to the register request; stays null until a gallery pick or camera capture
     * succeeds.
     */
    private var profilePicPath: String? = null
    private var photoPath: String? = null

    /**
     * The request codes tell onActivityResult which of the two pickers is returning.
     */
    companion object {
        private const val REQUEST_TAKE_PHOTO = 0
        private const val REQUEST_SELECT_IMAGE_IN_ALBUM = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // The adapters start empty, so the spinners show nothing until the country request
        // answers.
        val countryAdapter = ArrayAdapter<Country>(this, R.layout.simple_spinner_item)
        val statesAdapter = ArrayAdapter<State>(this, R.layout.simple_spinner_item)
        val citiesAdapter = ArrayAdapter<City>(this, R.layout.simple_spinner_item)

        val countryRequest = APIRequests.makeCountryRequest(
            { countryJSON ->
                val countriesType = object : TypeToken<List<Country>>() {}.type
                val countryArray = countryJSON.getJSONArray("country_details")

                countries = Gson().fromJson(countryArray.toString(), countriesType)

                countryAdapter.clear()
                // Position 0 holds a placeholder with id -1, which the country listener treats as
                // "no country" and register rejects.
                countryAdapter.add(Country("", "", -1, "ID", "Select Country"))
                countryAdapter.addAll(countries)
                countryAdapter.notifyDataSetChanged()
            },
            {
                val view = findViewById<View>(android.R.id.content)
                // A timeout or no-connection error has no reply and is only logged.
                Common.errorMessage(it)?.let { message -> Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show() }
                Log.e("Country List Error", it.toString())
            }
        )
        // The request runs asynchronously; both callbacks run later, after onCreate has finished.
        APIConnect.getInstance(this).addToRequestQueue(countryRequest)

        countrySpinner.adapter = countryAdapter
        stateSpinner.adapter = statesAdapter
        citiesSpinner.adapter = citiesAdapter

        cancel.setOnClickListener {
            finish()
        }

        // Selecting a real country triggers a states request, while selecting the placeholder only
        // resets the lower spinners. Every new selection rebuilds both lists.
        countrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedCountry = countryAdapter.getItem(position)
                // Each lower adapter gets its own id -1 placeholder, so register's checks still
                // catch an unchosen state or city.
                if (selectedCountry!!.id == -1) {
                    statesAdapter.clear()
                    citiesAdapter.clear()
                    statesAdapter.add(State(-1, "Select State", arrayListOf()))
                    citiesAdapter.add(City(-1, "Select City"))

                    return
                }

                // The response drops whatever states and cities the previous country left and puts
                // the placeholder first again.
                val statesRequest = APIRequests.makeStatesRequest(
                    countryAdapter.getItem(position)!!.id,
                    { it ->
                        val states: List<State> =
                            Gson().fromJson(it.getJSONArray("state_details").toString(), object : TypeToken<List<State>>() {}.type)
                        // For example, an identification_type of "passport" makes the ID field's
                        // hint "PASSPORT".
                        idLayout.hint = countryAdapter.getItem(position)!!.identification_type.toUpperCase()

                        statesAdapter.clear()
                        citiesAdapter.clear()
                        statesAdapter.add(State(-1, "Select State", arrayListOf()))
                        citiesAdapter.add(City(-1, "Select City"))
                        statesAdapter.addAll(states)
                        statesAdapter.notifyDataSetChanged()
                        // Points the state spinner back at the placeholder, so an index picked
                        // under the previous country does not carry over to the new list.
                        stateSpinner.setSelection(0)

                        citiesAdapter.notifyDataSetChanged()
                    },
                    {
                        val view = findViewById<View>(android.R.id.content)
                        Common.errorMessage(it)?.let { message -> Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show() }
                        Log.e("States List Error", it.toString())
                    }
                )
                APIConnect.getInstance(this@RegisterActivity).addToRequestQueue(statesRequest)
            }
        }

        stateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            // No request is made here: cities come from the selected State object itself. The
            // placeholder state has an empty list, so only "Select City" remains.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                citiesAdapter.clear()
                citiesAdapter.add(City(-1, "Select City"))

                val state = (stateSpinner.selectedItem) as State
                val cities = state.cities
                Log.i("Cities List", cities.toString())
                citiesAdapter.addAll(cities)
                citiesAdapter.notifyDataSetChanged()
            }
        }

        profileImage.setOnClickListener {
            showPictureDialog()
        }
        // Common.checkEmptyValidations over the form container must pass before register runs its
        // own spinner and picture checks.
        findViewById<Button>(R.id.register_register_b).setOnClickListener {
            val mainContainer = findViewById<View>(R.id.register_main_container) as ViewGroup
            if (Common.checkEmptyValidations(mainContainer)) {
                register()
            }
        }
    }

    /**
     * Checks run in a fixed order: country, state, city, then picture. The first one that fails
     * shows a toast and returns without sending anything. Only after all pass does the progress
     * dialog appear and the request get queued.
     */
    private fun register() {

        val country = countrySpinner.selectedItem as Country
        if (country.id == -1) {
            Toast.makeText(this, "Please select your country.", Toast.LENGTH_SHORT).show()
            return
        }
        val state = stateSpinner.selectedItem as State
        if (state.id == -1) {
            Toast.makeText(this, "Please select your state.", Toast.LENGTH_SHORT).show()
            return
        }
        val city = citiesSpinner.selectedItem as City
        if (city.id == -1) {
            Toast.makeText(this, "Please select your city.", Toast.LENGTH_SHORT).show()
            return
        }
        if (profilePicPath == null) {
            Toast.makeText(this, "Please select profile image.", Toast.LENGTH_SHORT).show()
            return
        }

        val progressDialog = Common.progressDialog(this)
        progressDialog.show()

        // The arguments are positional: state id comes before country id, and city id sits near
        // the end next to the picture path, so the order must match makeRegisterRequest exactly.
        val request = APIRequests.makeRegisterRequest(
            (stateSpinner.selectedItem as State).id.toString(),
            (countrySpinner.selectedItem as Country).id.toString(),
            findViewById<TextInputEditText>(R.id.register_email_et).text.toString(),
            findViewById<TextInputEditText>(R.id.register_password_et).text.toString(),
            findViewById<TextInputEditText>(R.id.register_phone_primary_et).text.toString(),
            findViewById<TextInputEditText>(R.id.register_phone_secondary_et).text.toString(),
            findViewById<TextInputEditText>(R.id.register_first_name_et).text.toString(),
            findViewById<TextInputEditText>(R.id.register_last_name_et).text.toString(),
            findViewById<TextInputEditText>(R.id.register_region_et).text.toString(),
            findViewById<TextInputEditText>(R.id.register_address_et).text.toString(),
            (citiesSpinner.selectedItem as City).id.toString(),
            profilePicPath,
            findViewById<TextInputEditText>(R.id.register_id_et).text.toString(),
            {
                // Every path out of the request dismisses the dialog, whether it succeeds or
                // fails.
                progressDialog.dismiss()
                Log.i("Registration", it)
                // The reply is parsed as JSON, and its "message" field is shown before the screen
                // closes.
                Toast.makeText(applicationContext, JSONObject(it).getString("message"), Toast.LENGTH_SHORT).show()
                finish()
            },
            {
                progressDialog.dismiss()
                val view = findViewById<View>(android.R.id.content)
                Common.errorMessage(it)?.let { message -> Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show() }
            }
        )

        APIConnect.getInstance(this).addToRequestQueue(request)
    }

    /**
     * The indices in the click handler follow the array order, with 0 meaning gallery and 1
     * meaning camera. Reordering the items means changing the when branches too.
     */
    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")
        pictureDialog.setItems(pictureDialogItems) { _, which ->
            when (which) {
                0 -> dispatchOpenGalleryIntent()
                1 -> dispatchTakePictureIntent()
            }
        }
        pictureDialog.show()
    }

    private fun choosePhotoFromGallery(requestCode: Int) {
        // The picked image comes back as a content URI in the result Intent's data.
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        startActivityForResult(galleryIntent, requestCode)
    }

    /**
     * The image file and its FileProvider URI are created before launch, so the camera writes the
     * full photo into that file rather than returning it in the result Intent. If no camera app
     * resolves the Intent or the file cannot be created, nothing is launched and no message is
     * shown.
     */
    private fun takePhotoFromCamera(requestCode: Int) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        takePictureIntent.resolveActivity(packageManager)?.also {
            // Create the File where the photo should go
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                null
            }
            // Continue only if the File was successfully created
            photoFile?.also {
                photoURI = FileProvider.getUriForFile(
                    this,
                    "com.kvsoftsolutions.android.fileprovider",
                    it
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, requestCode)
            }
        }
    }

    private fun dispatchTakePictureIntent() {
        // The launch is passed as a lambda to PermissionUtil rather than run directly.
        PermissionUtil.checkCameraPermission(this) {
            takePhotoFromCamera(
                REQUEST_TAKE_PHOTO
            )
        }
    }

    private fun dispatchOpenGalleryIntent() {
        // The gallery launch is passed to PermissionUtil in the same way as the camera launch.
        PermissionUtil.checkExternalStoragePermission(this) {
            choosePhotoFromGallery(
                REQUEST_SELECT_IMAGE_IN_ALBUM
            )
        }
    }

    /**
     * Results that are not RESULT_OK fall through both branches, so a cancelled pick or capture
     * keeps the earlier picture and profilePicPath.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {

            // The captured file becomes the upload path; photoURI points at that same file through
            // the FileProvider.
            profilePicPath = photoPath
            Picasso.get().load(photoURI).into(profileImage)

        } else if (requestCode == REQUEST_SELECT_IMAGE_IN_ALBUM && resultCode == Activity.RESULT_OK && data?.data != null) {
            val contentURI = data.data
            // The bitmap is decoded only for the preview, while the upload uses the file path that
            // Common.getPath resolves from the same URI.
            val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, contentURI)
            profileImage.setImageBitmap(bitmap)
            profilePicPath = Common.getPath(this, contentURI!!)
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // The file goes in the app's own Pictures directory on external storage.
        val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            // Kept apart from profilePicPath until the camera returns a photo, so a cancelled
            // capture leaves the earlier image in place.
            photoPath = absolutePath
        }
    }
}
