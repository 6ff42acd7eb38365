/*
 * Shows two contact options. Tapping the call row opens the dialer with a fixed number already
 * entered. Tapping the email row offers a chooser of mail apps, prefilled with a fixed address,
 * subject and body. Neither action places a call or sends anything by itself; the user finishes it
 * in the other app.
 */
package com.solteto.mate4trade.commonfragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.solteto.mate4trade.R

class ContactUsFragment : Fragment() {
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_contact_us, container, false)


        view.findViewById<View>(R.id.contact_us_call_layout).setOnClickListener{
            val phone = "+15550100123"
            // ACTION_DIAL only fills in the number, so the app needs no phone-call permission.
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)) // Directly enters the number to dialer
            startActivity(intent)
        }

        view.findViewById<View>(R.id.contact_us_email_layout).setOnClickListener {
            // ACTION_SENDTO with a mailto URI limits the candidates to apps that handle email.
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "help@support.example", null))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject")
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Body")
            // The chooser lets the user pick a mail app each time instead of reusing a default.
            startActivity(Intent.createChooser(emailIntent, "Send email..."))
        }


        return view
    }


    companion object {

        @JvmStatic
        fun newInstance() = ContactUsFragment()
    }
}
