package com.solteto.mate4trade.driverfragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import com.solteto.mate4trade.utils.PermissionUtil
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UploadTransactionFragment : Fragment() {
    var imagePath: String? = null
    private var photoPath: String? = null
    private var photoURI: Uri? = null

    companion object {
        /**
         * These codes tell onActivityResult which launch a result belongs to, so the two values
         * must stay distinct.
         */
        private const val REQUEST_TAKE_PHOTO = 0
        private const val REQUEST_SELECT_IMAGE_IN_ALBUM = 1

        @JvmStatic
        fun newInstance(): UploadTransactionFragment {
            return UploadTransactionFragment()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_driver_bank_transaction, container, false)
        view.findViewById<Button>(R.id.select_transaction_receipt_button).setOnClickListener { showPictureDialog() }
        view.findViewById<Button>(R.id.transaction_upload_button).setOnClickListener {
            // Upload is allowed only once a photo was captured or picked, since
            // makeUploadTransactionRequest dereferences imagePath with !!.
            if (imagePath == null)
                Snackbar.make(view, "No Image is selected to upload", Snackbar.LENGTH_SHORT).show()
            else
                makeUploadTransactionRequest()
        }
        return view
    }

    private fun makeUploadTransactionRequest() {
        val progress = Common.progressDialog(activity!!)
        progress.show()

        val request = APIRequests.makeUploadTransactionRequest(
            activity!!,
            imagePath!!,
            { response ->
                progress.dismiss()
                Snackbar.make(activity!!.findViewById(android.R.id.content), "Receipt Uploaded Successfully", Snackbar.LENGTH_SHORT).show()
                Log.i("Upload Transaction", response.toString())
                // Clearing the path after success makes a second tap on Upload show the no-image
                // Snackbar instead of sending the same receipt again.
                imagePath = null
            },
            { error ->
                progress.dismiss()
                // Only a server reply whose JSON body holds a "message" key has one to show; a
                // timeout or lost connection is only logged.
                Common.errorMessage(error)?.let {
                    Snackbar.make(activity!!.findViewById(android.R.id.content), it, Snackbar.LENGTH_SHORT).show()
                }
                Log.e("Upload Txn Error", error.toString())

            })

        APIConnect.getInstance(activity!!).addToRequestQueue(request)
    }

    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(activity!!)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf(
            "Select photo from gallery",
            "Capture photo from camera"
        )
        // The which index follows the order of pictureDialogItems, so reordering that array means
        // changing these branches too.
        pictureDialog.setItems(pictureDialogItems) { _, which ->
            when (which) {
                0 -> dispatchOpenGalleryIntent()
                1 -> dispatchTakePictureIntent()
            }
        }
        pictureDialog.show()
    }

    /**
     * Open Gallery to select Picture
     */
    private fun choosePhotoFromGallery(requestCode: Int) {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, requestCode)
    }

    private fun takePhotoFromCamera(requestCode: Int) {
        // Nothing happens if no camera app can take the Intent or the file cannot be created, and
        // the user gets no message.
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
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
                    // The authority string has to match the FileProvider declared for the app, or
                    // getUriForFile throws and the camera is never launched.
                    photoURI = FileProvider.getUriForFile(
                        activity!!,
                        "com.kvsoftsolutions.android.fileprovider",
                        it
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, requestCode)
                }
            }
        }
    }

    private fun dispatchTakePictureIntent() {
        // The capture starts only through the callback that PermissionUtil runs once camera
        // permission is present.
        PermissionUtil.checkCameraPermission(activity!!) { takePhotoFromCamera(REQUEST_TAKE_PHOTO) }
    }

    private fun dispatchOpenGalleryIntent() {
        PermissionUtil.checkExternalStoragePermission(activity!!) { choosePhotoFromGallery(REQUEST_SELECT_IMAGE_IN_ALBUM) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val imageView = view!!.findViewById<View>(R.id.transaction_preview_image) as ImageView
        when (requestCode) {
            REQUEST_TAKE_PHOTO -> if (resultCode == Activity.RESULT_OK) {
                // The camera wrote full-size output through photoURI, so that file becomes the
                // receipt; it is decoded, scaled so that the longer side is 1024, and overwritten
                // in place as JPEG at quality 90; a file that does not decode is sent as it is.
                imagePath = photoPath
                val bitmap = Common.scaleToFit(BitmapFactory.decodeFile(imagePath) ?: return)
                val bos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90 /*ignored for PNG*/, bos)
                val bitmapData = bos.toByteArray()

                //write the bytes in file
                val fos = FileOutputStream(imagePath)
                fos.write(bitmapData)
                fos.flush()
                fos.close()

                Picasso.get()
                    .load(photoURI)
                    .into(imageView)

                imageView.visibility = View.VISIBLE
            }
            REQUEST_SELECT_IMAGE_IN_ALBUM -> if (resultCode == Activity.RESULT_OK) {
                data?.let { intent ->
                    intent.data?.let { uri ->
                        imagePath = Common.getPath(activity!!, uri)
                        Picasso.get()
                            .load(uri)
                            .into(imageView)

                        imageView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // createTempFile adds a unique part after the prefix, so two captures in the same second
        // still get distinct files under the app's external Pictures folder.
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!! /* directory */
        ).apply {
            // Recording the path here lets onActivityResult find the camera output, because
            // ACTION_IMAGE_CAPTURE writes to EXTRA_OUTPUT and returns no path in its result
            // Intent; a cancelled capture keeps the earlier image.
            photoPath = absolutePath
        }
    }
}
