/*
 * Edits a free-text remark limited to 200 characters and returns it to the caller under the
 * "remark" key with RESULT_OK. The "from" extra chooses the mode. For "xiaochuan" the field starts
 * empty with one hint, and otherwise it is prefilled from the "remark" extra with a different
 * hint. A text watcher keeps an n/200 counter label up to date and cuts input that goes past 200.
 * Tapping the hide layout moves focus away from the field and closes the soft keyboard.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;

public class healthDanganRemarkActivity extends BaseActivity {

    private ImageView healthdanganremark_back;
    private EditText healthdangan_remark_edit;
    private TextView healthdanganremark_tips;
    private LinearLayout healthda_remark_lay;
    private LinearLayout healthda_remar_hidelay;
    private InputMethodManager manager;
    private TextView healthdanganremark_submit;
    /**
     * Mode chosen by the caller. The empty default applies when the extra is absent, and it
     * selects the prefilled remark branch.
     */
    private String from = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_healthda_remark);

        manager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

        healthdanganremark_back = (ImageView) this.findViewById(R.id.healthdanganremark_back);
        healthdangan_remark_edit = (EditText) this.findViewById(R.id.healthdangan_remark_edit);
        healthdanganremark_tips = (TextView) this.findViewById(R.id.healthdanganremark_tips);
        healthda_remark_lay = (LinearLayout) this.findViewById(R.id.healthda_remark_lay);
        healthda_remar_hidelay = (LinearLayout) this.findViewById(R.id.healthda_remar_hidelay);
        healthdanganremark_submit = (TextView) this.findViewById(R.id.healthdanganremark_submit);

        healthdanganremark_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                healthDanganRemarkActivity.this.finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        healthda_remar_hidelay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                hideKeyboard();
            }
        });

        healthdangan_remark_edit.addTextChangedListener(new TextWatcher() {

            // temp holds the text reference passed in before each change, and afterTextChanged
            // reads its length for both the counter and the limit check.
            private CharSequence temp;
            private int editStart;
            private int editEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                editStart = healthdangan_remark_edit.getSelectionStart();
                editEnd = healthdangan_remark_edit.getSelectionEnd();
                healthdanganremark_tips.setText(temp.length() + "/200");
                // Over the limit, the text from one character before the selection start up to the
                // selection end is deleted, which with no selection is the character just typed.
                // Deleting from s changes the text again and so runs this watcher once more.
                // Example: typing a 201st character at the end drops it, leaves 200 characters and
                // moves the cursor to the end.
                if (temp.length() > 200) {
                    Toast.makeText(healthDanganRemarkActivity.this, "输入字数超限",
                            Toast.LENGTH_SHORT).show();
                    s.delete(editStart - 1, editEnd);
                    healthdangan_remark_edit.setSelection(s.length());
                }
            }
        });

        from = healthDanganRemarkActivity.this.getIntent().getExtras().getString("from", "");
        // In "xiaochuan" mode any incoming remark is ignored, so the field always starts empty.
        if (from.equals("xiaochuan")) {
            healthdangan_remark_edit.setText("");
            healthdangan_remark_edit.setHint("请输入合并其他疾病");
        } else {
            healthdangan_remark_edit.setText(healthDanganRemarkActivity.this.getIntent().getExtras().getString("remark", ""));
            healthdangan_remark_edit.setHint("请输入备注");
        }

        // Sets the counter from the text now in the field. For example, a prefilled 35-character
        // remark shows "35/200".
        healthdanganremark_tips.setText(healthdangan_remark_edit.getText().toString().length() + "/200");

        healthdanganremark_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                // Returns the field's text as it stands when the button is tapped, under the same
                // "remark" key the non-"xiaochuan" mode reads on start.
                i.putExtra("remark", healthdangan_remark_edit.getText().toString());
                healthDanganRemarkActivity.this.setResult(RESULT_OK, i);//此句话和上面是一起的，让下上个页面接收此条数据
                healthDanganRemarkActivity.this.finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

    }


    /**
     * Makes the layout focusable and gives it focus, which takes focus off the edit field, then
     * hides the keyboard through the focused view's window token. The null checks skip hiding when
     * nothing is focused or the focused view has no window. HIDE_NOT_ALWAYS leaves the keyboard up
     * if it was shown by a forced request.
     */
    private void hideKeyboard() {
        healthda_remark_lay.setFocusable(true);
        healthda_remark_lay.setFocusableInTouchMode(true);
        healthda_remark_lay.requestFocus();
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            manager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
