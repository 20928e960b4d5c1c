/*
 * Second sign-up step: reads the short and long phone strings from the launching intent, shows the
 * long one inside the prompt text, and sends the short one with the typed password to
 * jsonMethods.getAuth, with this activity receiving the result. On success the pair is saved to
 * the "preferences" store and the user is routed by how many patients SingletoneData holds. On
 * failure or no connection, failedWithText shows a message and tints the field, and any later
 * typing clears that state. onCreate must read the extras before init, because init formats the
 * prompt from strPhoneLong.
 */
package ru.norvolin.medi.prod.view.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.api.ResultCodes;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.BaseMethods;

/**
 * jsonMethods and mContext come from ParentActivity; implementing OnCompleteVoid lets getAuth
 * report back through onSuccess or onFail.
 */
public class RegisterActivityStageTwo extends ParentActivity implements JSONMethods.OnCompleteVoid {

    /**
     * The button enables only when the password is longer than this, so 5 characters keep it
     * disabled and 6 enable it.
     */
    private static final int MIN_PASS_LENGH = 5;

    Button butAuth;
    EditText editPass;
    TextView textInfoPass, textFailedPass;
    RelativeLayout relDownload;
    /**
     * strPhoneShort is the login that is sent and saved, and strPhoneLong is only shown in the
     * prompt; both stay null if the intent has no extras. strPass keeps the password as sent, and
     * onSuccess saves that value.
     */
    private String strPhoneLong, strPhoneShort, strPass;
    /**
     * Messages from R.array.errors, looked up by result-code index in onFail.
     */
    List<String> errors;
    ActionBar mActionBar;
    private View viewSeparator;

    /**
     * Returns true for go, next, send and done, so the action is consumed once the keyboard is
     * hidden; any other action returns false and gets the default handling.
     */
    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE){
                hideSoftKeyboard(RegisterActivityStageTwo.this);
                return true;
            }
            return false;
        }
    };

    /**
     * Asks the input method manager to hide the keyboard tied to the window of whichever view
     * currently has focus.
     */
    public static void hideSoftKeyboard(AppCompatActivity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_stage_two);

        // Extras are optional; without them both phone fields remain null, and String.format in
        // init renders that as the text null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            strPhoneShort = extras.getString("PHONE_SHORT");
            strPhoneLong = extras.getString("PHONE_LONG");
        }

        Toolbar tool = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(tool);
        mActionBar = getSupportActionBar();
        errors = Arrays.asList(getResources().getStringArray(R.array.errors));

        // The up arrow is enabled only when an action bar exists; its taps arrive in
        // onOptionsItemSelected as android.R.id.home.
        if(mActionBar != null){
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        init();
    }

    private void init() {
        relDownload = findViewById(R.id.relDownload);
        editPass = findViewById(R.id.editPass);
        butAuth = findViewById(R.id.butAuth);
        textFailedPass = findViewById(R.id.textFailedPass);
        viewSeparator = findViewById(R.id.viewSeparator);

        textInfoPass = findViewById(R.id.textInfoPass);
        // Builds the prompt as first text, space, long phone, space, second text.
        textInfoPass.setText(String.format("%s %s %s", getResources().getString(R.string.register_pass_text1), strPhoneLong,
                getResources().getString(R.string.register_pass_text2)));

        editPass.setOnEditorActionListener(onEditorActionListener);
        // While the soft keyboard is open, the prompt and separator are removed from the layout
        // (GONE), and both come back when it closes.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (isOpen) {
                    textInfoPass.setVisibility(View.GONE);
                    viewSeparator.setVisibility(View.GONE);
                } else {
                    textInfoPass.setVisibility(View.VISIBLE);
                    viewSeparator.setVisibility(View.VISIBLE);
                }
            }
        });

        editPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                textFailedPass.setVisibility(View.INVISIBLE);
                editPass.getBackground().clearColorFilter();
                butAuth.setEnabled(s.toString().length() > MIN_PASS_LENGH);
            }
        });

        butAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a connection nothing is sent, and the no-internet message goes through
                // the same display path as a failed login.
                if (!(BaseMethods.hasConnection(mContext))){
                    failedWithText(getResources().getString(R.string.register_not_internet));
                }else {
                    // The overlay is shown first; the password is captured into strPass and sent
                    // only when the field is non-empty.
                    relDownload.setVisibility(View.VISIBLE);
                    if (editPass.getText().length() > 0) {
                        strPass = editPass.getText().toString();
                        // The reply arrives in onSuccess or onFail of this activity.
                        jsonMethods.getAuth(strPhoneShort, strPass, RegisterActivityStageTwo.this);
                    }
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:  // Нажали на стрелку назад
                finish(); // Метод finish() уничтожает текущую активити и уходит на предыдущую
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides progress and any error and saves the login pair. It then picks the next screen from
     * the patient count: more than one opens PatientActivity, and exactly one becomes the current
     * patient before SplashActivity opens. With zero it shows a toast and stays here.
     */
    @Override
    public void onSuccess() {
        relDownload.setVisibility(View.GONE);
        textFailedPass.setVisibility(View.GONE);
        editPass.getBackground().clearColorFilter();
        saveAuth(strPhoneShort, strPass);

        Intent intent;
        if (SingletoneData.getInstance().getAllUserses().size() > 1) {
            intent = new Intent(getApplicationContext(), PatientActivity.class);
            // NEW_TASK with CLEAR_TASK discards the whole back stack, so back cannot return to the
            // sign-up screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else if (SingletoneData.getInstance().getAllUserses().size() == 1){
            Patient patient = SingletoneData.getInstance().getAllUserses().get(0);
            // The only patient is made current before the SplashActivity intent is started.
            SingletoneData.getInstance().setCurrentPatient(patient, this);
            intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else {
            Toast.makeText(this, "Что-то пошло не так! Пациенты не найдены!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Whatever code arrives, the message shown is the errors entry at index
     * ResultCodes.CODE_ERROR_AUTORIZATION_FAILED.
     */
    public void onFail(int code) {
        failedWithText(errors.get(ResultCodes.CODE_ERROR_AUTORIZATION_FAILED));
    }

    /**
     * Shared failure display: hides the overlay, shows the message and tints the field background.
     * mutate() gives this field its own drawable state, so the tint does not spread to other views
     * that share the same background resource. The tint stays until the next edit or a success
     * clears it.
     */
    private void failedWithText(String errTex){
        relDownload.setVisibility(View.GONE);
        textFailedPass.setText(errTex);
        textFailedPass.setVisibility(View.VISIBLE);
        Drawable drawable = editPass.getBackground();
        drawable.mutate().setColorFilter(getResources().getColor(R.color.colorOrangeyRed), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Stores the pair under "login" and "pass" in the private "preferences" file, and apply()
     * writes it in the background. RepairActivity reads "login" back to prefill its phone field.
     */
    public void saveAuth (String login, String pass) {
        SharedPreferences sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putString("login", login);
        e.putString("pass", pass);
        e.apply();
    }
}
