package ru.norvolin.medi.prod.service.tools;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A phone field under the "+7 (XXX) XXX-XX-XX" mask. Whatever is typed, pasted or set, the text
 * is rebuilt from its first 10 digits (after a leading "+7", which belongs to the mask), so
 * setText("9161234567") shows "+7 (916) 123-45-67". With no digits the text is empty, so the hint
 * shows.
 */
public class MaskedEditText extends AppCompatEditText {

    private static final String PREFIX = "+7";
    private static final int MAX_DIGITS = 10;

    private boolean formatting = false;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                String masked = mask(digitsOf(s.toString()));
                if (!masked.equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), masked);
                    formatting = false;
                    setSelection(s.length());
                }
            }
        });
    }

    /**
     * The entered digits without the mask's "+7": at most 10, "" when none.
     */
    public String getRawText() {
        Editable text = getText();
        return text == null ? "" : digitsOf(text.toString());
    }

    private static String digitsOf(String text) {
        String body = text.startsWith(PREFIX) ? text.substring(PREFIX.length()) : text;
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < body.length() && digits.length() < MAX_DIGITS; i++) {
            char c = body.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /**
     * Separators appear only in front of a digit, so deleting the last digit of a group also
     * drops the separator before it.
     */
    private static String mask(String digits) {
        if (digits.isEmpty()) {
            return "";
        }
        StringBuilder masked = new StringBuilder(PREFIX).append(" (");
        for (int i = 0; i < digits.length(); i++) {
            if (i == 3) {
                masked.append(") ");
            } else if (i == 6 || i == 8) {
                masked.append('-');
            }
            masked.append(digits.charAt(i));
        }
        return masked.toString();
    }
}
