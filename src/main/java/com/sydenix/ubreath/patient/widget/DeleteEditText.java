/*
 * A horizontal layout holding an inner EditText, which takes all spare width, followed by a clear
 * button. The constructor builds both views, copies the supported XML attributes to the field,
 * then adds a TextWatcher so the button is visible exactly while the field has text. The public
 * setters and getText all go to the inner field, which is never exposed.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A single-line EditText with a clear button, built in code. getText() returns a String (never
 * null). android:hint, android:inputType and android:password given in XML go to the inner
 * EditText.
 */
public class DeleteEditText extends LinearLayout {

    /** Sorted ascending, as obtainStyledAttributes requires. */
    private static final int[] ATTRS = {android.R.attr.hint, android.R.attr.password, android.R.attr.inputType};

    private final EditText mEditText;
    private final TextView mDeleteView;

    public DeleteEditText(Context context) {
        this(context, null);
    }

    public DeleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mEditText = new EditText(context);
        // Removing the default background leaves only this layout's own background around the
        // field.
        mEditText.setBackground(null);
        mEditText.setSingleLine(true);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Zero width with weight 1 gives the field all the width the button doesn't use.
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mDeleteView = new TextView(context);
        mDeleteView.setText("\u2715");
        mDeleteView.setTextColor(0xFFAAAAAA);
        mDeleteView.setGravity(Gravity.CENTER);
        // The 8 dp padding enlarges the button's touch area.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        mDeleteView.setPadding(pad, pad, pad, pad);
        mDeleteView.setContentDescription("delete");
        mDeleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the TextWatcher, which hides the button again.
                mEditText.setText("");
            }
        });
        addView(mDeleteView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            // Indexes follow the ATTRS order: 0 is hint, 1 is password, 2 is inputType.
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            CharSequence hint = a.getText(0);
            if (hint != null) {
                mEditText.setHint(hint);
            }
            if (a.hasValue(2)) {
                mEditText.setInputType(a.getInt(2, InputType.TYPE_CLASS_TEXT));
            }
            // Checked after inputType, so a password flag overrides any XML inputType.
            if (a.getBoolean(1, false)) {
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // TypedArrays are pooled and must be recycled after reading.
            a.recycle();
        }
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDeleteView();
            }
        });
        // Sets the initial state, since no text change has fired yet. An empty field starts with
        // the button hidden.
        updateDeleteView();
    }

    private void updateDeleteView() {
        // INVISIBLE rather than GONE keeps the button's space, so the field's width doesn't jump
        // when text appears.
        mDeleteView.setVisibility(mEditText.length() > 0 ? VISIBLE : INVISIBLE);
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setText(String text) {
        mEditText.setText(text == null ? "" : text);
        // Puts the cursor after the new text. Null was already turned into "", so length() always
        // works here.
        mEditText.setSelection(mEditText.length());
    }

    public void setHint(String hint) {
        mEditText.setHint(hint);
    }

    public void setInputType(int type) {
        // Replaces any type set from XML, including the password type.
        mEditText.setInputType(type);
    }
}
