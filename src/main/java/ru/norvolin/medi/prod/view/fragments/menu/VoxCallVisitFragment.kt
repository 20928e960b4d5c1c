/*
 * Enables the consultation button from a remotely fetched call status and opens the call screen or
 * the visit history from it. On each resume the fragment sends a short status request for the
 * current journal. The reply is posted into voxCallNotify, whose observer re-checks the button
 * and, on mode "finished", navigates to history. Connectivity changes re-check the button through
 * onlineOffline. A click copies the credentials from the latest status into the fragment arguments
 * before starting the call screen.
 */
package ru.norvolin.medi.prod.view.fragments.menu

import android.os.Bundle
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import ru.norvolin.medi.prod.R
import ru.norvolin.medi.prod.network.JSONMethods
import ru.norvolin.medi.prod.network.apiBody.VoxCallOnlineBody
import ru.norvolin.medi.prod.network.apiResponse.GetVoxCallOnlineResponse
import ru.norvolin.medi.prod.service.SingletoneData
import ru.norvolin.medi.prod.view.BaseMethods

class VoxCallVisitFragment : VisitFragment() {

    private val voxCallEmpty = ""
    /**
     * The latest call status. Its value decides the button state and supplies the credentials read
     * on click.
     */
    val voxCallNotify: MutableLiveData<GetVoxCallOnlineResponse.Data> = MutableLiveData()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observerCurrentVoxCall()
        setupButConsultation()
    }

    private fun updateUI() {
        setButConsultationEnabled()
    }

    private fun observerCurrentVoxCall() {
        voxCallNotify.observe(viewLifecycleOwner, object : Observer<GetVoxCallOnlineResponse.Data> {
            override fun onChanged(data: GetVoxCallOnlineResponse.Data) {
                setButConsultationEnabled()
                // goToHistory switches to the UI thread itself, so this call needs no thread
                // handling here.
                if (data.mode == "finished") {
                    goToHistory()
                }
            }
        })
    }

    private fun setupButConsultation() {
        butConsultation?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // With no status received yet, each key is stored as null. When arguments is null,
                // nothing is stored.
                arguments?.putString("KEY_VOX_CALL_DOCTOR_REMOTE", voxCallNotify.value?.doctorRemote)
                arguments?.putString("KEY_VOX_CALL_USER", voxCallNotify.value?.pacientLocal)
                arguments?.putString("KEY_VOX_CALL_PASSWORD", voxCallNotify.value?.pacientPwd)
                arguments?.putString("KEY_VOX_ENDPOINT", voxCallNotify.value?.endpoint)
                // The button stays disabled until the next status or connectivity change
                // re-evaluates it, which blocks a second start from repeated taps.
                butConsultation?.isEnabled = false

                mNavigationManager?.startVoxCallFragment(
                    mContext.resources.getString(R.string.fragment_doctor_info),
                    arguments,
                    journal
                )
            }
        })
    }

    private fun isReadyVoxMode(): Boolean {
        return voxCallNotify.value?.mode == "ready"
    }

    private fun isInprocessVoxMode(): Boolean {
        return voxCallNotify.value?.mode == "inprocess"
    }

    private fun setButConsultationEnabled() {
        // For example, being connected with mode "inprocess" gives true, while mode "finished" or
        // no status yet gives false.
        val enabled = BaseMethods.hasConnection(mContext) && (isReadyVoxMode() || isInprocessVoxMode())
        butConsultation?.isEnabled = enabled
    }

    fun sendVoxCallOnlineRequestWith(lp: String) {
        // Without a patient or journal the request is skipped silently, and the status keeps its
        // old value.
        if (SingletoneData.getInstance().currentPatient == null || journal == null) {
            return
        }

        if (isOnline) {
            JSONMethods(context).setVoxCallOnline(
                VoxCallOnlineBody(journal?.id.toString(), voxCallEmpty, voxCallEmpty, voxCallEmpty, lp),
                object : JSONMethods.OnCompleteVoxCallOnlineData {
                    override fun onSuccess(data: GetVoxCallOnlineResponse.Data?) {
                        // postValue lets this callback deliver from any thread, with the observer
                        // running later on the main thread.
                        voxCallNotify.postValue(data)
                    }

                    // Failures are ignored, so the button keeps its previous state.
                    override fun onFail(code: Int) {}
                }
            )
        }
    }

    fun goToHistory() {
        // A detached fragment has no activity to run on, so navigation is skipped.
        if (activity == null) {
            return
        }

        requireActivity().runOnUiThread(object : Runnable {
            override fun run() {
                // The main screen is started first, and the after-visit screen then opens with the
                // journal in history mode.
                mNavigationManager?.startMain()
                val bundle = Bundle()
                bundle.putSerializable("key_journal", journal)
                bundle.putBoolean("history", true)
                mNavigationManager?.startAfterVisit(bundle)
            }
        })
    }

    override fun onlineOffline() {
        super.onlineOffline()
        updateUI()
    }

    override fun didConnectedToInternet() {
        onlineOffline()
    }

    override fun didDisconnectedFromInternet() {
        onlineOffline()
    }

    override fun onResume() {
        super.onResume()
        // The status is refreshed on every resume, so returning from the call screen re-evaluates
        // the button.
        sendVoxCallOnlineRequestWith(VoxCallOnlineBody.SHORT_REQUEST)
    }

    companion object {
        fun newInstance(): VoxCallVisitFragment {
            return VoxCallVisitFragment()
        }
    }
}
