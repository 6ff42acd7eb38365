/*
 * Shows a job's risk assessment web form in a WebView and connects the page's file inputs to the
 * device gallery or camera. The page loaded is the contractor view or the standard one, depending
 * on a stored "type" preference. When the page asks for a file, the chrome client keeps the
 * WebView's callback in filePathCallback. showPictureDialog then lets the user pick a source, a
 * permission check starts the matching activity, and onActivityResult answers the kept callback
 * with one Uri or null. Load progress drives a progress dialog through handleLoader, and
 * RiskAssessmentWebViewClt handles navigation using the closeOnSave flag from the launching
 * intent.
 */
package com.solteto.mate4trade.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.solteto.mate4trade.R
import com.solteto.mate4trade.contractorfragments.AddTruckFragment
import com.solteto.mate4trade.utils.Common
import com.solteto.mate4trade.utils.PermissionUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RiskAssessmentActivity : AppCompatActivity() {

    /**
     * Set in takePhotoFromCamera just before the camera starts. onActivityResult reads it to
     * decode the capture and then overwrite that same file.
     */
    private lateinit var imagePath: String
    private var runnable: Runnable? = null
    private var handler: Handler? = null
    private var photoUri: Uri? = null
    /**
     * The WebView's pending file-chooser request; each path answers it through onReceiveValue with
     * a one-element array or with null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var loader: Dialog? = null
    private var jobId: String? = null
    /**
     * Taken from the "closeOnSave" extra, false when absent, and passed on to the web view client.
     */
    private var closeOnSave: Boolean? = false
    private lateinit var webView:WebView

    companion object {
        /**
         * These codes tell the camera and gallery results apart in onActivityResult.
         */
        private const val REQUEST_TAKE_PHOTO = 0
        private const val REQUEST_SELECT_IMAGE_IN_ALBUM = 1
        @JvmStatic
        fun newInstance() =
            AddTruckFragment()
    }


    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_risk_assessment)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Set the title of the Toolbar
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.findViewById<TextView>(R.id.toolbar_title).text="Risk Assessment"
        // Enable the Up button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // jobId becomes the last path segment of the form URL; if the extra is missing, the string
        // template writes "null" there.
        jobId = intent?.getStringExtra("jobId")
        closeOnSave = intent?.getBooleanExtra("closeOnSave",false)
        webView = findViewById(R.id.risk_assessment_wv)
        webView.settings.loadsImagesAutomatically = true
        webView.settings.javaScriptEnabled = true
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.settings.domStorageEnabled = true
        webView.requestFocus(View.FOCUS_DOWN)
        webView.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        // Defaults to 2 when nothing is stored, so only an explicit 1 selects the contractor view.
        val type = PreferenceManager.getDefaultSharedPreferences(this).getInt("type", 2)
        // A recreated form comes back from the saved state.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else if(type == 1){
            webView.loadUrl("https://crm.portal.example/risk_assessment_contractor_view/$jobId")
        }else{
            webView.loadUrl("https://crm.portal.example/risk_assessment/$jobId")
        }
        loader = Common.progressDialog(this)
        webView.webViewClient = RiskAssessmentWebViewClt(this,closeOnSave)
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true tells the WebView this app will answer filePathCallback; the dialog's
            // cancel listener answers null.
            override fun onShowFileChooser(webView:WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                this@RiskAssessmentActivity.filePathCallback = filePathCallback
                showPictureDialog()
                return true
            }
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Each progress report schedules a change: below 100 schedules showing the loader,
                // and 100 schedules hiding it.
                if (newProgress < 100) {
                    handleLoader(true)
                } else {
                    handleLoader(false)
                }
            }
        }

    }



    /**
     * Back steps through the WebView's history first and only falls through to the default
     * handling, which leaves the screen, when there is nothing to go back to.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView history in the same bundle that onCreate hands to restoreState.
        webView.saveState(outState)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")
        // which is the index into pictureDialogItems, so 0 is the gallery and 1 is the camera.
        pictureDialog.setItems(pictureDialogItems
        ) { _, which ->
            when (which) {
                0 -> {
                    dispatchOpenGalleryIntent()
                }
                1 -> {
                    dispatchTakePictureIntent()
                }
            }
        }
        // Answering null closes the page's pending chooser request when the dialog is dismissed
        // without a choice.
        pictureDialog.setOnCancelListener {
            filePathCallback?.onReceiveValue(null)
        }
        pictureDialog.show()
    }

    private fun choosePhotoFromGallery(requestCode: Int) {
        val galleryIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        startActivityForResult(galleryIntent, requestCode)
    }

    private fun takePhotoFromCamera(requestCode: Int) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle image capture, nothing is launched.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            // An IOException leaves photoFile null, so the camera is not started.
            try { photoFile = createImageFile() } catch ( ex: IOException ) { }
            if (photoFile != null) {
                imagePath = photoFile.absolutePath
                // The FileProvider content Uri lets the camera app write into this app's own file
                // through EXTRA_OUTPUT. The authority string must match the provider's declared
                // authority.
                photoUri = FileProvider.getUriForFile(this, "com.kvsoftsolutions.android.fileprovider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                startActivityForResult(takePictureIntent, requestCode)
            }
        }
    }

    private fun dispatchTakePictureIntent() {
        PermissionUtil.checkCameraPermission(this) { takePhotoFromCamera(REQUEST_TAKE_PHOTO) }
    }

    private fun dispatchOpenGalleryIntent() {
        PermissionUtil.checkExternalStoragePermission(this) { choosePhotoFromGallery(REQUEST_SELECT_IMAGE_IN_ALBUM) }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // photoUri is set only after the capture file was created, so this branch runs only for a
        // capture this activity started.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK && photoUri != null) {
            // Scaled so that the longer side is 1024, keeping the aspect ratio.
            var bmp: Bitmap = Common.scaleToFit(BitmapFactory.decodeFile(imagePath))
            // It gets imagePath while the file still holds the camera's original output, before
            // the overwrite below.
            bmp = Common.rotateImageIfNeeded(bmp, imagePath)
            val bytes = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
            val bitmapData = bytes.toByteArray()
            // Overwrite the captured file with the scaled, rotated JPEG
            val fos = FileOutputStream(imagePath)
            fos.write(bitmapData)
            fos.flush()
            fos.close()
            // Holds photoUri, the content Uri, not the file path. The page receives the rewritten
            // JPEG through it.
            val resultsArray = arrayOfNulls<Uri>(1) as Array<Uri>
            for (i in resultsArray.indices) {
                resultsArray[i] = photoUri!!
            }
            filePathCallback?.onReceiveValue(resultsArray)
        }
        // A cancel from either request answers the chooser with null.
        if(resultCode == RESULT_CANCELED){
            filePathCallback?.onReceiveValue(null)
        }
        // A gallery pick is passed on as the picked content Uri without scaling or recompression.
        if (requestCode == REQUEST_SELECT_IMAGE_IN_ALBUM && resultCode == RESULT_OK && data?.data != null) {
            val contentURI = data.data
            val resultsArray = arrayOfNulls<Uri>(1) as Array<Uri>
            for (i in resultsArray.indices) {
                resultsArray[i] = contentURI!!
            }
            filePathCallback?.onReceiveValue(resultsArray)
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The timestamp prefix and createTempFile's generated suffix together keep capture file
        // names distinct.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // getExternalFilesDir returns null when shared storage is unavailable, and the !! then
        // throws.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir)
    }

    private fun handleLoader(shouldLoad: Boolean) {

        this.runOnUiThread {
            // Each call posts its own delayed runnable, and the fields keep only the latest one,
            // which is the one onDestroy removes.
            handler = Handler()
            runnable = Runnable {
                // Nothing happens once the activity is finishing. Show and hide are skipped when
                // the dialog is already in that state. For example, progress 10 at 0 s and 100 at
                // 0.5 s make the dialog appear at 2 s and close at 2.5 s.
                if (loader != null && !this.isFinishing) if (shouldLoad) {
                    if (!loader!!.isShowing) loader!!.show()
                } else if (loader!!.isShowing) {
                    loader!!.dismiss()
                }
            }
            handler!!.postDelayed(runnable!!, 2000)
        }
    }

    override fun onDestroy() {
        // Removes the latest pending loader change so it does not run against a destroyed
        // activity.
        if(!(handler == null || runnable == null)){
            handler!!.removeCallbacks(runnable!!)

        }
        super.onDestroy()

    }

}
