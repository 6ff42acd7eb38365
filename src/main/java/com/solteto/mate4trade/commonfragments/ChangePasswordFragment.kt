/*
 * Lets the user change their password. The button reads the current, new and confirm fields and
 * passes them to changePassword. changePassword rejects a mismatch at once; otherwise it shows a
 * progress dialog and queues a change-password request on the shared APIConnect queue. Both
 * callbacks dismiss the dialog first, then report through a Snackbar on the activity content view.
 */
package com.solteto.mate4trade.commonfragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.android.volley.error.ParseError
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.solteto.mate4trade.R
import com.solteto.mate4trade.utils.APIConnect
import com.solteto.mate4trade.utils.APIRequests
import com.solteto.mate4trade.utils.Common

class ChangePasswordFragment : Fragment() {


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_change_password, container, false)
        val button = view.findViewById<Button>(R.id.change_password_b)
        button.setOnClickListener {
            // The fields are read when the button is tapped, not when the view is built, so they
            // hold what the user has typed.
            val currentPassword = view.findViewById<TextInputEditText>(R.id.change_password_current_et).text.toString()
            val newPassword = view.findViewById<TextInputEditText>(R.id.change_password_password_et).text.toString()
            val confirmPassword = view.findViewById<TextInputEditText>(R.id.change_password_confirm_password_et).text.toString()
            changePassword(currentPassword,newPassword,confirmPassword)
        }
        return view
    }

    private fun changePassword(
            current_password: String,
            new_password: String,
            confirmPassword: String
    ){
        // A mismatch stops here, before any dialog or request. The fragment view exists at this
        // point, because this runs from a click on it.
        if (confirmPassword != new_password){
            Snackbar.make(view!!,"New Password and confirm password do not match!", Snackbar.LENGTH_SHORT).show()
            return
        }
        // The dialog is shown before the request is queued, and each of the two callbacks below
        // must dismiss it, or it stays on screen.
        val dialog = Common.progressDialog(activity!!)
        dialog.show()

        APIConnect.getInstance(activity!!).addToRequestQueue(
                APIRequests.makeChangePasswordRequest(
                activity!!,
                current_password,
                new_password,
                {

                    dialog.dismiss()


                    Log.i("Change Password", it.toString())
                    // The Snackbar is attached to the activity content view, because the fragment
                    // view may be gone by the time the callback fires; a fragment that has left its
                    // activity has none to show it in.
                    val content = activity?.findViewById<View>(android.R.id.content) ?: return@makeChangePasswordRequest
                    Snackbar.make(content,"Changed Password Successfully", Snackbar.LENGTH_SHORT).show()

                },
                {

                    dialog.dismiss()
                    val content = activity?.findViewById<View>(android.R.id.content) ?: return@makeChangePasswordRequest
                    // A Volley ParseError is reported as the new password being the same as the
                    // current one. Every other error goes through Common.errorMessage.
                    if (it is ParseError){
                        Snackbar.make(content,"New password cannot be same as current password", Snackbar.LENGTH_SHORT).show()
                    } else {
                        // A missing response, a non-JSON body or no "message" shows nothing.
                        Common.errorMessage(it)?.let { error -> Snackbar.make(content, error, Snackbar.LENGTH_SHORT).show() }
                    }

                    Log.e("Change Password Error", it.toString())

                }
        ))

    }

        /**
         * newInstance takes no arguments, so the fragment needs no Bundle set up before use.
         */
        companion object {
        @JvmStatic
        fun newInstance() = ChangePasswordFragment()
    }
}
