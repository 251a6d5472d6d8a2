/*
 * Base for the chat rows that have a fixed title. The EaseUI row calls onInflatView while the
 * super constructor runs, which adds a bold title and a content view to the bubble. Later,
 * onSetUpView fills the content from the message. Each subclass's title is applied only after
 * super returns.
 */
package com.sydenix.ubreath.patient.hxim.chatrow;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.easeui.utils.EaseSmileUtils;
import com.easemob.easeui.widget.chatrow.EaseChatRow;

/**
 * A structured chat message shown as a card: its type title (问卷, 随访, …) above the message text.
 * The bubble click is routed by attribute in the chat screen's item click listener, so the card
 * itself does nothing on click.
 */
abstract class EaseChatRowCard extends EaseChatRow {
    // No initializers: both are set in onInflatView, which runs inside the super constructor.
    private TextView titleView;
    private TextView contentView;

    EaseChatRowCard(Context context, EMMessage message, int position, BaseAdapter adapter, String title) {
        super(context, message, position, adapter);
        // This can only run after super, because titleView exists only once onInflatView has run
        // inside the super constructor.
        titleView.setText(title);
    }

    @Override
    protected void onInflatView() {
        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        bubbleLayout.addView(titleView);
        contentView = new TextView(context);
        bubbleLayout.addView(contentView);
    }

    @Override
    protected void onSetUpView() {
        // A message whose body is not text shows an empty card instead of failing on the cast.
        String text = message.getBody() instanceof TextMessageBody ? ((TextMessageBody) message.getBody()).getMessage() : "";
        // The text goes through EaseSmileUtils.getSmiledText, so smiley codes show as in EaseUI's
        // plain text rows.
        contentView.setText(EaseSmileUtils.getSmiledText(context, text));
    }

    @Override
    protected void onBubbleClick() {
    }
}
