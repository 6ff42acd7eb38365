/*
 * Lets the user record a short video, play it back and upload it as feedback for the job whose id
 * came in the launching intent. The select button checks the storage and camera permissions, then
 * starts camera capture with a 29-second limit. onActivityResult turns the returned content URI
 * into a file path through MediaStore. CompressVideo then writes a compressed copy to external
 * storage and plays it. Playback fires the prepared listener, which sets isValidVideo when the
 * clip is short enough. The upload button sends videoPath and jobId through the shared request
 * queue, so videoPath and isValidVideo are the state the steps pass along.
 */
package com.solteto.mate4trade.activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Button
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.solteto.mate4trade.R
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import com.nagihong.videocompressor.VideoCompressor

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar

class FeedbackVideoActivity : AppCompatActivity() {
    /**
     * Matched in onRequestPermissionsResult so that only the answer to requestPermission starts
     * capture.
     */
    val ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 1000
    /**
     * Holds the file that uploadVideo sends. It is set by onActivityResult,
     * saveVideoToInternalStorage and CompressVideo, and cleared after a successful upload.
     */
    var videoPath = ""
    var videoView:VideoView?=null
    private var btn: Button? = null
    private var jobId:String?=null
    /**
     * Set to true by the VideoView prepared listener once a loaded clip lasts 29 whole seconds or
     * less; uploadVideo refuses to send until then.
     */
    private var isValidVideo = false

    companion object {

        //video directory name
        private const val VIDEO_DIRECTORY = "/mate4trade"
        /**
         * Request codes that onActivityResult uses to tell a gallery pick from a camera recording.
         */
        private const val GALLERY = 1
        private const val CAMERA = 2

        /**
         * Holds the activity so the finished file can be played in its VideoView. The progress
         * dialog is shown before the work starts and dismissed after playback begins.
         */
        class CompressVideo(private val activity:FeedbackVideoActivity, private val filePath: String) : AsyncTask<Void, Void, String>() {
            private val dialog:Dialog = Common.progressDialog(activity)

            override fun onPreExecute() {
                super.onPreExecute()

                dialog.show()
            }
            /**
             * Runs off the main thread. The output name is fixed, so each compression overwrites
             * the previous video.mp4 in the same folder.
             */
            override fun doInBackground(vararg params: Void?): String {
                val file = File(Environment
                    .getExternalStorageDirectory(), VIDEO_DIRECTORY)

                // Create the output directory
                if (!file.exists()) {
                    file.mkdirs()
                }
                val filepath = file.absolutePath+"/video.mp4"
                VideoCompressor().compressVideo(filePath, filepath)
                return filepath
            }


            /**
             * Runs on the main thread, where the VideoView may be changed. Pointing videoPath at
             * the compressed file makes uploadVideo send it instead of the recording.
             */
            override fun onPostExecute(result: String) {
                super.onPostExecute(result)

                // Play the compressed video
                activity.videoPath = result

                // Starting playback prepares the player, which triggers the duration check that
                // sets isValidVideo.
                activity.videoView!!.setVideoURI(Uri.fromFile(File(activity.videoPath)))
                activity.videoView!!.requestFocus()
                activity.videoView!!.start()

                dialog.dismiss()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_video)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false)
        }
        // The default action bar title is hidden above, so the toolbar's own TextView carries the
        // title.
        findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title).text = "Feedback Video"
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true)
        }

        jobId = intent?.getStringExtra("jobId")
        // finish() only schedules closing, so the rest of onCreate still runs.
        if(jobId == null){
            finish()
        }

        btn = findViewById(R.id.feedback_select_button)
        videoView =  findViewById(R.id.feedback_select_video)

        videoView?.setMediaController( MediaController(this))

        btn!!.setOnClickListener {
            showPictureDialog()
        }

        findViewById<Button>(R.id.feedback_upload_button).setOnClickListener {
            uploadVideo()
        }

        // Milliseconds become whole seconds by integer division. For example, 29,900 ms gives 29
        // and is accepted, while 30,000 ms gives 30 and is not.
        videoView?.setOnPreparedListener { mp ->
            val duration = mp.duration / 1000
            if(duration <= 29){
                isValidVideo = true
            }
        }
    }

    /**
     * Checks run in order: a video must be chosen, then it must have passed the duration check.
     * Only then is the request built.
     */
    private fun uploadVideo(){
        if(videoPath == ""){
            Toast.makeText(this,"Please select a video",Toast.LENGTH_SHORT).show()
            return
        }
        if(!isValidVideo){
            Toast.makeText(this,"Video should be less than 30 seconds",Toast.LENGTH_SHORT).show()
            return
        }

        val dialog = Common.progressDialog(this)
        dialog.show()

        // The callbacks run later, after the queued request completes. The dialog is dismissed in
        // both. On success, videoPath is cleared and the screen closes.
        val request = APIRequests.makeUploadVideoRequest(
            this,videoPath,jobId!!,
            { response ->
                dialog.dismiss()
                Toast.makeText(this,"Feedback Uploaded Successfully",Toast.LENGTH_SHORT).show()
                Log.i("Feedback Video",response.toString())
                videoPath = ""
                finish()
            },
            {error ->
                dialog.dismiss()
                // No toast is shown when there is no reply or its body holds no JSON message.
                Common.errorMessage(error)?.let { Toast.makeText(this, it,Toast.LENGTH_SHORT).show() }
                Log.e("Feedback Error",error.toString())
            }
        )

        // Adding the request to the queue is what sends it; nothing is sent when it is only built.
        APIConnect.getInstance(this).addToRequestQueue(request)
    }

    /**
     * Despite the name, this only records video. Below Android M, permissions are granted at
     * install, so capture starts directly.
     */
    private fun showPictureDialog() {
        //check for marshmallow
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            //if permission is given
            if(checkPermission()){
                //take video from camera
                takeVideoFromCamera()
            }
            else{
                //request permission
                requestPermission()
            }
        }
        else{
            //take video from camera
            takeVideoFromCamera()
        }

    }

    //request for permission
    private fun requestPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ),
                ASK_MULTIPLE_PERMISSION_REQUEST_CODE
            )
        }
    }

    //check for permission
    private fun checkPermission(): Boolean{
        //create a variable as true(permission is given)
        var result = true
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when all three
        // are granted. For example, granted, granted and denied give 0 + 0 - 1 = -1.
        result = result && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                +ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                +ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == 0)
        return result
    }



    //video from gallery
    private fun chooseVideoFromGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent,
            GALLERY
        )
    }

    //check for permission
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {

        // The grant results follow the order of the requested array: read storage, write storage,
        // then camera.
        if(requestCode == ASK_MULTIPLE_PERMISSION_REQUEST_CODE && grantResults.isNotEmpty()){

            //if permission is given
            val perm1 = grantResults[1] == PackageManager.PERMISSION_GRANTED
            // The two storage permissions and the camera, in the order requested, must all be
            // granted for capture to start.
            val perm2 = grantResults[0] == PackageManager.PERMISSION_GRANTED
            if(perm1 && perm2 && grantResults[2] == PackageManager.PERMISSION_GRANTED){
                //take video from camera
                takeVideoFromCamera()
            }
            else{
                //print error
                Toast.makeText(this, "Please allow the permission first", Toast.LENGTH_LONG).show()
            }
        }
    }

    //take video from camera
    private fun takeVideoFromCamera() {
        val intent = Intent(
            MediaStore.ACTION_VIDEO_CAPTURE
        )
        // The limit is in seconds and matches the 29-second bound that the prepared listener
        // enforces.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 29)
        startActivityForResult(intent,
            CAMERA
        )
    }

    //on activity result
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        Log.d("result",""+resultCode)
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or recording returns early and keeps any earlier video.
        if (resultCode == Activity.RESULT_CANCELED) {
            Log.d("what","cancel")
            return
        }
        if (requestCode ==
            GALLERY
        ) {
            Log.d("what","gale")
            // getPath returns null for clips over 30 seconds, so nothing changes then. Otherwise
            // the file is copied, and saveVideoToInternalStorage replaces videoPath with the
            // copy's path. Playback still uses the original content URI.
            if (data != null) {
                val contentURI = data.data
                val selectedVideoPath = getPath(contentURI,false)
                if (selectedVideoPath != null) {
                    videoPath = selectedVideoPath
                    saveVideoToInternalStorage(selectedVideoPath)
                    videoView!!.setVideoURI(contentURI)
                    videoView!!.requestFocus()
                    videoView!!.start()
                }
            }
        } else if (requestCode == CAMERA) {
            // A recording with no URI or no stored file path leaves videoPath as it was.
            val contentURI = data?.data ?: return
            val recordedVideoPath: String = getPath(contentURI,true) ?: return
            Log.d("frrr",recordedVideoPath)
            videoPath = recordedVideoPath
            // Compression runs in the background. videoPath points at the raw recording until
            // onPostExecute swaps in the compressed file.
            CompressVideo(this, videoPath).execute()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Copies the file into the app folder under a millisecond-timestamp name, 1024 bytes at a
     * time. read returns -1 at the end of the stream, which ends the loop. Any exception is
     * printed and swallowed, leaving videoPath on the source path.
     */
    private fun saveVideoToInternalStorage(filePath: String) {
        try {
            val currentFile = File(filePath)
            val wallpaperDirectory = File(Environment.getExternalStorageDirectory()
                .toString() + VIDEO_DIRECTORY)
            val file = wallpaperDirectory.let { File(it,
                Calendar.getInstance().timeInMillis.toString() + ".mp4") }
            // create folder if not exists
            if (!wallpaperDirectory.exists()) {
                // create wallpaper directory
                wallpaperDirectory.mkdirs()
            }

            if (currentFile.exists()) {
                val `in`: InputStream =
                    FileInputStream(currentFile)
                val out: OutputStream =
                    FileOutputStream(file)

                // Copy the bits from instream to outstream
                val buf = ByteArray(1024)
                var len:Int = `in`.read(buf)
                while (len > 0) {
                    out.write(buf, 0, len)
                    len = `in`.read(buf)
                }
                `in`.close()
                out.close()
                videoPath = file.absolutePath
                Log.v("vii", "Video file saved successfully.")
            } else {
                Log.v("vii", "Video saving failed. Source file missing.")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //get actual path of video
    @Suppress("DEPRECATION")
    private fun getPath(uri: Uri?, isCamera:Boolean): String? {
        val projection = arrayOf(MediaStore.Video.Media.DATA)
        val cursor = contentResolver.query(uri!!, projection, null, null, null)
        if (cursor != null) {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            cursor.moveToFirst()
            val path =  cursor.getString(column_index)
            cursor.close()
            if(path!=null){
                if(isCamera){
                    return path
                }else{
                    // read the video duration
                    try {
                        val mp = MediaPlayer.create(this, Uri.parse(path))
                        val duration = mp.duration
                        mp.release()
                        if ((duration / 1000) > 30) {
                            Toast.makeText(applicationContext, "Video cannot be greater than 30 seconds.", Toast.LENGTH_LONG).show()
                            return null
                        }
                        return path
                    }catch (e:Exception) {
                        e.printStackTrace()
                        return path
                    }
                }
            }
        }
        // Reached when the query gives no cursor, the column holds no path, or, for gallery picks,
        // the duration check has not returned first.
        return null
    }
}
