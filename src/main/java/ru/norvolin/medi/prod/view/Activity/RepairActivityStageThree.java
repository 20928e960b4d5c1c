/*
 * Final recovery step: receives the short and long phone forms as extras, shows the long one in
 * the prompt, and sends the short one with the typed password through jsonMethods.getAuth. Success
 * follows the same path as sign-up. The login pair is saved to "preferences", then several
 * patients open PatientActivity, one patient is selected before SplashActivity opens, and none
 * gives a toast. Failures and a missing connection share failedWithText, and every edit clears the
 * error tint. Each pause closes the databases of both dbMethods and jsonMethods.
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
 * jsonMethods, dbMethods and mContext come from ParentActivity; the callback interface lets
 * getAuth report back to onSuccess or onFail.
 */
public class RepairActivityStageThree extends ParentActivity implements JSONMethods.OnCompleteVoid {

    Button butRepairAuth;
    EditText editPass;
    TextView textInfoPass, textFailedPass;
    ActionBar mActionBar;
    private View viewSeparator;
    private View relDownload;
    Boolean statusKeyboard = false;
    /**
     * Filled from the intent extras in onCreate, and both remain null if none were passed. The
     * short form is the login sent and saved; the long form is only displayed.
     */
    String strPhoneShort, strPhoneLong;
    List <String> errors;

    /**
     * Passwords must be longer than this: 5 characters keep the button disabled, and 6 enable it.
     */
    public static final int MIN_PASS_LENGHT = 5;

    /**
     * Consumes go, next, send and done after hiding the keyboard; other actions return false for
     * the default handling.
     */
    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE){
                hideSoftKeyboard(RepairActivityStageThree.this);
                return true;
            }
            return false;
        }
    };

    /**
     * Hides the keyboard of the window that holds the currently focused view, through the input
     * method manager.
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
        setContentView(R.layout.activity_repair_stage_three);

        // Read before init, which formats the prompt from strPhoneLong.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            strPhoneShort = extras.getString("PHONE_SHORT");
            strPhoneLong = extras.getString("PHONE_LONG");
        }

        Toolbar tool = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(tool);
        mActionBar = getSupportActionBar();

        errors = Arrays.asList(getResources().getStringArray(R.array.errors));

        if(mActionBar != null){
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        init();
    }

    private void init() {
        editPass = findViewById(R.id.editPass);
        butRepairAuth = findViewById(R.id.butRepairAuth);
        viewSeparator = findViewById(R.id.viewSeparator);

        relDownload = findViewById(R.id.relDownload);

        textFailedPass = findViewById(R.id.textFailedPass);

        textInfoPass = findViewById(R.id.textInfoPass);
        textInfoPass.setText(String.format("%s %s %s", getResources().getString(R.string.repair_pass_text1),
                strPhoneLong, getResources().getString(R.string.repair_pass_text2)));

        editPass.setOnEditorActionListener(onEditorActionListener);
        // Hides the separator and prompt while the keyboard is open and restores both when it
        // closes.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                statusKeyboard = isOpen;
                if (isOpen) {
                    viewSeparator.setVisibility(View.GONE);
                    textInfoPass.setVisibility(View.GONE);
                } else {
                    viewSeparator.setVisibility(View.VISIBLE);
                    textInfoPass.setVisibility(View.VISIBLE);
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
                clearEditMess();
                int length = s.toString().length();
                butRepairAuth.setEnabled(length > MIN_PASS_LENGHT);
            }
        });

        butRepairAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no connection nothing is sent, and the recovery no-internet message is
                // shown.
                if (!(BaseMethods.hasConnection(mContext))){
                    failedWithText(getResources().getString(R.string.repair_not_internet));
                }else {
                    // The overlay is shown and the request is sent only for a non-empty field; the
                    // password is read into a local variable rather than a field.
                    if (editPass.getText().length() > 0) {
                        relDownload.setVisibility(View.VISIBLE);
                        String pass = editPass.getText().toString();
                        jsonMethods.getAuth(strPhoneShort, pass, RepairActivityStageThree.this);
                    }
                }
            }
        });
    }

    /**
     * Runs whenever the screen leaves the foreground, including when onSuccess starts the next
     * activity, so both database handles are closed on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        dbMethods.closeDB();
        jsonMethods.closeDB();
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
     * Saves the phone with the password currently in the field, then routes by patient count.
     */
    @Override
    public void onSuccess() {
        relDownload.setVisibility(View.GONE);
        textFailedPass.setVisibility(View.GONE);
        editPass.getBackground().clearColorFilter();
        saveAuth(strPhoneShort, editPass.getText().toString());

        Intent intent;

        // The size is read once, so all three branches judge the same count.
        int patients = SingletoneData.getInstance().getAllUserses().size();

        if (patients > 1) {
            intent = new Intent(getApplicationContext(), PatientActivity.class);
            // Clearing the task removes all the recovery screens from the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else if (patients == 1){
            Patient patient = SingletoneData.getInstance().getAllUserses().get(0);
            // The only patient is made current before SplashActivity starts.
            SingletoneData.getInstance().setCurrentPatient(patient, this);
            intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else {
            // With zero patients nothing is started and the user stays on this screen.
            Toast.makeText(this, "Пациенты не найдены!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ignores errorIndex and always shows the authorization-failed message from errors.
     */
    @Override
    public void onFail(int errorIndex) {
        failedWithText(errors.get(ResultCodes.CODE_ERROR_AUTORIZATION_FAILED));
    }

    /**
     * Shared failure display: hides the overlay and shows the message. It then tints the field,
     * with mutate() keeping the tint on this view's own drawable instead of a shared background.
     */
    private void failedWithText(String errTex){
        relDownload.setVisibility(View.GONE);
        textFailedPass.setText(errTex);
        textFailedPass.setVisibility(View.VISIBLE);
        Drawable drawable = editPass.getBackground();
        drawable.mutate().setColorFilter(getResources().getColor(R.color.colorOrangeyRed), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Overwrites the stored "login" and "pass" keys; RepairActivity later prefills its phone field
     * from "login".
     */
    public void saveAuth (String login, String pass) {
        SharedPreferences sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putString("login", login);
        e.putString("pass", pass);
        e.apply();
    }

    /**
     * Resets the message and tint that failedWithText set.
     */
    private void clearEditMess() {
        textFailedPass.setVisibility(View.INVISIBLE);
        editPass.getBackground().clearColorFilter();
    }
}
