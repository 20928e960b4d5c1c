/*
 * Shows the app's version text, a button that opens a rate-the-app link, and an account-deletion
 * action. onCreateView finds the views, fills the version text and then calls initListeners, which
 * attaches click handlers only to views that were found. Deleting asks for confirmation and
 * deregisters on the server. On success it clears the stored session and returns to the auth
 * screen.
 */
package ru.norvolin.medi.prod.view.fragments.menu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import kotlin.jvm.JvmStatic

import ru.norvolin.medi.prod.R
import ru.norvolin.medi.prod.network.JSONMethods
import ru.norvolin.medi.prod.service.NavigationManager
import ru.norvolin.medi.prod.service.SingletoneData
import ru.norvolin.medi.prod.view.Activity.ParentActivity
import ru.norvolin.medi.prod.view.fragments.ParentFragment

// ---- Фрагмент "О программе" ----
class AboutFragment : ParentFragment() {

    var textVersion: TextView? = null
    var rateappButton: Button? = null
    var deleteAccountButton: TextView? = null

//    ---------- ---------- ---------- Основное ---------- ---------- ----------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view =  inflater.inflate(R.layout.fragment_about, container, false)
        textVersion = view.findViewById(R.id.textVersion)
        rateappButton = view.findViewById(R.id.butRateApp)
        deleteAccountButton = view.findViewById(R.id.btnDeleteAccount)

        textVersion?.let {
            // The version label is the resource prefix followed by the build and version string
            // held in the singleton.
            val fullString = mContext.resources.getString(R.string.about_info_vers) + SingletoneData.getInstance().buildWithVersion
            it.text = fullString
        }
        initListeners()

        return view
    }

    fun initListeners(){
        rateappButton?.let {
            it.setOnClickListener {
                // The link text comes from a string resource and is opened by whatever activity
                // handles ACTION_VIEW for that URI.
                val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.about_button_rateapp_link)))
                startActivity(marketIntent);
            }
        }

        deleteAccountButton?.let {
            it.setOnClickListener {
                (requireActivity() as ParentActivity).showAlert(
                    getString(R.string.delete_account_question),
                    getString(R.string.delete_account_description),
                    getString(R.string.main_alert_text_exit_cancel),
                    getString(R.string.main_alert_text_exit_ok), object: ParentActivity.OnCompleteVoid {
                        override fun onPositiveButton() {
                            // A new JSONMethods is built for the request, while clearing the
                            // session uses the inherited jsonMethods.
                            JSONMethods(requireContext()).deregister(object: JSONMethods.OnCompleteVoid {
                                override fun onSuccess() {
                                    jsonMethods.clearAuthSession()
                                    NavigationManager(mContext).openAuth()
                                }

                                override fun onFail(code: Int) {
                                    // Passes the error code to the fragment's own onFail,
                                    // qualified so that the callback's onFail isn't called
                                    // recursively.
                                    this@AboutFragment.onFail(code)
                                }

                            })
                        }
                        // Cancelling leaves the account untouched.
                        override fun onNegativeButton() {}
                    })

            }
        }


    }
    companion object {
        @JvmStatic
        fun newInstance(): AboutFragment {
            return AboutFragment()
        }
    }
}
