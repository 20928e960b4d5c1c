/*
 * Base activity for the app's screens, giving them shared dialogs, navigation and handling of
 * failure codes. onCreate registers the instance in SingletoneData and the companion fields, then
 * builds the DB, navigation and JSON helpers that the other methods use. onResume compares the
 * notification permission with the value saved in SingletoneData and, if it changed while a
 * patient is selected, sends the settings again. Every dialog helper ends in one of the two
 * showAlert overloads. onFail turns result codes from JSONMethods into an alert, the splash screen
 * or the auth screen, and dispatchTouchEvent hides the keyboard on any touch.
 */
package ru.norvolin.medi.prod.view.Activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil

import ru.norvolin.medi.prod.R
import ru.norvolin.medi.prod.data.DBMethods
import ru.norvolin.medi.prod.network.JSONMethods
import ru.norvolin.medi.prod.network.api.ResultCodes
import ru.norvolin.medi.prod.network.apiBody.SettingsBody
import ru.norvolin.medi.prod.network.apiResponse.LogoutResponse
import ru.norvolin.medi.prod.service.NavigationManager
import ru.norvolin.medi.prod.service.SingletoneData

/**
 * Subclasses receive JSONMethods failures through onFail, which is overridden here, so each screen
 * gets the same session and error handling.
 */
open class ParentActivity : AppCompatActivity(), JSONMethods.OnCompleteBase {
    /**
     * Holds the application context, not the activity, so dialogs are built with
     * this@ParentActivity instead.
     */
    @JvmField
    var mContext: Context? = null
    @JvmField
    var navigationManager: NavigationManager? = null
    @JvmField
    var dbMethods: DBMethods? = null

    @JvmField
    var jsonMethods: JSONMethods? = null

    /**
     * Button callbacks for showAlert; each one runs after the dialog has been cancelled.
     */
    interface OnCompleteVoid{
        fun onPositiveButton()
        fun onNegativeButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity registers itself globally before its helpers are built; mSelf is set last
        // and is replaced by whichever activity was created most recently.
        SingletoneData.getInstance().currentActivity = this
        ParentActivity.applicationContext = applicationContext

        mContext = applicationContext
        dbMethods = DBMethods(this)
        navigationManager = NavigationManager(mContext)

        jsonMethods = JSONMethods(this)

        mSelf = this
    }

    /**
     * The stored value must be read before isSettingsPushEnabled runs, because that getter
     * overwrites it. Example: stored true and the user turns notifications off, so the getter
     * returns false and saves false; the values differ, and with a patient selected the settings
     * are sent once. On the next resume both values are false and nothing is sent.
     */
    override fun onResume() {
        super.onResume()
        val currentSettingsPushEnabled: Boolean = SingletoneData.getInstance().settingsPushEnabled
        val recentSettingsPushEnabled = isSettingsPushEnabled
        val currentPatient = SingletoneData.getInstance().currentPatient
        if(currentSettingsPushEnabled != recentSettingsPushEnabled && currentPatient != null) {
            activatedApp()
        }
    }

    /**
     * Success needs no action; failure codes go to this activity's onFail, so session errors from
     * this request can show alerts or change screens.
     */
    private fun activatedApp() {
        val jsonMethod = JSONMethods(mContext)
        jsonMethod.setSettings(SettingsBody.settingsBody, object : JSONMethods.OnCompleteVoid {
            override fun onSuccess() {

            }

            override fun onFail(code: Int) {
                this@ParentActivity.onFail(code)
            }
        })
    }

    /**
     * This getter has a side effect: it saves the current permission in SingletoneData. Without a
     * context it returns false and saves nothing.
     */
    private val isSettingsPushEnabled: Boolean
        get() {
            val appContext = mContext?.applicationContext ?: return false
            val isSettingsPushEnabled: Boolean = NotificationManagerCompat.from(appContext).areNotificationsEnabled()
            SingletoneData.getInstance().settingsPushEnabled = isSettingsPushEnabled
            return isSettingsPushEnabled
        }

    fun showExitAuthAlert() {
        val message = resources.getString(R.string.main_alert_text_exit)
        val cancel = resources.getString(R.string.main_alert_text_exit_cancel)
        val ok = resources.getString(R.string.main_alert_text_exit_ok)
        showToAuthAlertExit(message, cancel, ok)
    }

    /**
     * The dialog has only the OK button and cannot be cancelled, so the only way out is the auth
     * screen.
     */
    fun showSessionFailedAlert() {
        val message = resources.getString(R.string.splash_text_session_faild)
        val ok = resources.getString(R.string.splash_text_session_close)
        showToAuthAlert(message, null, ok, object : OnCompleteVoid {
            override fun onPositiveButton() {
                this@ParentActivity.openAuth()
            }

            override fun onNegativeButton() {

            }
        })
    }

    /**
     * Only a closing button is shown, and pressing it does nothing beyond dismissing the dialog.
     */
    fun showAnyFailedAlert() {
        val message = resources.getString(R.string.message_any_faild)
        val cancel = resources.getString(R.string.message_any_faild_close)
        showToAuthAlert(message, null, cancel, object : OnCompleteVoid {
            override fun onPositiveButton() {

            }

            override fun onNegativeButton() {

            }
        })
    }

    /**
     * The four-argument showAlert is used, so the title string becomes the message. With no cancel
     * button the user cannot dismiss the dialog and can only leave for the store.
     */
    fun showVersionUpdateAlert() {
        val title = resources.getString(R.string.message_version_failed)
        val update = resources.getString(R.string.message_version_failed_update)
        showAlert(title, null, update, object : OnCompleteVoid {
            override fun onPositiveButton() {
                finish()
                goToMarket()
            }

            override fun onNegativeButton() {

            }
        })
    }

    /**
     * The store is chosen by whether Google Play services are available. Each branch first tries
     * the store app's URI scheme and falls back to a web page when no activity handles it. The
     * fallback call is not inside a try block.
     */
    private fun goToMarket() {
        if (hasGoogleServices()) {
            val appPackageName = packageName
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
        } else {
            val appPackageName = packageName
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("appmarket://details?id=$appPackageName")
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://appgallery.cloud.huawei.com/marketshare/app/APPGALLERY_APP_ID")
                    )
                )
            }
        }
    }

    /**
     * A null context counts as no Play services.
     */
    private fun hasGoogleServices(): Boolean {
        val googlePlayStatus = mContext?.let {
            GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                it)
        }
        return googlePlayStatus != null && googlePlayStatus == ConnectionResult.SUCCESS
    }

    fun showToAuthAlert(message: String?, cancel: String?, ok: String?, listener: OnCompleteVoid?) {
        showAlert(message, cancel, ok, listener)
    }

    /**
     * On confirm, local data is cleared first: the saved "pass" is emptied, the patient index is
     * set to -1 and the patients are removed from the database. The logout request is sent after
     * that. The session is cleared and the auth screen opened only when logout succeeds. On
     * failure the local data is still gone, but the user stays on the current screen.
     */
    fun showToAuthAlertExit(message: String?, cancel: String?, ok: String?) {
        showAlert(message, cancel, ok, object : OnCompleteVoid {
            override fun onPositiveButton() {
                val editor = mContext?.getSharedPreferences("preferences", Context.MODE_PRIVATE)?.edit()
                editor?.putString("pass", "")
                editor?.apply()
                SingletoneData.getInstance().setCurrentPatientIndex(-1)
                dbMethods?.removePatients()
                val jsonMethods = JSONMethods(mContext)
                jsonMethods.logout(object: JSONMethods.OnCompleteLogout {
                    override fun onSuccess(logoutResponse: LogoutResponse) {
                        jsonMethods.clearAuthSession()
                        openAuth()
                    }

                    override fun onFail(code: Int) {

                    }
                })

            }

            override fun onNegativeButton() {

            }

        })
    }

    fun openAuth() {
        navigationManager?.openAuth()
    }

    fun endSession() {
        navigationManager?.openSplash()
    }

    /**
     * If at least one button is given, the dialog cannot be cancelled by back or an outside tap;
     * with neither button it can. Button colours are set after show() because getButton returns
     * the buttons only once the dialog has been shown.
     */
    fun showAlert(text: String?, cancel: String?, ok: String?, listener: OnCompleteVoid?) {
        val builder = AlertDialog.Builder(this@ParentActivity)
        builder.setMessage(text)
        if (cancel != null || ok != null) {
            builder.setCancelable(false)
        }
        if (cancel != null) {
            builder.setNegativeButton(cancel) { di, i ->
                di.cancel()
                listener?.onNegativeButton()
            }
        }
        if (ok != null) {
            builder.setPositiveButton(ok) { di, i ->
                di.cancel()
                listener?.onPositiveButton()
            }
        }
        val alert = builder.create()
        alert.show()
        if (cancel != null) {
            alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(resources.getColor(R.color.colorDarkishBlue))
        }
        if (ok != null) {
            alert.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(resources.getColor(R.color.colorDarkishBlue))
        }
    }

    /**
     * Same behaviour as the overload above, with a title added above the message.
     */
    fun showAlert(
        title: String?,
        text: String?,
        cancel: String?,
        ok: String?,
        listener: OnCompleteVoid?
    ) {
        val builder = AlertDialog.Builder(this@ParentActivity)
        builder.setTitle(title)
        builder.setMessage(text)
        if (cancel != null || ok != null) {
            builder.setCancelable(false)
        }
        if (cancel != null) {
            builder.setNegativeButton(cancel) { di, i ->
                di.cancel()
                listener?.onNegativeButton()
            }
        }
        if (ok != null) {
            builder.setPositiveButton(ok) { di, i ->
                di.cancel()
                listener?.onPositiveButton()
            }
        }
        val alert = builder.create()
        alert.show()
        if (cancel != null) {
            alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(resources.getColor(R.color.colorDarkishBlue))
        }
        if (ok != null) {
            alert.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(resources.getColor(R.color.colorDarkishBlue))
        }
    }

    /**
     * On every touch, a focused view loses the soft keyboard before the event is dispatched
     * normally, so tapping anywhere closes the keyboard.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (this@ParentActivity.currentFocus != null) {
            val inputMethodManager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(
                this@ParentActivity.currentFocus?.windowToken,
                0
            )
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Codes that match none of these branches are ignored. The silent session failure and the
     * missing-parameter code both go back to splash without a dialog.
     */
    override fun onFail(code: Int) {
        if(code == ResultCodes.ERROR_SESSION_FAILED) {
            showSessionFailedAlert()
        } else if(code == ResultCodes.ERROR_SESSION_FAILED_SILENCE) {
            endSession()
        } else if (code == ResultCodes.CODE_ERROR_PARAMETR_IS_MISSING) {
            endSession()
        } else if (code == ResultCodes.CODE_ERROR_ANY_FAULT) {
            showAnyFailedAlert()
        } else if(code == ResultCodes.CODE_ERROR_REQUEST) {
            openAuth()
        }
    }

    /**
     * Each activity's onCreate overwrites both static fields, so they always refer to the latest
     * created activity and its application context.
     */
    companion object {
        @JvmField
        var mSelf: FragmentActivity? = null
        @JvmField
        var applicationContext: Context? = null

        /**
         * Does nothing when no view has focus or the focused view has no window token.
         */
        @JvmStatic
        fun hideSoftKeyboard(activity: FragmentActivity) {
            val imm =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (activity.currentFocus != null && activity.currentFocus?.windowToken != null && imm != null) {
                imm.hideSoftInputFromWindow(activity.currentFocus?.windowToken, 0)
            }
        }
    }
}
