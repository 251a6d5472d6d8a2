// Replacement for the Easemob chat UI library class EaseChatExtendMenu: small in-memory working version for running the app under Robolectric.
package com.easemob.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The row of extra input actions (photo, camera, …) under the chat input; built in code. */
public class EaseChatExtendMenu extends LinearLayout {

    public interface EaseChatExtendMenuItemClickListener {
        void onClick(int itemId, View view);
    }

    public EaseChatExtendMenu(Context context) {
        this(context, null);
    }

    public EaseChatExtendMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library menu is a GridView of items. This stub puts every item into one horizontal
        // row that never wraps.
        setOrientation(HORIZONTAL);
    }

    /** Adds an item showing the string and drawable resources; a click calls listener.onClick(itemId, item). */
    public void registerMenuItem(int nameRes, int drawableRes, final int itemId, final EaseChatExtendMenuItemClickListener listener) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(drawableRes);
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        item.addView(icon, new LayoutParams(size, size));
        TextView name = new TextView(getContext());
        name.setText(nameRes);
        name.setGravity(Gravity.CENTER);
        item.addView(name);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(itemId, v);
                }
            }
        });
        addView(item);
    }
}
