package com.solteto.mate4trade.commonfragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.solteto.mate4trade.R
import com.solteto.mate4trade.models.ContractorProfile
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common
import com.squareup.picasso.Picasso

/**
 * This fragment is responsible for populating the Profile Information of a user
 */
class ProfileFragment : Fragment() {

    /**
     * Starts the profile request at once; the fields are filled and locked only when the response
     * arrives, so they stay editable until then.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_profile_contractor, container, false)

        getProfileData()
        // This is the profile edit button; editing is not offered here, it only
        // tells the user to contact the administrator.
        val editBtn: Button = view.findViewById(R.id.profile_edit_b)
        editBtn.setOnClickListener {
            Snackbar
                .make(view, getString(R.string.contact_administrator_profile_text), Snackbar.LENGTH_SHORT)
                .show()
        }

        return view
    }

    private fun getProfileData(){
        // The dialog is created but not shown here, unlike AttendanceFragment; both callbacks
        // dismiss it when the request finishes.
        val progressDialog = Common.progressDialog(requireActivity())

        val request = APIRequests.makeProfileRequest(requireActivity(), {
            progressDialog.dismiss()
            // A screen left before the reply arrived has no view to fill.
            if (view == null) return@makeProfileRequest

            // Every field below is read with getString/getJSONObject, so a missing key or a
            // missing nested countryAddressInfo object throws a JSONException inside this
            // callback.
            val userDetails = it.getJSONObject("userDetails")
            val contractorProfile = ContractorProfile(
                userDetails.getString("user_type"),
                userDetails.getString("name"),
                userDetails.getString("email"),
                userDetails.getString("phone_primary"),
                userDetails.getString("phone_secondary"),
                userDetails.getString("profile_pic"),
                userDetails.getJSONObject("countryAddressInfo").getJSONObject("countryDetails").getString("country_name"),
                userDetails.getJSONObject("countryAddressInfo").getJSONObject("countryDetails").getString("having"),
                userDetails.getJSONObject("countryAddressInfo").getJSONObject("countryDetails").getString("identification_type"),
                userDetails.getJSONObject("countryAddressInfo").getJSONObject("stateDetails").getString("state_name"),
                userDetails.getJSONObject("countryAddressInfo").getJSONObject("cityDetails").getString("city_name"),
                userDetails.getString("address")
            )
            // The full response is logged at info level, including the email, phone numbers and
            // address.
            Log.i("Contractor Profile", it.toString())

            // Load the profile image
            Picasso
                .get()
                .load(contractorProfile.profilePic)
                .into(this.requireView().findViewById<ImageView>(R.id.profile_image_iv))

            // Set name and phone numbers and other address fields
            this.requireView().findViewById<TextInputEditText>(R.id.profile_name_et).setText(contractorProfile.name)
            this.requireView().findViewById<TextInputEditText>(R.id.profile_phone_primary_et).setText(contractorProfile.phonePrimary)
            this.requireView().findViewById<TextInputEditText>(R.id.profile_phone_secondary_et).setText(contractorProfile.phoneSecondary)
            this.requireView().findViewById<TextInputEditText>(R.id.profile_country_et).setText(contractorProfile.country_name)
            this.requireView().findViewById<TextInputEditText>(R.id.profile_city_et).setText(contractorProfile.city)
            this.requireView().findViewById<TextInputEditText>(R.id.profile_state_et).setText(contractorProfile.state)
            this.requireView().findViewById<TextInputEditText>(R.id.profile_email_et).setText(contractorProfile.email)
            this.requireView().findViewById<TextInputEditText>(R.id.profile_address_et).setText(contractorProfile.address)

            // Once successfully fetched profile details, disable (make them non-editables) the views
            disableEditViews()
        }, { error ->
            // Error occurred in the API endpoint
            progressDialog.dismiss()
            // The Snackbar is anchored to the activity content view instead of the fragment view,
            // which the callback does not hold; a fragment that has left its activity has none.
            val rootView: View = activity?.findViewById(android.R.id.content) ?: return@makeProfileRequest
            Common.errorMessage(error)?.let { Snackbar.make(rootView, it, Snackbar.LENGTH_SHORT).show() }

            Log.e("Profile Error", error.toString())
        })
        // Queued through the shared APIConnect instance obtained from the activity, so the request
        // is not tied to this view's lifecycle.
        APIConnect.getInstance(requireActivity()).addToRequestQueue(request)
    }

    /** This will disable (Make the Edit text views un editable) of the UI
     */
    internal fun disableEditViews(){
        // requireView() throws if the view is gone, so this must only run while the fragment's
        // view exists.
        val rootView = requireView()

        val rootLL = rootView.findViewById<LinearLayout>(R.id.profile_layout)
        // touchables lists only views currently touchable under profile_layout, so an EditText
        // that is already not touchable is left as it is.
        val childViews = rootLL.touchables

        for (view in childViews) {
            if (view is EditText) {
                view.isEnabled = false

                // Clearing both focus flags as well as isEnabled keeps the field from taking focus
                // or opening the keyboard.
                view.isFocusable = false
                view.isFocusableInTouchMode = false  // user touches widget on the phone with touch screen
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment ProfileFragment.
         */
        @JvmStatic
        fun newInstance() = ProfileFragment()
    }
}
