/*
 * Runs the login screen: a masked phone field and a password field, with the enter button enabled
 * only while the raw phone has RegisterActivity.CORRECT_PHONE_LENGHT characters and the password
 * has at least MIN_PASS_LENGHT. Pressing enter saves the login and password to the "preferences"
 * SharedPreferences, shows the relDownload overlay and calls jsonMethods.getAuth with this
 * activity as the callback. On success control passes to BiometryAfterAuth, and loadAfterBiometry,
 * the BiometryDelegate callback, then routes by how many patients SingletoneData holds. On failure
 * both fields are tinted and an error text is shown until the next edit. Keyboard-visibility and
 * focus listeners swap the hints and hide or show the logo.
 */
package ru.norvolin.medi.prod.view.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.api.ResultCodes;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.biometric.AuthWithBiometric;
import ru.norvolin.medi.prod.service.biometric.BiometryAfterAuth;
import ru.norvolin.medi.prod.service.tools.MaskedEditText;
import ru.norvolin.medi.prod.view.BaseMethods;

public class AuthActivity extends ParentActivity implements JSONMethods.OnCompleteVoid,
        TextWatcher, AuthWithBiometric.BiometryDelegate {

    /**
     * Used in both enableAuthButton and the enter click handler, so the button state and the click
     * check apply the same rule.
     */
    private static final int MIN_PASS_LENGHT = 5;

    EditText editPass;
    MaskedEditText editPhone;

    TextView textFailed, textRegister, textRepair;
    ImageView imageLogo;
    Button butEnter;

    RelativeLayout relDownload;

    Intent mIntent;
    /**
     * Written only by the keyboard listener and read by the phone focus listener, so the phone
     * hint is cleared on focus only when the keyboard is already open.
     */
    Boolean statusKeyboard = false;
    SharedPreferences sharedPreferences;

    /**
     * Built with this activity as its context and delegate; onSuccess hands control to it.
     */
    private BiometryAfterAuth biometryAfterAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        // Created before init so that it already exists when any auth response reaches onSuccess.
        biometryAfterAuth = new BiometryAfterAuth(this);

        init();
    }

    private void init() {
        editPhone = (MaskedEditText) findViewById(R.id.editPhone);
        // setImportantForAutofill exists only from API 26, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            editPhone.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        // Runs before the text watcher is registered below, so filling in a saved phone does not
        // trigger afterTextChanged, which uses textFailed and butEnter that are not looked up yet.
        updatePhone();

        editPass = (EditText) findViewById(R.id.editPass);
        textFailed = (TextView) findViewById(R.id.textFailed);
        textRegister = (TextView) findViewById(R.id.textRegister);
        textRepair = (TextView) findViewById(R.id.textRepair);
        butEnter = (Button) findViewById(R.id.butEnter);
        imageLogo = (ImageView) findViewById(R.id.imageLogo);
        relDownload = (RelativeLayout) findViewById(R.id.relDownload);

        textRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIntent = new Intent(AuthActivity.this, RegisterActivity.class);
                startActivity(mIntent);
            }
        });

        textRepair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIntent = new Intent(AuthActivity.this, RepairActivity.class);
                startActivity(mIntent);
            }
        });

        butEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before the checks, so it closes even when the input is
                // rejected.
                hideKeyboard();
                String phone = editPhone.getRawText();
                String pass = editPass.getText().toString();
                // Repeats the enableAuthButton rule; if it fails, the click does nothing and shows
                // no message.
                if (phone.length() == RegisterActivity.CORRECT_PHONE_LENGHT && pass.length() >= MIN_PASS_LENGHT) {
                    relDownload.setVisibility(View.VISIBLE);
                    // The digit "7" is prefixed to the raw digits, so raw text "123" is sent as
                    // "7123".
                    String login = "7" + phone;

                    textFailed.setVisibility(View.GONE);

                    // Credentials are saved before the request, so they stay stored even if
                    // authentication fails; updatePhone later strips this leading character again.
                    saveAuth("7" + editPhone.getRawText(), editPass.getText().toString());
                    // The call is asynchronous and answers through onSuccess or onFail, which hide
                    // the overlay shown above.
                    jsonMethods.getAuth(login, pass, AuthActivity.this);
                }
            }
        });

        // When the keyboard opens, the logo is hidden and an empty, focused phone field loses its
        // hint. When it closes, the logo returns, the password gives up focus and an empty phone
        // field gets its hint back and loses focus.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                statusKeyboard = isOpen;
                if (isOpen) {
                    imageLogo.setVisibility(View.GONE);

                    // Only an empty field is reset, so digits already typed are not wiped.
                    if (editPhone.hasFocus() && editPhone.getRawText().length() == 0) {
                        editPhone.setHint("");
                        editPhone.setText("");
                    }

                } else {
                    imageLogo.setVisibility(View.VISIBLE);
                    if (editPass.hasFocus()) {
                        editPass.clearFocus();
                    }
                    if (editPhone.getRawText().length() == 0) {
                        editPhone.setHint(getResources().getString(R.string.auth_editetext_phone_hint));
                        editPhone.setText("");
                        editPhone.clearFocus();
                    }
                }
            }
        });

        // One watcher serves both fields, so an edit in either one clears the error state and
        // re-evaluates the button.
        editPhone.addTextChangedListener(this);
        editPass.addTextChangedListener(this);

        editPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // If the keyboard is not open yet, the keyboard listener clears the hint once
                    // it opens.
                    if (statusKeyboard && editPhone.getRawText().length() == 0) {
                        editPhone.setHint("");
                        editPhone.setText("");
                    }
                } else {
                    // On losing focus an empty phone field gets its hint back; a filled one is
                    // left unchanged.
                    if (editPhone.getRawText().length() == 0) {
                        editPhone.setHint(getResources().getString(R.string.auth_editetext_phone_hint));
                        editPhone.setText("");
                    }
                }
            }
        });

        // The password hint is shown only while the field is unfocused.
        editPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editPass.setHint("");
                } else {
                    editPass.setHint(getResources().getString(R.string.auth_editetext_pass_hint));
                }
            }
        });

        editPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME "Next" action on the phone moves focus to the password and returns true
                // to consume it; other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    editPass.requestFocus();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Called from afterTextChanged after every edit in either field.
     */
    private void enableAuthButton() {
        String phone = editPhone.getRawText();
        String pass = editPass.getText().toString();
        butEnter.setEnabled(phone.length() == RegisterActivity.CORRECT_PHONE_LENGHT && pass.length() >= MIN_PASS_LENGHT);
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // hideSoftInputFromWindow needs a window token, so the method returns when no view has
            // focus or the focused view has no token.
            if ((getCurrentFocus() == null || getCurrentFocus().getWindowToken() == null)) {
                return;
            }
            inputManager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    /**
     * If a login was saved, everything after its first character goes into the phone field; a
     * stored "7123" shows as "123".
     */
    private void updatePhone() {
        sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
        if (sharedPreferences.contains("login")) {
            String login = sharedPreferences.getString("login", "");
            editPhone.setText(login.substring(1));
        }
    }

    private void updatePass() {
        sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
        if (sharedPreferences.contains("pass")) {
            String pass = sharedPreferences.getString("pass", "");
            editPass.setText(pass);
        }
    }

    @Override
    public void onSuccess() {
        // Authentication succeeded; biometry starts in Manual mode, and the overlay stays visible
        // until loadAfterBiometry hides it.
        biometryAfterAuth.startBiometryAfterAuth(AuthWithBiometric.AuthMode.Manual);
    }

    @Override
    public void loadAfterBiometry(AuthWithBiometric.BiometryNavigate navigate) {
        relDownload.setVisibility(View.GONE);
        // More than one patient opens the chooser, exactly one is made current and opens its data
        // screen, and zero leaves the user here with the overlay hidden.
        Integer countUses = SingletoneData.getInstance().getAllUserses().size();
        if (countUses > 1) {
            navigationManager.startActivityWithContext(this, PatientActivity.class);
        } else if (countUses == 1) {
            Patient patient = SingletoneData.getInstance().getAllUserses().get(0);
            SingletoneData.getInstance().setCurrentPatient(patient, this);
            navigationManager.startActivityWithContext(this, PatientDataActivity.class);
        }
    }

    @Override
    public void onFail(int numberFail) {

        // A version error shows only the update alert; every other code hides the overlay and
        // marks the fields.
        if (numberFail == ResultCodes.CODE_ERROR_VERSION){
            showVersionUpdateAlert();
        }
        else{
            relDownload.setVisibility(View.GONE);

            Log.d("TEST", "#FAILED");

            // The offline text is chosen when there is no network, and the generic failure text
            // otherwise.
            if (!BaseMethods.hasConnection(this)) {
                textFailed.setText(R.string.offlineAuthFailed);
            } else {
                textFailed.setText(R.string.auth_text_failed);
            }

            textFailed.setVisibility(View.VISIBLE);
            // mutate() gives this field its own drawable state, so the tint does not spread to
            // other views that share the background; afterTextChanged removes it.
            editPhone.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorOrangeyRed), PorterDuff.Mode.SRC_ATOP);
            editPass.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorOrangeyRed), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * apply() writes asynchronously, so the click handler is not blocked by disk I/O.
     */
    private void saveAuth(String login, String pass) {
        SharedPreferences.Editor editor = getSharedPreferences("preferences", MODE_PRIVATE).edit();
        editor.putString("login", login);
        editor.putString("pass", pass);
        editor.apply();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // INVISIBLE keeps the error text's layout space, so the fields do not shift on each
        // keystroke.
        textFailed.setVisibility(View.INVISIBLE);
        editPhone.getBackground().clearColorFilter();
        editPass.getBackground().clearColorFilter();
        enableAuthButton();
    }
}
