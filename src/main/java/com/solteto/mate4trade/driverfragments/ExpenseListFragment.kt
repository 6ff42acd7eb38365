/*
 * Shows a driver's expenses fetched from the server, lets the list be filtered by a date range and
 * an expense title, and lets a new expense with an optional photo be submitted. onCreateView wires
 * every view and fires two requests: one fills the title list shared by the filter spinner and the
 * add-form spinner, the other fills `expenses`, which the list adapter displays. A filter change,
 * clearing the filters or a successful save calls getExpensesList again, which reads the current
 * from_date, to_date and selected title each time. A photo comes from the gallery or the camera;
 * onActivityResult stores its file path in imagePath, and saveExpense sends that path with the
 * form.
 */
package com.solteto.mate4trade.driverfragments

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.solteto.mate4trade.R
import com.solteto.mate4trade.adapters.ExpenseListAdapter
import com.solteto.mate4trade.models.Expense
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
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The click handlers, menu action and network callbacks all use lateinit views or the lazy
 * scrollView, so they rely on onCreateView having run first.
 */
class ExpenseListFragment : Fragment() {

    /**
     * Refilled in place by each list response before the adapter is notified; openDetailPopup
     * indexes it with the clicked adapter position.
     */
    var expenses: ArrayList<Expense> = arrayListOf()
    /**
     * Defaults to AUD until onCreateView reads the "currency" preference; it is both the label in
     * the detail popup and the required prefix of the value field.
     */
    private var currency: String = "AUD"
    /**
     * Index 0 always holds the placeholder with id "0" and title "Title": getExpensesTitles
     * re-adds it first, getExpensesList treats id "0" as no filter, and saveExpense refuses to
     * submit while it is selected.
     */
    private var titles: MutableList<ExpenseTitle> = mutableListOf(ExpenseTitle("0", "Title"))
    private lateinit var clearButton: TextView
    private lateinit var fromDateView: TextView
    private lateinit var toDateView: TextView
    private lateinit var titleSelect: Spinner
    private lateinit var popupDetail: View
    lateinit var popupAdd: View
    /**
     * Resolved on first use from the fragment's view, so it may only be touched after onCreateView
     * has returned the inflated layout.
     */
    private val scrollView: ScrollView by lazy {
        view!!.findViewById<ScrollView>(R.id.expense_list_scroll)
    }
    /**
     * Dates in yyyy-MM-dd form; an empty string is sent as-is to the list request and is what
     * clearing the filter restores.
     */
    private var from_date: String = ""
    private var to_date: String = ""
    /**
     * Either "from_date" or "to_date": set by whichever date button opened the picker, it tells
     * updateLabel and the range check which bound was just chosen.
     */
    private var showing: String = "from_date"
    /**
     * Path of the file that will be uploaded with the next saved expense; null means no image.
     * photoPath only holds the camera target until a capture succeeds.
     */
    var imagePath: String? = null
    private var photoPath: String? = null

    /**
     * Built on first access, which in onCreateView comes after currency has been read from
     * preferences, so the adapter receives the stored currency rather than the default.
     */
    private val expenseListAdapter: ExpenseListAdapter by lazy {
        ExpenseListAdapter(expenses, currency, object: ExpenseListAdapter.OnItemClickListener {
            override fun onItemClicked(position: Int) {
                openDetailPopup(expenses[position])
                Log.i("Expense Clicked:", expenses[position].toString())
            }
        }, requireActivity())
    }

    /**
     * Both title adapters wrap the same titles list, so one notify per adapter after refilling it
     * updates the add-form spinner and the filter spinner together.
     */
    private val titlesListAdapter: NoPaddingArrayAdapter<ExpenseTitle> by lazy {
        NoPaddingArrayAdapter(requireActivity(), R.layout.layout_spinner_item_white, titles)
    }

    private val titlesListAdapter2: NoPaddingArrayAdapter<ExpenseTitle> by lazy {
        NoPaddingArrayAdapter(requireActivity(), android.R.layout.simple_list_item_1, titles)
    }

    /**
     * toString returns only the title, which is the text ArrayAdapter shows for each spinner row.
     */
    data class ExpenseTitle(val id: String, val title: String) {
        override fun toString(): String {
            return title
        }
    }

    /**
     * Only the collapsed spinner view loses its left padding; getDropDownView is not overridden,
     * so the opened drop-down rows keep their normal padding.
     */
    open class NoPaddingArrayAdapter<T>(context: Context, layoutId: Int, array: List<@UnsafeVariance T>) : ArrayAdapter<T>(context, layoutId, array) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val origin = super.getView(position, convertView, parent)
            origin.setPadding(0, origin.paddingTop, origin.paddingRight, origin.paddingBottom)
            return origin
        }
    }

    companion object {

        /**
         * Request codes that let onActivityResult tell a camera capture from a gallery pick.
         */
        private const val REQUEST_TAKE_PHOTO = 0
        private const val REQUEST_SELECT_IMAGE_IN_ALBUM = 1

        @JvmStatic
        fun newInstance(): ExpenseListFragment {
            return ExpenseListFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed so onCreateOptionsMenu gets called and adds the add-expense action to the
        // toolbar.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_expense_list, container, false)

        // The non-null default is what lets the !! hold when no currency has been stored.
        currency = PreferenceManager.getDefaultSharedPreferences(activity).getString("currency", "AUD")!!
        val rv = view.findViewById<RecyclerView>(R.id.fragment_expense_list_RV)

        clearButton = view.findViewById<TextView>(R.id.expense_list_clear_button)
        fromDateView = view.findViewById<TextView>(R.id.expense_from_date_button)
        toDateView = view.findViewById<TextView>(R.id.expense_to_date_button)

        titleSelect = view.findViewById<Spinner>(R.id.expense_list_title_spinner)

        // Each of these requests opens its own progress dialog, so two dialogs are shown while the
        // screen loads.
        getExpensesList()
        getExpensesTitles()

        popupDetail = view.findViewById<View>(R.id.fragment_expense_list_detail_layout)
        popupAdd = view.findViewById<View>(R.id.fragment_expense_list_add_expense_layout)

        popupDetail.findViewById<ImageButton>(R.id.fragment_expense_list_detail_close_button).setOnClickListener {
            popupDetail.visibility = View.GONE
        }

        popupAdd.findViewById<View>(R.id.fragment_expense_list_add_expense_cancel_b).setOnClickListener {
            // Hiding the keyboard needs the window token of whichever view has focus; with nothing
            // focused there is no keyboard to hide.
            val focusView = requireActivity().currentFocus
            if (focusView != null) {
                val inputManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                inputManager?.hideSoftInputFromWindow(focusView.windowToken, 0)
            }
            Common.clearForm(view.findViewById<LinearLayout>(R.id.add_expense_form))
            popupAdd.visibility = View.GONE
        }

        popupAdd.findViewById<Button>(R.id.add_expense_upload_image_b).setOnClickListener {
            showPictureDialog()
        }

        // The add-form spinner and the filter spinner get separate adapters with different row
        // layouts over the same titles list.
        popupAdd.findViewById<Spinner>(R.id.add_expense_title_TV).adapter = titlesListAdapter
        titleSelect.adapter = titlesListAdapter2

        // Resets both bounds and the title filter to the placeholder, then reloads the unfiltered
        // list.
        clearButton.setOnClickListener {
            from_date = ""
            to_date = ""
            showing = "from_date"

            fromDateView.text = "From Date"
            toDateView.text = "To Date"
            titleSelect.setSelection(0)
            getExpensesList()
        }

        // Choosing any title, including the placeholder, reloads the list with the new filter.
        titleSelect.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                getExpensesList()
            }

        }

        // Shared by both date buttons; the value of showing decides which bound the picked date
        // fills.
        val date = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            val month = if (monthOfYear+1 < 10) "0${monthOfYear+1}" else (monthOfYear+1).toString()
            val day = if (dayOfMonth < 10) "0$dayOfMonth" else dayOfMonth.toString()
            val myFormat = "${year}-$month-$day"

            updateLabel(myFormat)

            // Reload only once both dates are set and the range is valid
            if(showing == "to_date" && !TextUtils.isEmpty(from_date) || showing == "from_date" && !TextUtils.isEmpty(to_date)) {
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val dayTo = sdf.parse(to_date)
                val dayFrom = sdf.parse(from_date)

                // A range whose from-date is after its to-date is not loaded, though the new label
                // still shows until the other bound is changed.
                if(dayFrom.before(dayTo) || dayFrom == dayTo) {
                    getExpensesList()
                }
            }
        }

        // The picker always opens on today, not on the currently chosen bound.
        fromDateView.setOnClickListener {
            showing = "from_date"
            val c = Calendar.getInstance()
            DatePickerDialog(requireActivity(), date, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(
                Calendar.DAY_OF_MONTH)).show()
        }
        toDateView.setOnClickListener {
            showing = "to_date"
            val c = Calendar.getInstance()
            DatePickerDialog(requireActivity(), date, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(
                Calendar.DAY_OF_MONTH)).show()
        }

        // Keep the currency prefix and at most two decimals in the value field
        val valueET = popupAdd.findViewById<TextInputEditText>(R.id.add_expense_value_et)
        // Starts the field with the currency prefix and the cursor after it.
        valueET.setText(currency)
        Selection.setSelection(valueET.text, valueET.text!!.length)
        // Each setText inside afterTextChanged runs this watcher again on the new text, so the
        // checks repeat until the text passes all three.
        valueET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Deleting into the prefix, or clearing the field as saveExpense does after a
                // save, replaces the whole text with just the currency.
                if(!s.toString().startsWith(currency)) {
                    valueET.setText(currency)
                    Selection.setSelection(valueET.text, valueET.text!!.length)
                }

                // With currency AUD, typing "AUD12.345" splits into "AUD12" and "345"; the third
                // decimal is dropped, leaving "AUD12.34".
                if(s.toString().split(".").size > 1 && s.toString().split(".")[1].length > 2) {
                    valueET.setText(s.toString().dropLast(1))
                    Selection.setSelection(valueET.text, valueET.text!!.length)
                }

                // A second dot, as in "AUD1.2.", gives three parts and the trailing dot is
                // removed.
                if(s.toString().split(".").size > 2) {
                    valueET.setText(s.toString().dropLast(1))
                    Selection.setSelection(valueET.text, valueET.text!!.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        popupAdd.findViewById<Button>(R.id.add_expense_save_b).setOnClickListener {
            // saveExpense only runs once Common.checkEmptyValidations accepts the form; the title
            // placeholder is checked separately inside saveExpense.
            if(Common.checkEmptyValidations(popupAdd.findViewById<ViewGroup>(R.id.add_expense_form))) {
                saveExpense()
            }
        }

        rv.adapter = expenseListAdapter

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.add_expense, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if(item.itemId == R.id.action_add_expense) {
            // Posted so the scroll runs after the now-visible popup has been laid out, bringing
            // the top of the form into view.
            scrollView.post{
                scrollView.fullScroll(ScrollView.FOCUS_UP)
            }
            popupAdd.visibility = View.VISIBLE
        }
        return super.onOptionsItemSelected(item)
    }

    fun openDetailPopup(expense: Expense) {
        popupDetail.findViewById<TextView>(R.id.fragment_expense_list_detail_title_TV).text = expense.title
        popupDetail.findViewById<TextView>(R.id.fragment_expense_list_detail_description_TV).text = expense.description
        popupDetail.findViewById<TextView>(R.id.fragment_expense_list_detail_currency_TV).text = currency
        // Two decimals are always shown, so a value of 12.5 reads as 12.50.
        popupDetail.findViewById<TextView>(R.id.fragment_expense_list_detail_value_TV).text = "%.2f".format(expense.value)
        popupDetail.findViewById<TextView>(R.id.fragment_expense_list_detail_created_at_TV).text = expense.created_at

        // Picasso loads the image URL asynchronously into the detail image view.
        Picasso.get().load(expense.image).into(popupDetail.findViewById<ImageView>(R.id.fragment_expense_list_detail_image_IV))

        scrollView.post{
            scrollView.fullScroll(ScrollView.FOCUS_UP)
        }
        popupDetail.visibility = View.VISIBLE
    }

    /**
     * Stores the picked date both as the label text and as the filter value for the bound named by
     * showing.
     */
    private fun updateLabel(myFormat: String) {
        if(showing == "from_date") {
            fromDateView.text = myFormat
            from_date = myFormat
        } else {
            toDateView.text = myFormat
            to_date = myFormat
        }
    }

    private fun saveExpense() {
        // The spinner's items are ExpenseTitle objects from the shared list, so the cast holds as
        // long as a row is selected, and the placeholder is always there to be selected.
        val title = popupAdd.findViewById<Spinner>(R.id.add_expense_title_TV).selectedItem as ExpenseTitle
        if(title.title == "Title") {
            Snackbar.make(
                requireView(),
                "Please select a title to continue.",
                Snackbar.LENGTH_SHORT
            ).show()
            return
        }

        // The dialog is dismissed in both the success and the error callback.
        val progressDialog = Common.progressDialog(requireActivity())
        progressDialog.show()

        // The value is sent without the currency prefix, so "AUD12.50" becomes "12.50"; the title
        // is sent by id, not by its visible name.
        APIConnect.getInstance(requireActivity()).addToRequestQueue(APIRequests.makeAddExpenseRequest(requireActivity(),
            (popupAdd.findViewById<Spinner>(R.id.add_expense_title_TV).selectedItem as ExpenseTitle).id,
            popupAdd.findViewById<TextInputEditText>(R.id.add_expense_description_et).text.toString(),
            popupAdd.findViewById<TextInputEditText>(R.id.add_expense_value_et).text.toString().removePrefix(currency),
            imagePath,
            { response ->
                progressDialog.dismiss()

                Log.i("Add Expense", response.toString())
                Snackbar.make(
                    requireView(),
                    response.getString("message"),
                    Snackbar.LENGTH_SHORT
                ).show()
                // Cleared so the next expense starts without an image.
                imagePath = null

                popupAdd.findViewById<Spinner>(R.id.add_expense_title_TV).setSelection(0)
                popupAdd.findViewById<TextInputEditText>(R.id.add_expense_description_et).setText("")
                // Emptying the value field triggers the watcher, which puts the currency prefix
                // back.
                popupAdd.findViewById<TextInputEditText>(R.id.add_expense_value_et).setText("")

                popupAdd.visibility = View.INVISIBLE

                // Reloads with the current filters so the new expense appears if it falls within
                // them.
                getExpensesList()
            },
            { error ->
                progressDialog.dismiss()

                Log.e("Add Expense Error", error.toString())
                Common.errorMessage(error)?.let { Snackbar.make(requireView(), it, Snackbar.LENGTH_SHORT).show() }
            }
        ))
    }

    /**
     * Public so it can be called from outside the fragment; each call builds the request from the
     * current from_date, to_date and title selection, so the filter state lives only in those
     * fields and the spinner.
     */
    fun getExpensesList() {
        val progressDialog = Common.progressDialog(requireActivity())
        progressDialog.show()

        var type_of_expense = ""
        // No selection, or the placeholder, leaves type_of_expense empty, which requests expenses
        // of every title.
        if(titleSelect.selectedItem != null && (titleSelect.selectedItem as ExpenseTitle).id != "0") {
            type_of_expense = (titleSelect.selectedItem as ExpenseTitle).id
        }

        APIConnect.getInstance(requireActivity())
                .addToRequestQueue(APIRequests.makeExpenseListRequest("", from_date, to_date, type_of_expense, requireActivity(),
                        { response ->
                            val arr = response.getJSONArray("expenses")
                            // created_at arrives as "yyyy-MM-dd HH:mm:ss" and is shown as, for
                            // example, "Mar 5, 2024 14:02:00". Locale.US keeps month names and
                            // parsing independent of the device locale.
                            val formatter = SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US)
                            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

                            // Cleared only once a response arrives, so on error the previous list
                            // stays on screen.
                            expenses.clear()

                            for(i in 0 until arr.length()) {
                                val date1 = inputFormat.parse(arr.getJSONObject(i).getString("created_at"))

                                // value arrives as a string and is converted with toFloat;
                                // created_at is parsed with inputFormat and rewritten with
                                // formatter before it reaches Expense.
                                expenses.add(Expense(arr.getJSONObject(i).getString("id"), arr.getJSONObject(i).getString("user_id"), arr.getJSONObject(i).getString("title"), arr.getJSONObject(i).getString("value").toFloat(), arr.getJSONObject(i).getString("description"), arr.getJSONObject(i).getString("image"), formatter.format(date1)))
                            }

                            // An empty result swaps the list for the explanatory message; a
                            // non-empty result restores the list and hides the message.
                            if(expenses.size == 0) {
                                requireView().findViewById<TextView>(R.id.expenses_empty_tv).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.expenses_empty_tv).text = "No expense found. Please tap on plus icon to add an expense."
                                view?.findViewById<RecyclerView>(R.id.fragment_expense_list_RV)?.visibility = View.GONE
                            } else {
                                requireView().findViewById<TextView>(R.id.expenses_empty_tv).visibility = View.GONE
                                view?.findViewById<RecyclerView>(R.id.fragment_expense_list_RV)?.visibility = View.VISIBLE
                            }

                            expenseListAdapter.notifyDataSetChanged()

                            progressDialog.dismiss()
                            Log.i("Expenses List", response.toString())
                        },
                        { error ->
                            progressDialog.dismiss()

                            // When Common.errorMessage yields null no Snackbar is shown and the
                            // error is only logged; the Snackbar anchors on the activity's content
                            // view rather than the fragment view.
                            Common.errorMessage(error)?.let {
                                Snackbar.make(requireActivity().findViewById(android.R.id.content), it, Snackbar.LENGTH_SHORT).show()
                            }
                            Log.e("Expenses List Error", error.toString())
                        }
                ))
    }

    private fun getExpensesTitles() {
        val progressDialog = Common.progressDialog(requireActivity())
        progressDialog.show()

        APIConnect.getInstance(requireActivity())
                .addToRequestQueue(APIRequests.makeExpenseTitlesRequest(requireActivity(),
                        { response ->
                            val arr = response.getJSONArray("expensesTitles")

                            // Rebuilt from scratch with the placeholder first, keeping index 0 as
                            // the no-title entry that both spinners and getExpensesList depend on.
                            titles.clear()
                            titles.add(ExpenseTitle("0", "Title"))

                            for(i in 0 until arr.length()) {
                                titles.add(ExpenseTitle(arr.getJSONObject(i).getString("id"), arr.getJSONObject(i).getString("name")))
                            }

                            titlesListAdapter.notifyDataSetChanged()
                            titlesListAdapter2.notifyDataSetChanged()

                            progressDialog.dismiss()
                            Log.i("Expense Titles List", response.toString())
                        },
                        { error ->
                            progressDialog.dismiss()

                            Common.errorMessage(error)?.let {
                                Snackbar.make(requireActivity().findViewById(android.R.id.content), it, Snackbar.LENGTH_SHORT).show()
                            }
                            Log.e("Expenses Title Error", error.toString())
                        }
                ))
    }

    /**
     * Item order matters: position 0 opens the gallery and position 1 the camera, matching the
     * array passed to setItems.
     */
    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(requireActivity())
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")
        pictureDialog.setItems(pictureDialogItems
        ) { _, which ->
            when (which) {
                0 -> dispatchOpenGalleryIntent()
                1 -> dispatchTakePictureIntent()
            }
        }
        pictureDialog.show()
    }

    private fun choosePhotoFromGallery(requestCode: Int) {
        // ACTION_PICK on the external images collection returns a content URI, which
        // onActivityResult turns into a file path.
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, requestCode)
    }

    private fun takePhotoFromCamera(requestCode: Int) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // With no app able to handle ACTION_IMAGE_CAPTURE, or when the file cannot be created, the
        // tap does nothing.
        if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                // createImageFile also records photoPath. onActivityResult reads that path because
                // a capture with EXTRA_OUTPUT writes to this file instead of returning the image
                // in the result intent.
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app is given a content URI from the FileProvider instead of a raw
                // file path.
                val photoURI = FileProvider.getUriForFile(requireActivity(),
                        "com.kvsoftsolutions.android.fileprovider",
                        photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, requestCode)
            }
        }
    }

    private fun dispatchTakePictureIntent() {
        // Check for the camera permission
        PermissionUtil.checkCameraPermission(requireActivity()) {
            // The launch is handed to PermissionUtil as a callback together with the activity.
            takePhotoFromCamera(REQUEST_TAKE_PHOTO)
        }
    }

    private fun dispatchOpenGalleryIntent() {
        // Check for the external storage permission
        PermissionUtil.checkExternalStoragePermission(requireActivity()) {
            choosePhotoFromGallery(REQUEST_SELECT_IMAGE_IN_ALBUM)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Check which request we're responding to
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // The captured file becomes the image to send; a cancelled capture keeps the earlier one
            imagePath = photoPath

            // Target size of the saved image
            val targetW = 1024
            val targetH = 1024

            // Decode the captured photo; a file that does not decode is sent as the camera left it
            val bitmap = BitmapFactory.decodeFile(imagePath) ?: return

            // Scale it, keeping its shape, and overwrite the file as JPEG
            val scaledBitmap = Common.scaleToFit(bitmap, maxOf(targetW, targetH))
            val bytes = ByteArrayOutputStream()
            // JPEG at quality 90; the compressed bytes then overwrite the same file the camera
            // wrote, so imagePath keeps pointing at it.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
            val bitmapdata = bytes.toByteArray()

            val fos = FileOutputStream(imagePath)
            fos.write(bitmapdata)
            fos.flush()
            fos.close()

        }

        if (requestCode == REQUEST_SELECT_IMAGE_IN_ALBUM && resultCode == Activity.RESULT_OK) {
            // Make sure the request was successful
            if (data?.data != null) {
                val contentURI = data.data
                // imagePath becomes whatever path Common.getPath returns for the picked content
                // URI.
                imagePath = Common.getPath(requireActivity(), contentURI!!)
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        // Remember the path of the photo file
        photoPath = image.absolutePath
        return image
    }

}
