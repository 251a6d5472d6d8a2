/*
 * Lets the user pick allergy categories from seven fixed toggle labels plus free text, and hands
 * the combined list back to the calling screen as one space-separated string. On create, the
 * incoming "guomin" extra is scanned for each fixed label. Every label found turns its toggle
 * blue, sets its gN flag and is cut out of the string, and the de-duplicated remainder fills the
 * edit box. Tapping a toggle flips its flag and colours through the one shared clickListener.
 * Submit appends the selected labels, then each edit-box word that is not empty, not a selected
 * label and not a repeat, and returns the result under the same "guomin" key with RESULT_OK.
 */
package com.sydenix.ubreath.patient.actshouye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;

public class healthDanganGuominActivity extends BaseActivity {

    private ImageView healthda_guomin_back;
    private TextView healthda_guomin_submit;
    /**
     * Each of the seven toggles is paired by its number with one gN flag and one fixed label, and
     * that number is what ties view, flag and label together in onCreate, clickListener and the
     * submit handler.
     */
    private TextView healthda_guomin_1, healthda_guomin_2, healthda_guomin_3, healthda_guomin_4, healthda_guomin_5, healthda_guomin_6, healthda_guomin_7;
    private EditText healthda_guomin_edit;
    private String[] strarr;
    /**
     * Result accumulator for submit. It starts as a single space, so the returned string always
     * begins with a space, for example " <label1> <label3> mold ".
     */
    private StringBuilder guominstr = new StringBuilder(" ");

    /**
     * Selection flags for toggles 1 to 7, where true means the label is selected and drawn blue.
     * They are set from the incoming extra in onCreate, flipped by clickListener and read by the
     * submit handler.
     */
    private boolean g1 = false;
    private boolean g2 = false;
    private boolean g3 = false;
    private boolean g4 = false;
    private boolean g5 = false;
    private boolean g6 = false;
    private boolean g7 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before the findViewById lookups below, because those search
        // this layout.
        setContentView(R.layout.activity_healthda_guomin);

        healthda_guomin_back = (ImageView) this.findViewById(R.id.healthda_guomin_back);
        healthda_guomin_submit = (TextView) this.findViewById(R.id.healthda_guomin_submit);

        healthda_guomin_1 = (TextView) this.findViewById(R.id.healthda_guomin_1);
        healthda_guomin_2 = (TextView) this.findViewById(R.id.healthda_guomin_2);
        healthda_guomin_3 = (TextView) this.findViewById(R.id.healthda_guomin_3);
        healthda_guomin_4 = (TextView) this.findViewById(R.id.healthda_guomin_4);
        healthda_guomin_5 = (TextView) this.findViewById(R.id.healthda_guomin_5);
        healthda_guomin_6 = (TextView) this.findViewById(R.id.healthda_guomin_6);
        healthda_guomin_7 = (TextView) this.findViewById(R.id.healthda_guomin_7);
        healthda_guomin_edit = (EditText) this.findViewById(R.id.healthda_guomin_edit);

        // A single listener instance serves all seven toggles and tells them apart by view id.
        clickListener clickListener1 = new clickListener();
        healthda_guomin_1.setOnClickListener(clickListener1);
        healthda_guomin_2.setOnClickListener(clickListener1);
        healthda_guomin_3.setOnClickListener(clickListener1);
        healthda_guomin_4.setOnClickListener(clickListener1);
        healthda_guomin_5.setOnClickListener(clickListener1);
        healthda_guomin_6.setOnClickListener(clickListener1);
        healthda_guomin_7.setOnClickListener(clickListener1);

        healthda_guomin_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // No setResult is called here, so the caller receives the default cancelled result
                // with no extras and nothing is sent back.
                healthDanganGuominActivity.this.finish();
                // Called right after finish so that the back animations apply to this closing
                // transition.
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        healthda_guomin_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                //拼接选中，编辑框里剩余的（不能和选中 的一样），去除重复--》
                if (g1) {
                    // Selected labels are appended first, in the fixed toggle order 1 to 7, each
                    // followed by a space.
                    guominstr.append("尘螨").append(" ");
                }
                if (g2) {
                    guominstr.append("花粉").append(" ");
                }
                if (g3) {
                    guominstr.append("皮毛").append(" ");
                }
                if (g4) {
                    guominstr.append("食物").append(" ");
                }
                if (g5) {
                    guominstr.append("药物").append(" ");
                }
                if (g6) {
                    guominstr.append("真菌").append(" ");
                }
                if (g7) {
                    guominstr.append("蟑螂").append(" ");
                }

                // The free text is split on single spaces, so a run of spaces yields empty tokens,
                // which the next check skips. For example, "mold  latex" splits into "mold", ""
                // and "latex".
                String[] others = healthda_guomin_edit.getText().toString().split(" ");
                for (int i = 0; i < others.length; i++) {
                    if (others[i].length() <= 0) {
                        continue;
                    }
                    // A typed word that equals a selected label is dropped because that label was
                    // already appended above. A typed label whose toggle is off is kept as
                    // ordinary free text. The flags are read as they stand at tap time.
                    if ((g1 && "尘螨".equals(others[i])) || (g2 && "花粉".equals(others[i])) || (g3 && "皮毛".equals(others[i])) ||
                            (g4 && "食物".equals(others[i])) || (g5 && "药物".equals(others[i])) || (g6 && "真菌".equals(others[i])) || (g7 && "蟑螂".equals(others[i]))) {
                        continue;
                    }

                    // After a word is appended, every later equal token is blanked so that the
                    // length check skips it. Each word is therefore appended once, in first-seen
                    // order. Example: with toggles 1 and 3 on and the text "mold mold latex", the
                    // result is " <label1> <label3> mold latex ".
                    guominstr.append(others[i]).append(" ");
                    for (int j = i + 1; j < others.length; j++) {
                        if (others[i].equals(others[j])) {
                            others[j] = "";
                        }
                    }
                }

                Intent i = new Intent();
                // The same key is read back in onCreate, so feeding this output back in restores
                // the same toggles and free text. For example, " <label1> mold " sets toggle 1 and
                // leaves "mold " in the edit box.
                i.putExtra("guomin", guominstr.toString());
                healthDanganGuominActivity.this.setResult(RESULT_OK, i);//此句话和上面是一起的，让下上个页面接收此条数据
                healthDanganGuominActivity.this.finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });

        // The default "" is used when the key is absent. The label scan is then skipped, the split
        // below yields only one empty token, and the edit box ends up empty.
        String aller = this.getIntent().getExtras().getString("guomin", "");
        if (!"".equals(aller)) {
            // Each label found is marked selected and then removed with replace, which removes
            // every occurrence, so only non-label text is left for the edit box. Example:
            // "<label2> mold <label2>" sets flag 2 and leaves " mold ".
            if (aller.contains("尘螨")) {
                healthda_guomin_1.setTextColor(getResources().getColor(R.color.wordblue));
                healthda_guomin_1.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                g1 = true;
                aller = aller.replace("尘螨", "");
            }

            if (aller.contains("花粉")) {
                healthda_guomin_2.setTextColor(getResources().getColor(R.color.wordblue));
                healthda_guomin_2.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                g2 = true;
                aller = aller.replace("花粉", "");
            }

            if (aller.contains("皮毛")) {
                healthda_guomin_3.setTextColor(getResources().getColor(R.color.wordblue));
                healthda_guomin_3.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                g3 = true;
                aller = aller.replace("皮毛", "");
            }

            if (aller.contains("食物")) {
                healthda_guomin_4.setTextColor(getResources().getColor(R.color.wordblue));
                healthda_guomin_4.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                g4 = true;
                aller = aller.replace("食物", "");
            }

            if (aller.contains("药物")) {
                healthda_guomin_5.setTextColor(getResources().getColor(R.color.wordblue));
                healthda_guomin_5.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                g5 = true;
                aller = aller.replace("药物", "");
            }

            if (aller.contains("真菌")) {
                healthda_guomin_6.setTextColor(getResources().getColor(R.color.wordblue));
                healthda_guomin_6.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                g6 = true;
                aller = aller.replace("真菌", "");
            }

            if (aller.contains("蟑螂")) {
                healthda_guomin_7.setTextColor(getResources().getColor(R.color.wordblue));
                healthda_guomin_7.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                g7 = true;
                aller = aller.replace("蟑螂", "");
            }
        }

        // The remainder is split and de-duplicated the same way as on submit, keeping first
        // occurrences in order with a trailing space after each. For example, "  mold latex mold"
        // becomes "mold latex ".
        String[] others = aller.split(" ");
        StringBuilder othersBuilder = new StringBuilder();
        for (int i = 0; i < others.length; i++) {
            if (others[i].length() <= 0) {
                continue;
            }
            othersBuilder.append(others[i]).append(" ");
            for (int j = i + 1; j < others.length; j++) {
                if (others[i].equals(others[j])) {
                    others[j] = "";
                }
            }
        }

        healthda_guomin_edit.setText(othersBuilder.toString());
        // Places the cursor at the end of the restored text so that new words are typed after it.
        healthda_guomin_edit.setSelection(healthda_guomin_edit.getText().length());
    }

    /**
     * Toggles one label per tap. A selected toggle goes back to gray with its flag cleared, and an
     * unselected one turns blue with its flag set. Only the seven toggle ids are handled, and any
     * other id matches no case and has no effect.
     */
    class clickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.healthda_guomin_1:
                    if (g1) {
                        healthda_guomin_1.setTextColor(getResources().getColor(R.color.wordgray));
                        healthda_guomin_1.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_grayround_stroke));
                        g1 = false;
                    } else {
                        healthda_guomin_1.setTextColor(getResources().getColor(R.color.wordblue));
                        healthda_guomin_1.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                        g1 = true;
                    }
                    break;

                case R.id.healthda_guomin_2:
                    if (g2) {
                        healthda_guomin_2.setTextColor(getResources().getColor(R.color.wordgray));
                        healthda_guomin_2.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_grayround_stroke));
                        g2 = false;
                    } else {
                        healthda_guomin_2.setTextColor(getResources().getColor(R.color.wordblue));
                        healthda_guomin_2.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                        g2 = true;
                    }
                    break;

                case R.id.healthda_guomin_3:
                    if (g3) {
                        healthda_guomin_3.setTextColor(getResources().getColor(R.color.wordgray));
                        healthda_guomin_3.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_grayround_stroke));
                        g3 = false;
                    } else {
                        healthda_guomin_3.setTextColor(getResources().getColor(R.color.wordblue));
                        healthda_guomin_3.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                        g3 = true;
                    }
                    break;

                case R.id.healthda_guomin_4:
                    if (g4) {
                        healthda_guomin_4.setTextColor(getResources().getColor(R.color.wordgray));
                        healthda_guomin_4.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_grayround_stroke));
                        g4 = false;
                    } else {
                        healthda_guomin_4.setTextColor(getResources().getColor(R.color.wordblue));
                        healthda_guomin_4.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                        g4 = true;
                    }
                    break;

                case R.id.healthda_guomin_5:
                    if (g5) {
                        healthda_guomin_5.setTextColor(getResources().getColor(R.color.wordgray));
                        healthda_guomin_5.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_grayround_stroke));
                        g5 = false;
                    } else {
                        healthda_guomin_5.setTextColor(getResources().getColor(R.color.wordblue));
                        healthda_guomin_5.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                        g5 = true;
                    }
                    break;

                case R.id.healthda_guomin_6:
                    if (g6) {
                        healthda_guomin_6.setTextColor(getResources().getColor(R.color.wordgray));
                        healthda_guomin_6.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_grayround_stroke));
                        g6 = false;
                    } else {
                        healthda_guomin_6.setTextColor(getResources().getColor(R.color.wordblue));
                        healthda_guomin_6.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                        g6 = true;
                    }
                    break;

                case R.id.healthda_guomin_7:
                    if (g7) {
                        healthda_guomin_7.setTextColor(getResources().getColor(R.color.wordgray));
                        healthda_guomin_7.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_grayround_stroke));
                        g7 = false;
                    } else {
                        healthda_guomin_7.setTextColor(getResources().getColor(R.color.wordblue));
                        healthda_guomin_7.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blueround_strike));
                        g7 = true;
                    }
                    break;
            }
        }
    }
}
