/*
 * First password-recovery step: the user enters a phone number in a masked field that is prefilled
 * from the saved "login" preference. The send button is enabled only while the raw digit count
 * equals RegisterActivity.CORRECT_PHONE_LENGHT. A tap prefixes the digits with "7" and calls
 * jsonMethods.getRestore with this activity as callback. onSuccess passes the short and long forms
 * as PHONE_SHORT and PHONE_LONG extras to RepairActivityStageTwo, while onFail and the local
 * checks go through failedWithText, which shows the message and tints the field until the next
 * edit.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.service.tools.MaskedEditText;
import ru.norvolin.medi.prod.view.BaseMethods;

public class RepairActivity extends ParentActivity implements JSONMethods.OnCompleteVoid {

    ActionBar mActionBar;
    /**
     * Length checks and the request use getRawText(), while getText() supplies the displayed form
     * kept as strPhoneLong.
     */
    MaskedEditText editPhone;
    private String strPhoneLong;
    TextView textFailedNum;
    private View textPhoneInfo;
    Button butGetNum;
    RelativeLayout relDownload;
    /**
     * Starts empty and is set to "7" plus the raw digits on each accepted tap; for example,
     * 9001234567 becomes 79001234567.
     */
    String strPhoneShort = "";

    Boolean statusKeyboard = false;
    List<String> errors;

    /**
     * Consumes go, next, send and done after hiding the keyboard; other actions fall through to
     * the default handling.
     */
    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE){
                hideSoftKeyboard(RepairActivity.this);
                return true;
            }
            return false;
        }
    };

    /**
     * Does nothing when no input method manager is available or no view has focus.
     */
    public static void hideSoftKeyboard(AppCompatActivity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair);
        Toolbar tool = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(tool);
        mActionBar = getSupportActionBar();

        // Loaded once; onFail uses the callback's index directly into this list, so that index
        // must fall within R.array.errors.
        errors = Arrays.asList(getResources().getStringArray(R.array.errors));

        if(mActionBar != null){
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        init();
    }

    private void init() {
        relDownload = findViewById(R.id.relDownload);
        textPhoneInfo = findViewById(R.id.textPhoneInfo);
        butGetNum = findViewById(R.id.butAuth);
        editPhone = findViewById(R.id.editPhone);
        // updatePhone runs before textFailedNum is looked up and before the TextWatcher is
        // attached, so its setText cannot reach clearEditMess, which would touch the still-null
        // textFailedNum.
        updatePhone();
        textFailedNum = findViewById(R.id.textFailedPass);

        editPhone.setOnEditorActionListener(onEditorActionListener);
        // When the keyboard opens, an empty focused field loses its hint and text. When it closes,
        // an empty field gets the hint back, its text reset and its focus cleared. The prompt
        // hides while the keyboard is open.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                statusKeyboard = isOpen;
                if (isOpen) {
                    textPhoneInfo.setVisibility(View.GONE);
                    if(editPhone.hasFocus() && editPhone.getRawText().length() == 0){
                        editPhone.setHint("");
                        editPhone.setText("");
                    }
                } else {
                    textPhoneInfo.setVisibility(View.VISIBLE);
                    if (editPhone.getRawText().length() == 0){
                        editPhone.setHint(getResources().getString(R.string.auth_editetext_phone_hint));
                        editPhone.setText("");
                        editPhone.clearFocus();
                    }
                }
            }
        });

        editPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                clearEditMess();
                updateSendButtonState();
            }
        });


        butGetNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier error before the new attempt, so only the outcome of this tap
                // is shown.
                textFailedNum.setVisibility(View.INVISIBLE);
                editPhone.getBackground().clearColorFilter();

                if (!(BaseMethods.hasConnection(mContext))){
                    failedWithText(getResources().getString(R.string.repair_not_internet));
                }else {
                    // The length is checked again here; a wrong count shows the invalid-number
                    // message instead of sending.
                    if (editPhone.getRawText().length() == RegisterActivity.CORRECT_PHONE_LENGHT) {
                        relDownload.setVisibility(View.VISIBLE);
                        strPhoneShort = "7" + editPhone.getRawText();
                        // The masked text is kept for display on the following screens.
                        strPhoneLong = editPhone.getText().toString();
                        jsonMethods.getRestore(strPhoneShort, RepairActivity.this);
                    } else {
                        failedWithText(getResources().getString(R.string.register_text_failed_num));
                    }
                }
            }
        });
    }

    /**
     * Enabled only on an exact match; fewer or more raw digits both disable the button.
     */
    private void updateSendButtonState() {
        String digitsOnly = editPhone.getRawText();
        butGetNum.setEnabled(digitsOnly.length() == RegisterActivity.CORRECT_PHONE_LENGHT);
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
     * No task flags are set, so this screen stays on the back stack beneath
     * RepairActivityStageTwo, and the extras carry both phone forms forward.
     */
    @Override
    public void onSuccess() {
        relDownload.setVisibility(View.GONE);
        textFailedNum.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(this, RepairActivityStageTwo.class);
        intent.putExtra("PHONE_SHORT", strPhoneShort);
        intent.putExtra("PHONE_LONG", strPhoneLong);
        startActivity(intent);
    }

    @Override
    public void onFail(int errorIndex) {
        failedWithText(errors.get(errorIndex));
    }

    private void failedWithText(String errTex){
        relDownload.setVisibility(View.GONE);
        textFailedNum.setText(errTex);
        textFailedNum.setVisibility(View.VISIBLE);
        Drawable drawable = editPhone.getBackground();
        drawable.mutate().setColorFilter(getResources().getColor(R.color.colorOrangeyRed), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Undoes failedWithText's message and tint; runs on every edit.
     */
    private void clearEditMess() {
        textFailedNum.setVisibility(View.INVISIBLE);
        editPhone.getBackground().clearColorFilter();
    }

    /**
     * Prefills the phone from the saved login by dropping its first character. For a login built
     * here as "7" plus the digits, such as 79001234567, that leaves 9001234567. Without a saved
     * login the field keeps its layout value. The button state is recomputed in both cases,
     * because no TextWatcher exists yet to do it.
     */
    private void updatePhone() {

        SharedPreferences sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);

        if (sharedPreferences.contains("login")) {
            String login = sharedPreferences.getString("login", "");
            editPhone.setText(login.substring(1));
        }

        updateSendButtonState();
    }
}
