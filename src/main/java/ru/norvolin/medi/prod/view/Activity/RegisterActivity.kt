/*
 * Drives the first sign-up step: the user types a ten-digit phone number into a masked field,
 * ticks the rules checkbox and taps the button that sends the number, prefixed with 7, through
 * jsonMethods. The activity is its own completion callback. onSuccess forwards both phone forms to
 * RegisterActivityStageTwo, and onFail turns the error code into a message taken from a string
 * array. Every text edit or checkbox change re-runs updateButtonEnabled and hides any earlier
 * error. Keyboard visibility swaps the info text and the field's hint.
 */
package ru.norvolin.medi.prod.view.Activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import android.content.Intent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import ru.norvolin.medi.prod.R
import ru.norvolin.medi.prod.network.JSONMethods
import ru.norvolin.medi.prod.network.apiBody.SignupBody
import ru.norvolin.medi.prod.service.tools.MaskedEditText
import ru.norvolin.medi.prod.view.BaseMethods

class RegisterActivity : ParentActivity(), JSONMethods.OnCompleteVoid {

    var mActionBar: ActionBar? = null

    //Init Views
    var editPhone: MaskedEditText? = null
    var butGetPass: Button? = null
    var relDownload: RelativeLayout? = null
    var textRules: TextView? = null

    var textFailedPass: TextView? = null

    var textRegPhoneInfo: TextView? = null
    var viewSeparator: View? = null

    var checkBoxRules: CheckBox? = null

    var errors: List<String>? = null

    /**
     * Both phone forms are set on each button tap and read later in onSuccess, so they always
     * describe the most recent request.
     */
    private var strPhoneShort: String? = null
    private var strPhoneLong: String? = null

    companion object {

        /**
         * Counts raw digits only, with mask characters excluded; the button is enabled only at
         * exactly this length.
         */
        const val CORRECT_PHONE_LENGHT = 10

        /**
         * Hides the keyboard of whatever view currently has focus; with no focused view, a null
         * token is passed.
         */
        fun hideSoftKeyboard(activity: AppCompatActivity){
            val inputMethodManager = activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(
                    activity.currentFocus?.windowToken, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register)

        //setup toolbar
        setSupportActionBar(findViewById(R.id.toolbar_actionbar) as Toolbar)

        //setup actionbar
        mActionBar = supportActionBar

        // Loaded here so that onFail can index it by error code once a request completes.
        errors = listOf(*resources.getStringArray(R.array.errors))

        if (mActionBar != null) {
            mActionBar!!.setHomeButtonEnabled(true)
        }
        if (mActionBar != null) {
            mActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        init()
    }

    private fun init() {

        relDownload = findViewById(R.id.relDownload) as RelativeLayout

        editPhone = findViewById(R.id.editPhone) as MaskedEditText
        // The saved phone is filled in before the TextWatcher below is attached, so this prefill
        // does not run updateButtonEnabled.
        updatePhone()

        butGetPass = findViewById(R.id.butAuth) as Button

        textRules = findViewById(R.id.textRules) as TextView
        textFailedPass = findViewById(R.id.textFailedPass) as TextView
        textRegPhoneInfo = findViewById(R.id.textRegPhoneInfo) as TextView
        viewSeparator = findViewById(R.id.viewSeparator)

        checkBoxRules = findViewById(R.id.checkBoxRules) as CheckBox

        editPhone?.setOnEditorActionListener(onEditorActionListener)

        KeyboardVisibilityEvent.setEventListener(
                this,
                object : KeyboardVisibilityEventListener {
                    override fun onVisibilityChanged(isOpen: Boolean) {
                        if (isOpen) {
                            textRegPhoneInfo?.visibility = View.GONE
                            viewSeparator?.visibility = View.GONE
                            // When the keyboard opens on a focused field with no digits, the hint
                            // is cleared and the text is reset.
                            if (editPhone?.hasFocus() == true &&
                                editPhone?.rawText?.length == 0)
                            {
                                editPhone?.hint = ""
                                editPhone?.setText("")
                            }
                        }
                        else {
                            textRegPhoneInfo?.visibility = View.VISIBLE
                            viewSeparator?.visibility = View.VISIBLE
                            // When the keyboard closes with no digits, the hint is restored and
                            // focus is dropped, whether or not the field had focus.
                            if (editPhone?.rawText?.length == 0)
                            {
                                editPhone?.hint = resources.getString(R.string.auth_editetext_phone_hint)
                                editPhone?.setText("")
                                editPhone?.clearFocus()
                            }
                        }
                    }
                })

        editPhone?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {

                textFailedPass?.visibility = View.INVISIBLE
                editPhone?.background?.clearColorFilter()
                updateButtonEnabled()
            }
        })

        butGetPass?.setOnClickListener {

            // Without a connection the error is shown at once and no request is sent, so the
            // spinner never appears.
            if (!BaseMethods.hasConnection(mContext)) {
                failedWithText(resources.getString(R.string.register_not_internet))
                return@setOnClickListener
            }

            relDownload?.visibility = View.VISIBLE

            // For example, raw text 9161234567 gives strPhoneShort "79161234567", while
            // strPhoneLong keeps the masked text as displayed.
            strPhoneShort = "7${editPhone?.rawText}"
            strPhoneLong = editPhone?.text.toString()

            // This activity is passed as the callback, so the result arrives in onSuccess or
            // onFail below.
            jsonMethods?.getSignup(
                    SignupBody(strPhoneShort ?: ""),
                    this)
        }

        textRules?.setOnClickListener{
            val intent = Intent(this, RulesActivity::class.java)
            startActivity(intent)
        }

        checkBoxRules?.setOnCheckedChangeListener{
            compoundButton: CompoundButton?, checked: Boolean ->
            updateButtonEnabled()
        }
    }

    private fun updateButtonEnabled(){
        // For example, a ticked checkbox with 9 raw digits gives false; the button enables only
        // with the box ticked and exactly 10 digits.
        butGetPass?.isEnabled = (checkBoxRules != null) &&
                checkBoxRules?.isChecked == true &&
                editPhone?.rawText?.length == CORRECT_PHONE_LENGHT
    }

    var onEditorActionListener: TextView.OnEditorActionListener = object : TextView.OnEditorActionListener{
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // Send, next, done and go all just hide the keyboard and consume the action. None of
            // them submits the form, and any other action is left to default handling.
            when (actionId){
                EditorInfo.IME_ACTION_SEND,
                EditorInfo.IME_ACTION_NEXT,
                EditorInfo.IME_ACTION_DONE,
                EditorInfo.IME_ACTION_GO -> {
                    hideSoftKeyboard(this@RegisterActivity)
                    return true
                }
                else -> {
                    return false
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home -> {
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun updatePhone() {
        // The stored login is expected to start with a country digit, which substring(1) drops,
        // e.g. "79161234567" becomes "9161234567" to fit the ten-digit mask.
        val sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        if (sharedPreferences.contains("login")) {
            val phone: String? = sharedPreferences.getString("login", "")
            editPhone?.setText(phone?.substring(1))
        }
    }

    /**
     * Hides the spinner and hands both phone forms to the next stage under the keys PHONE_SHORT
     * and PHONE_LONG.
     */
    override fun onSuccess() {
        relDownload?.visibility = View.GONE
        editPhone?.background?.clearColorFilter()

        //Intent
        val intent = Intent(this, RegisterActivityStageTwo::class.java)
        intent.putExtra("PHONE_SHORT", strPhoneShort)
        intent.putExtra("PHONE_LONG", strPhoneLong)
        startActivity(intent)
    }

    override fun onFail (errorCode: Int) {

        // errorCode is used directly as a position in the errors array. A null list or a null
        // entry shows no message.
        val errorText = errors?.get(errorCode)
        if (errorText != null) {
            failedWithText(errorText)
        }
    }

    /**
     * Shared by the offline check and onFail. The message stays visible until the next edit, whose
     * afterTextChanged hides it again.
     */
    private fun failedWithText(textError: String){
        relDownload?.visibility = View.GONE
        textFailedPass?.visibility = View.VISIBLE
        textFailedPass?.text = textError
    }
}
