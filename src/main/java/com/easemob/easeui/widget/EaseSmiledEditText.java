/*
 * An EditText whose paste action inserts clipboard text after running it through
 * EaseSmileUtils.getSmiledText. The first clipboard item is read through ClipData on SDK levels
 * above 11 and through the older getText call otherwise. The result replaces the current
 * selection, and every other context-menu action goes to the EditText default handling.
 */
package com.easemob.easeui.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.easemob.easeui.utils.EaseSmileUtils;

public class EaseSmiledEditText extends EditText{

    public EaseSmiledEditText(Context context) {
        super(context);
    }

    public EaseSmiledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EaseSmiledEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Returns true for paste because the edit is done here, so the superclass paste never runs.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = false;
        if (id == android.R.id.paste){
            ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            String data = "";
            if(Build.VERSION.SDK_INT > 11){
                ClipData clip = cmb.getPrimaryClip();
                // An empty clip, or an item with no text, gives an empty string, so pasting it
                // just deletes the selected text.
                CharSequence text = (clip != null && clip.getItemCount() > 0) ? clip.getItemAt(0).getText() : null;
                data = text != null ? text.toString() : "";
            }else{
                CharSequence text = cmb.getText();
                data = text != null ? text.toString() : "";
            }
            
            // Pasted text is converted so emoji codes show as smiley images
            Editable edit = getEditableText();
            // Min and max order the bounds because a backwards selection has start after end:
            // start 8 and end 3 replace 3..8. With no selection both equal the cursor, so the text
            // is inserted there.
            int cursorSelect = Math.min(getSelectionStart(), getSelectionEnd());
            int selectEnd = Math.max(getSelectionStart(), getSelectionEnd());
            edit.replace(cursorSelect, selectEnd, EaseSmileUtils.getSmiledText(getContext(), data));
            consumed = true;
        }else {
            consumed = super.onTextContextMenuItem(id);
        }
        return consumed;
    }
}
