/*
 * The second step of password recovery: the user enters the code received for the phone number
 * passed in from the previous step, and the code is sent for checking. onCreate reads the two
 * phone extras, sets up the toolbar and the list of error messages, then init wires up the views.
 * Any edit clears the error tint and enables the button once the code has at least six characters.
 * A click calls getRestoreCode with this activity as the callback. Its onSuccess opens stage three
 * with the same phone extras, and its onFail shows the error message through failedWithText.
 */
package ru.norvolin.medi.prod.view.Activity;

import android.content.Intent;
import android.graphics.PorterDuff;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.view.BaseMethods;

public class RepairActivityStageTwo extends ParentActivity implements JSONMethods.OnCompleteVoid {
    /**
     * The length must exceed this value, not just reach it. Both the button state and the click
     * handler test length > 5, so a five-character code is rejected and a six-character one is
     * accepted.
     */
    public static final int MIN_CODE_LENGHT = 5;
    EditText editCode;
    Button butGetCode;
    RelativeLayout relDownload;
    TextView textFailedCode, textInfoPass;
    String strPhoneShort, strPhoneLong;
    private View viewSeparator;
    List<String> errors;
    ActionBar mActionBar;
    /**
     * Holds the last keyboard visibility reported by the listener set up in init, and starts as
     * false.
     */
    Boolean statusKeyboard = false;

    /**
     * Hides the soft keyboard for the window of whichever view currently has focus in the given
     * activity.
     */
    public static void hideSoftKeyboard(AppCompatActivity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        AppCompatActivity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_stage_two);


        // The short number is what getRestoreCode receives, and the long one only fills the info
        // text. Both are passed unchanged to stage three.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            strPhoneShort = extras.getString("PHONE_SHORT");
            strPhoneLong = extras.getString("PHONE_LONG");
        }
        Toolbar mActionBarToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mActionBarToolbar);
        mActionBar = getSupportActionBar();

        // Messages are looked up by position, so onFail uses its error code directly as an index
        // into this list.
        String[] arrErrors = getResources().getStringArray(R.array.errors);
        errors = Arrays.asList(arrErrors);


        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // This call must come after the extras are read, because init builds the info text from
        // strPhoneLong.
        init();
    }

    private void init() {
        relDownload = findViewById(R.id.relDownload);
        viewSeparator = findViewById(R.id.viewSeparator);
        editCode = findViewById(R.id.editCode);
        butGetCode = findViewById(R.id.butGetCode);
        textFailedCode = findViewById(R.id.textFailedCode);
        textFailedCode.setVisibility(View.INVISIBLE);
        String infoPass1 = getResources().getString(R.string.repair_pass_text1);
        String infoPass2 = getResources().getString(R.string.repair_pass_text2);
        // Joins the two resource strings around the long phone number, with single spaces between
        // them.
        String infoPass = String.format("%s %s %s", infoPass1, strPhoneLong, infoPass2);
        textInfoPass = findViewById(R.id.textInfoPass);
        textInfoPass.setText(infoPass);

        editCode.setOnEditorActionListener(onEditorActionListener);

        // While the keyboard is open, the separator and info text are removed from the layout to
        // make room. When the keyboard closes they come back and the code field loses focus.
        KeyboardVisibilityEvent.setEventListener(
                this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        statusKeyboard = isOpen;
                        if (isOpen) {
                            viewSeparator.setVisibility(View.GONE);
                            textInfoPass.setVisibility(View.GONE);
                        } else {
                            viewSeparator.setVisibility(View.VISIBLE);
                            textInfoPass.setVisibility(View.VISIBLE);
                            if (editCode.hasFocus()) {
                                editCode.clearFocus();
                            }
                        }
                    }
                });

        editCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit removes the orange-red tint left by an earlier failure.
                clearEditMess();

                butGetCode.setEnabled(false);
                int lenghtText = s.toString().length();
                // Example: typing a sixth character gives a length of 6, and 6 > 5 enables the
                // button. Deleting back to 5 characters disables it again.
                butGetCode.setEnabled(lenghtText > MIN_CODE_LENGHT);

            }
        });

        butGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked first, so with no connection only the error text appears
                // and no request is sent.
                if (!BaseMethods.hasConnection(mContext)) {
                    failedWithText(getResources().getString(R.string.repair_not_internet));
                    return;
                }
                if (editCode.getText().length() > MIN_CODE_LENGHT) {
                    // Shows the loading overlay. onSuccess and failedWithText each hide it again
                    // when the request ends.
                    relDownload.setVisibility(View.VISIBLE);

                    String code = editCode.getText().toString();

                    jsonMethods.getRestoreCode(strPhoneShort, code, RepairActivityStageTwo.this);
                }
            }
        });

    }


    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done, send, go and next all just close the keyboard and report the action as
            // handled. Any other action returns false, so the default behavior applies.
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                case EditorInfo.IME_ACTION_SEND:
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_NEXT:
                    hideSoftKeyboard(RepairActivityStageTwo.this);
                    return true;
                default:
                    return false;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen and returns to the previous one in the
            // back stack.
            case android.R.id.home: {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private void clearEditMess() {
        editCode.getBackground().clearColorFilter();
    }

    // JSONMethods.OnCompleteVoid implementation
    @Override
    public void onSuccess() {
        // Clears the overlay and any earlier error before moving on, so the screen is clean if the
        // user comes back to it.
        relDownload.setVisibility(View.GONE);
        textFailedCode.setVisibility(View.INVISIBLE);

        Intent intent = new Intent(this, RepairActivityStageThree.class);
        intent.putExtra("PHONE_SHORT", strPhoneShort);
        intent.putExtra("PHONE_LONG", strPhoneLong);
        startActivity(intent);
    }

    @Override
    public void onFail(int codeError) {
        // codeError must be a valid position in the errors array read in onCreate.
        String errorText = errors.get(codeError);
        failedWithText(errorText);
    }

    private void failedWithText(String errorText) {
        relDownload.setVisibility(View.GONE);
        textFailedCode.setText(errorText);
        textFailedCode.setVisibility(View.VISIBLE);
        // mutate gives this field its own drawable state, so the orange-red SRC_ATOP tint does not
        // spread to other views that share the same background. clearEditMess removes the tint.
        editCode.getBackground().mutate().setColorFilter(getResources().getColor(R.color.colorOrangeyRed), PorterDuff.Mode.SRC_ATOP);

    }

}
