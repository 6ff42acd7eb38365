/*
 * Shows the contractor's trucks in a list, with a driver spinner on each row, and reloads the list
 * from the server each time the fragment resumes. getTruckList fetches trucks and drivers, refills
 * two lists shared with the adapter, switches the empty-state label, and points the adapter's
 * selection listener at assignDriverToTruck. A successful assignment calls getTruckList again, so
 * the rows show the server's current state. Each request shows a progress dialog until its reply
 * or error arrives, and the options menu opens the add-truck screen.
 */
package com.solteto.mate4trade.contractorfragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.solteto.mate4trade.R
import com.solteto.mate4trade.activities.MainActivity
import com.solteto.mate4trade.adapters.TruckListAdapter
import com.solteto.mate4trade.models.Truck
import com.solteto.mate4trade.models.TruckDriver
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common

class TruckListFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(): TruckListFragment {
            return TruckListFragment()
        }
    }

    /**
     * The adapter gets these exact list instances once, so each reload has to clear and refill
     * them in place rather than replace them.
     */
    private val trucks = ArrayList<Truck>()
    private val drivers = ArrayList<TruckDriver>()
    private var recyclerView: RecyclerView? = null

    /**
     * The adapter is built on first access, which happens in the first successful list response,
     * and is reused by every later reload.
     */
    private val truckListAdapter by lazy {
        TruckListAdapter(trucks, drivers, activity!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_truck_list, container, false)
        // The view is kept in a field because the response callbacks set its adapter and
        // visibility after onCreateView has returned.
        recyclerView = view.findViewById(R.id.fragment_truck_list_RV)
        return view
    }

    /**
     * Sends one truck/driver pair to the server, and on success reloads the whole list instead of
     * patching the row. The spinner and position arguments are passed in but not read here. The
     * driver id can be the literal string "null" from the Unassign entry, and it is sent as given.
     */
    private fun assignDriverToTruck(
        truckId: String,
        driverId: String,
        spinner: Spinner,
        position: Int
    ) {
        val dialog = Common.progressDialog(activity!!)
        dialog.show()
        val request = APIRequests
            .makeAssignDriverRequest(
                truckId,
                driverId,
                activity!!,
                { response ->
                    dialog.dismiss()
                    // A screen left before the reply arrived has nothing to show or reload.
                    val content = activity?.findViewById<View>(android.R.id.content) ?: return@makeAssignDriverRequest
                    Snackbar.make(content, response.getString("message"), Snackbar.LENGTH_SHORT).show()
                    Log.i("Assign Driver", response.toString())
                    getTruckList()
                },
                { error ->
                    dialog.dismiss()
                    // Shows the server's "message" field from the error body; a timeout or a body
                    // that is not JSON with that field is only logged.
                    val content = activity?.findViewById<View>(android.R.id.content) ?: return@makeAssignDriverRequest
                    Common.errorMessage(error)?.let { Snackbar.make(content, it, Snackbar.LENGTH_SHORT).show() }
                    Log.e("Assign Driver Error", error.toString())
                })
        // Nothing is sent until the request is queued, and both callbacks run later.
        APIConnect.getInstance(activity!!).addToRequestQueue(request)
    }

    /**
     * Each call starts a new request with its own dialog, so a resume and an assignment finishing
     * close together can produce two reloads in a row.
     */
    private fun getTruckList() {
        val dialog = Common.progressDialog(activity!!)
        dialog.show()
        val request = APIRequests
            .makeTruckListRequest(
                activity!!,
                { response ->
                    // A screen left before the reply arrived has no list to fill.
                    if (view == null) { dialog.dismiss(); return@makeTruckListRequest }
                    val trucksJSON = response.getJSONArray("fleets")
                    val driversJSON = response.getJSONArray("drivers")
                    // Clearing first keeps trucks and drivers from earlier loads out of the list.
                    // No change notification is sent anywhere, so detaching the adapter here and
                    // attaching it again below makes the RecyclerView rebuild every row from the
                    // refilled lists.
                    trucks.clear()
                    drivers.clear()
                    recyclerView?.adapter = null
                    for (i in 0 until trucksJSON.length()) {
                        // Each "fleets" entry becomes one Truck, in server order. For example,
                        // three entries give three rows.
                        trucks += Truck(
                            trucksJSON.getJSONObject(i).getString("id"),
                            trucksJSON.getJSONObject(i).getString("user_id"),
                            trucksJSON.getJSONObject(i).getString("name"),
                            trucksJSON.getJSONObject(i).getString("registration_number"),
                            trucksJSON.getJSONObject(i).getString("registration_state"),
                            trucksJSON.getJSONObject(i).getString("registration_expiry"),
                            trucksJSON.getJSONObject(i).getString("vin_number"),
                            trucksJSON.getJSONObject(i).getString("engine_number"),
                            trucksJSON.getJSONObject(i).getString("make"),
                            trucksJSON.getJSONObject(i).getString("model"),
                            trucksJSON.getJSONObject(i).getDouble("carrying_capacity"),
                            trucksJSON.getJSONObject(i).getString("transmission"),
                            trucksJSON.getJSONObject(i).getString("vehicle_insurance"),
                            trucksJSON.getJSONObject(i).getString("vehicle_insurance_expiry"),
                            trucksJSON.getJSONObject(i).getString("assigned_driver_name"),
                            trucksJSON.getJSONObject(i).getString("assigned_driver_id"),
                            trucksJSON.getJSONObject(i).getString("status"),
                            trucksJSON.getJSONObject(i).getString("created_at"),
                            trucksJSON.getJSONObject(i).getString("updated_at"),
                            trucksJSON.getJSONObject(i).getString("deleted_at"),
                            0
                        )
                    }
                    // With zero trucks, only the empty-state label is shown. With any trucks, only
                    // the list is shown.
                    if (trucks.size == 0) {
                        view!!.findViewById<TextView>(R.id.trucks_empty_tv).visibility = View.VISIBLE
                        recyclerView?.visibility = View.GONE
                    } else {
                        view!!.findViewById<TextView>(R.id.trucks_empty_tv).visibility = View.GONE
                        recyclerView?.visibility = View.VISIBLE
                    }

                    // Two fixed entries always head the driver list, ahead of the server's
                    // drivers. With two drivers from the server, the spinner holds four entries,
                    // and the real drivers sit at index 2 and 3.
                    drivers += TruckDriver("-1", "Select Driver")
                    drivers += TruckDriver("null", "Unassign")
                    for (i in 0 until driversJSON.length()) {
                        drivers += TruckDriver(
                            driversJSON.getJSONObject(i).getString("id"),
                            driversJSON.getJSONObject(i).getString("name")
                        )
                    }
                    Log.i("Drivers", truckListAdapter.drivers.toString())
                    recyclerView?.adapter = truckListAdapter
                    // The listener is set again on every load, which replaces the one from the
                    // previous load.
                    truckListAdapter.onSelectListener = object: TruckListAdapter.OnItemSelectListener {
                        override fun onItemSelected(truck: Truck, driver: TruckDriver, spinner: Spinner, position: Int) {
                            // Choosing the "Select Driver" placeholder sends no request.
                            if (driver.id == "-1") {
                                return
                            }
                            assignDriverToTruck(truck.id, driver.id, spinner, position)
                        }
                    }
                    dialog.dismiss()
                    Log.i("Trucks List", response.toString())
                },
                { error ->
                    dialog.dismiss()
                    // The list fetch handles errors the same way as the assignment request.
                    val content = activity?.findViewById<View>(android.R.id.content) ?: return@makeTruckListRequest
                    Common.errorMessage(error)?.let { Snackbar.make(content, it, Snackbar.LENGTH_SHORT).show() }
                    Log.e("Truck List Error", error.toString())
                }
            )
        APIConnect.getInstance(activity!!).addToRequestQueue(request)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.add_truck, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The cast assumes the host activity is a MainActivity. The result still goes to super, so
        // this method returns whatever super returns.
        if (item.itemId == R.id.action_add_truck) {
            (activity as MainActivity).addFragment("Add Truck", AddTruckFragment.newInstance())
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means trucks added on the add-truck screen appear when the
        // user comes back here.
        getTruckList()
    }
}
