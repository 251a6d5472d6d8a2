// Replacement for the Easemob chat UI library class EaseChatMessageList: small in-memory working version for running the app under Robolectric.
package com.easemob.easeui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.easemob.chat.EMMessage;
import com.easemob.easeui.adapter.EaseMessageAdapter;

/**
 * The message list of a chat: a ListView without header or footer rows, so a row's position is
 * the message's index in its conversation. refresh and refreshSelectLast may be called from any
 * thread: they are posted to the main looper's queue, so they run after the caller's handler.
 */
public class EaseChatMessageList extends FrameLayout {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final ListView listView;
    private EaseMessageAdapter adapter;
    private MessageListItemClickListener itemClickListener;

    /** Clicks on the rows' parts. */
    public interface MessageListItemClickListener {
        void onResendClick(EMMessage message);

        /** Returns true when handled; false lets the row run its default action. */
        boolean onBubbleClick(EMMessage message);

        void onBubbleLongClick(View bubbleView, EMMessage message);

        /** username is the row's sender (message.getFrom()). */
        void onUserAvatarClick(String username);

        void onUserAvatarLongClick(String username);
    }

    public EaseChatMessageList(Context context) {
        this(context, null);
    }

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        listView.setDivider(null);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows the adapter's messages (its row provider must be set before). */
    public void init(EaseMessageAdapter adapter) {
        this.adapter = adapter;
        adapter.setItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    public ListView getListView() {
        return listView;
    }

    public void setItemClickListener(MessageListItemClickListener listener) {
        itemClickListener = listener;
        if (adapter != null) {
            adapter.setItemClickListener(listener);
            refresh();
        }
    }

    /** Re-reads the conversation, keeping the scroll position. */
    public void refresh() {
        onMain(false);
    }

    /** Re-reads the conversation and scrolls to the last message. */
    public void refreshSelectLast() {
        onMain(true);
    }

    private void onMain(final boolean selectLast) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
                if (selectLast && adapter.getCount() > 0) {
                    listView.setSelection(adapter.getCount() - 1);
                }
            }
        };
        MAIN.post(r);
    }
}
