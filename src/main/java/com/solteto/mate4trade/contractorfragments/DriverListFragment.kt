/*
 * Shows the drivers fetched from the server and an inline popup form for registering a new one.
 * getDriverList asks for the list, refills the shared drivers list in place, reformats each
 * creation time, switches between the list and an empty message, and tells the lazily built
 * adapter to redraw. The options menu reveals the popup, and save validates the form before
 * calling registerDriver, which on success hides and clears the form and reloads the list. popup
 * is assigned in onCreateView, so the menu action and the register callback rely on the view
 * having been created first.
 */
package com.solteto.mate4trade.contractorfragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.solteto.mate4trade.R
import com.solteto.mate4trade.activities.MainActivity
import com.solteto.mate4trade.adapters.DriverListAdapter
import com.solteto.mate4trade.adapters.TrainingListAdapter
import com.solteto.mate4trade.models.Driver
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A simple [Fragment] subclass.
 */

class DriverListFragment : Fragment() {

    private lateinit var popup: View
    /**
     * The adapter is given this same list object, so getDriverList clears and refills it instead
     * of assigning a new list, which the adapter would never see.
     */
    private var drivers = ArrayList<Driver>()

    /**
     * Built on first read, which happens when onCreateView attaches it to the RecyclerView, so
     * activity is already attached at that point.
     */
    private val driverListAdapter by lazy {
        DriverListAdapter(
            drivers,
            activity!!,
            object : TrainingListAdapter.OnItemClickListener {

                // The position indexes drivers directly, so adapter order must match list order;
                // the host activity must be MainActivity for the cast to succeed.
                override fun onItemClicked(position: Int) {
                    val mainActivity = activity as MainActivity
                    mainActivity.addFragment("Driver Details",DriverDetailFragment.newInstance(drivers[position].id.toString()))
                }
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu is not called and the add-driver action never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_driver_list, container, false)
        val driverListRV = view.findViewById<RecyclerView>(R.id.fragment_driver_list_RV)

        // The request is asynchronous; the empty adapter is attached now and filled when the
        // response arrives.
        getDriverList()

        driverListRV.adapter = driverListAdapter

        popup = view.findViewById(R.id.fragment_driver_list_add_driver_layout)
        view.findViewById<View>(R.id.fragment_driver_list_add_driver_cancel_b).setOnClickListener {
            // Hiding the keyboard needs a window token, taken here from the focused view; with
            // nothing focused, there is no keyboard to hide.
            activity!!.apply {
                //Find the currently focused view, so we can grab the correct window token from it.
                val focusedView = activity!!.currentFocus
                if (focusedView != null) {
                    val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(focusedView.windowToken, 0)
                }
            }
            // Clearing the fields means a reopened popup starts empty.
            Common.clearForm(view.findViewById(R.id.add_driver_form))
            popup.visibility = View.INVISIBLE
        }
        view.findViewById<View>(R.id.add_driver_save_b).setOnClickListener {
            // Nothing is sent unless every field passes the empty check.
            if(Common.checkEmptyValidations(view.findViewById(R.id.add_driver_form)))
                registerDriver()
        }

        return view
    }

    private fun registerDriver() {

        val firstNameET = view!!.findViewById<TextInputEditText>(R.id.add_driver_first_name_et)
        val lastNameET = view!!.findViewById<TextInputEditText>(R.id.add_driver_last_name_et)
        val emailET = view!!.findViewById<TextInputEditText>(R.id.add_driver_email_et)
        val firstName = firstNameET.text.toString()
        val lastName = lastNameET.text.toString()
        val email = emailET.text.toString()
        // The dialog is dismissed in both the success and error callbacks, so it never outlives
        // the request.
        val progressDialog = Common.progressDialog(activity!!)

        progressDialog.show()

        APIConnect.getInstance(activity!!).addToRequestQueue(
            APIRequests.makeRegisterDriverRequest(activity!!,
                email,
                firstName,
                lastName,
                {
                    progressDialog.dismiss()
                    // A screen left before the reply arrived has nothing to show or reload.
                    if (activity == null) return@makeRegisterDriverRequest
                    activity!!.apply {
                        Snackbar.make(findViewById(android.R.id.content), it.getString("message"), Snackbar.LENGTH_SHORT).show()
                        Log.e("Driver Register", it.toString())
                    }
                    // Success hides the form and resets the three fields by hand, then reloads so
                    // the new driver shows up.
                    popup.visibility = View.INVISIBLE

                    firstNameET.setText("")
                    lastNameET.setText("")
                    emailET.setText("")
                    getDriverList()
                },
                {
                    progressDialog.dismiss()
                    activity?.apply {
                        // The error text is read from the JSON body of the failed response; a timeout
                        // has none.
                        Common.errorMessage(it)?.let { message -> Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show() }
                        Log.e("Driver Register Error", it.toString())
                    }

                }
            )
        )
    }

    /**
     * Public so it can be called again after a registration; every call shows its own progress
     * dialog and queues a fresh list request.
     */
    fun getDriverList(){

        val progressDialog = Common.progressDialog(activity!!)
        progressDialog.show()

        val request = APIRequests.makeDriverListRequest(activity!!,
            { response ->
                val driversJSON = response.getJSONArray("drivers")
                // Server times in the form year-month-day hours:minutes:seconds are reparsed and
                // shown as abbreviated month, day and year with the time dropped; Locale.US keeps
                // month names in English on any device.
                val postSdf = SimpleDateFormat("MMM d, yyyy", Locale.US)
                val preSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                // Clearing first stops a reload from duplicating entries.
                drivers.clear()
                for (i in 0 until  driversJSON.length()) {
                    val date = preSdf.parse(driversJSON.getJSONObject(i).getString("created_at"))

                    drivers.add(
                        Driver(
                            driversJSON.getJSONObject(i).getInt("id"),
                            driversJSON.getJSONObject(i).getString("name"),
                            postSdf.format(date)
                        )

                    )
                }
                // view? is used because the response can arrive after the fragment's view is gone;
                // an empty result shows the message and hides the list.
                if( drivers.size == 0){
                    view?.findViewById<TextView>(R.id.drivers_empty_tv)?.visibility = View.VISIBLE
                    view?.findViewById<RecyclerView>(R.id.fragment_driver_list_RV)?.visibility = View.GONE
                }
                else{
                    view?.findViewById<TextView>(R.id.drivers_empty_tv)?.visibility = View.GONE
                    view?.findViewById<RecyclerView>(R.id.fragment_driver_list_RV)?.visibility = View.VISIBLE
                }
                // Needed because the list was changed in place behind the adapter's back.
                driverListAdapter.notifyDataSetChanged()


                progressDialog.dismiss()
                Log.i("Drivers List", response.toString())

            },
            {
                // The error message shows only if errorMessage yields one, and only while an
                // activity is attached.
                progressDialog.dismiss()
                activity?.apply {
                    Common.errorMessage(it)?.let { message -> Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show() }
                    Log.e("Driver List Error", it.toString())
                }
            }
        )
        // Requests share one queue obtained from APIConnect.getInstance.
        APIConnect.getInstance(activity!!).addToRequestQueue(request)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.add_driver, menu)
    }

    /**
     * Only the add-driver action is handled, by revealing the popup; the result of super is
     * returned in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.action_add_driver -> {
                popup.visibility = View.VISIBLE
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        /**
         * Takes no arguments, so the fragment carries no state in a Bundle.
         */
        @JvmStatic
        fun newInstance() =
            DriverListFragment()
    }
}
