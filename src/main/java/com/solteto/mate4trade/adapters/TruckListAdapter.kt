/*
 * Lists trucks with registration, make, model, a "T" counter and a capacity in the unit stored
 * under the "fleet_unit" preference. Each row has a driver spinner backed by the shared drivers
 * list and a link that opens MyTrucks. Binding fills the spinner, preselects the driver whose id
 * matches the truck's assigned_driver_id and stores that index in the truck's pos, or 0 if none
 * matches. Choices reach onSelectListener only after a touch-up on the spinner installs the
 * selection listener. The listener is cleared before preselection, so binding itself does not
 * report a choice.
 */
package com.solteto.mate4trade.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.recyclerview.widget.RecyclerView

import com.solteto.mate4trade.R
import com.solteto.mate4trade.activities.MyTrucks
import com.solteto.mate4trade.models.Truck
import com.solteto.mate4trade.models.TruckDriver

import kotlinx.android.synthetic.main.fragment_truck_list_item.view.*

class TruckListAdapter(
    val items: ArrayList<Truck>,
    val drivers: ArrayList<TruckDriver>,
    val context: Context
) : RecyclerView.Adapter<TruckListAdapter.ViewHolder>() {

    // This is read once at construction, so a unit changed later shows only in a new adapter.
    var units = PreferenceManager.getDefaultSharedPreferences(context).getString("fleet_unit","units")

    // While this is null, driver choices are ignored.
    var onSelectListener: OnItemSelectListener? = null
    var check = true
    // One value shared by the whole adapter, overwritten by each row bound.
    var spinnerPos = -1

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val tvName = view.fragment_truck_list_item_name_TV
        val tvMake = view.fragment_truck_list_item_make_TV
        val tvModel = view.fragment_truck_list_item_model_TV
        val tvCapacity = view.fragment_truck_list_item_capacity_TV
        val spinnerDriver = view.fragment_truck_list_item_driver_S
        var tvTruckCounter = view.fragment_truck_list_item_truck_number
        var tvViewJobs = view.tvViewJob
    }

    override fun getItemCount(): Int = items.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.fragment_truck_list_item,parent,false))

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvName.text = items[position].registration_number
        holder.tvMake.text = items[position].make
        holder.tvModel.text = items[position].model
        // The counter is 1-based: position 0 shows "T1".
        holder.tvTruckCounter.text = "T${position+1}"
        holder.tvCapacity.text = "${items[position].carrying_capacity} $units"

        // A recycled holder's listener belongs to its earlier truck.
        holder.spinnerDriver.onItemSelectedListener = null
        // A new ArrayAdapter is built on each bind, and ArrayAdapter shows each TruckDriver
        // through its toString.
        holder.spinnerDriver.adapter = ArrayAdapter(context,R.layout.simple_spinner_less_height,drivers)

        // Preselect an already assigned driver
        var flag = false
        for (driver in drivers){
            // For example, driver ids [4, 7, 9] with an assigned id of 7 select index 1 and set
            // pos to 1. If ids repeat, indexOfFirst picks the first match.
            if(driver.id == items[position].assigned_driver_id) {
                flag = true
                check = false
                holder.spinnerDriver.setSelection(
                    drivers.indexOfFirst { it.id == driver.id},
                    false
                )
                spinnerPos = drivers.indexOfFirst {
                    it.id == driver.id
                }
                items[position].pos = spinnerPos
            }
        }
        // With no matching driver, pos is 0, the index of the first entry in drivers.
        if (!flag) {
            spinnerPos = 0
            items[position].pos = spinnerPos
        }

        holder.spinnerDriver.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {

                //Handle events for spinner change when clicking on items
                holder.spinnerDriver.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(p0: AdapterView<*>?) { }

                    override fun onItemSelected(p0: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                        // The truck is taken from the holder's current adapterPosition. The last
                        // argument is the pos stored for the position captured at bind time.
                        onSelectListener?.onItemSelected(items[holder.adapterPosition], drivers[pos], holder.spinnerDriver, items[position].pos)
                    }
                }
            }
            // Returning false leaves the touch unconsumed, so the spinner still opens its
            // dropdown.
            false
        }

        holder.tvViewJobs.setOnClickListener {
            val intent = Intent(context, MyTrucks::class.java)
            // MyTrucks receives the truck's id and name as extras.
            intent.putExtra("id",items[position].id)
            intent.putExtra("name",items[position].name)
            context.startActivity(intent)
        }
    }

    interface OnItemSelectListener {
        fun onItemSelected(truck: Truck, driver: TruckDriver, spinner: Spinner, position: Int)
    }
}
