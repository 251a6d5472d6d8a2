// Replacement for the Easemob chat UI library class EaseChatRow: small in-memory working version for running the app under Robolectric.
package com.easemob.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.easeui.widget.EaseChatMessageList.MessageListItemClickListener;
import com.easemob.util.DateUtils;

import java.util.Date;

/**
 * One message in the chat list, built in code: a time stamp (when the previous message is more
 * than 5 minutes older), the avatar, the sender's nick (received messages), the bubble and, for
 * sent messages, a status mark ("…" sending, "!" failed: click to resend). The direction is fixed
 * by the message given to the constructor. Subclasses fill {@link #bubbleLayout} in onInflatView
 * (called once by this constructor, so they must not rely on their own field initializers) and
 * show {@link #message} in onSetUpView (called by setUpView each time the row is bound).
 */
public abstract class EaseChatRow extends LinearLayout {
    protected final Context context;
    protected EMMessage message;
    protected int position;
    protected BaseAdapter adapter;
    protected MessageListItemClickListener itemClickListener;
    protected final TextView timeStampView;
    protected final ImageView userAvatarView;
    protected final TextView usernickView;
    protected final LinearLayout bubbleLayout;
    protected final TextView statusView;

    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        setOrientation(VERTICAL);
        int pad = dp(6);
        setPadding(pad, pad, pad, pad);
        boolean send = message.direct == EMMessage.Direct.SEND;

        timeStampView = new TextView(context);
        timeStampView.setGravity(Gravity.CENTER);
        timeStampView.setTextColor(Color.GRAY);
        addView(timeStampView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout line = new LinearLayout(context);
        line.setGravity(send ? Gravity.END : Gravity.START);
        userAvatarView = new ImageView(context);
        userAvatarView.setBackgroundColor(Color.LTGRAY);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setGravity(send ? Gravity.END : Gravity.START);
        usernickView = new TextView(context);
        usernickView.setTextColor(Color.GRAY);
        usernickView.setVisibility(send ? GONE : VISIBLE);
        column.addView(usernickView);
        bubbleLayout = new LinearLayout(context);
        bubbleLayout.setOrientation(VERTICAL);
        bubbleLayout.setPadding(dp(10), dp(8), dp(10), dp(8));
        bubbleLayout.setBackgroundColor(send ? 0xFFA0E759 : Color.WHITE);
        column.addView(bubbleLayout);
        statusView = new TextView(context);
        statusView.setTextColor(Color.RED);
        statusView.setPadding(pad, 0, pad, 0);
        LayoutParams avatarParams = new LayoutParams(dp(40), dp(40));
        LayoutParams columnParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        if (send) {
            line.addView(statusView);
            line.addView(column, columnParams);
            avatarParams.leftMargin = pad;
            line.addView(userAvatarView, avatarParams);
        } else {
            avatarParams.rightMargin = pad;
            line.addView(userAvatarView, avatarParams);
            line.addView(column, columnParams);
        }
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        bubbleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener == null || !itemClickListener.onBubbleClick(EaseChatRow.this.message)) {
                    onBubbleClick();
                }
            }
        });
        bubbleLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onBubbleLongClick(v, EaseChatRow.this.message);
                }
                return true;
            }
        });
        userAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onUserAvatarClick(EaseChatRow.this.message.getFrom());
                }
            }
        });
        userAvatarView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onUserAvatarLongClick(EaseChatRow.this.message.getFrom());
                }
                return true;
            }
        });
        statusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null && EaseChatRow.this.message.status == EMMessage.Status.FAIL) {
                    itemClickListener.onResendClick(EaseChatRow.this.message);
                }
            }
        });
        onInflatView();
    }

    protected int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Binds the row to a message (same direction as the one it was built for) and shows it. */
    public void setUpView(EMMessage message, int position, MessageListItemClickListener itemClickListener) {
        this.message = message;
        this.position = position;
        this.itemClickListener = itemClickListener;
        Object previous = position > 0 && adapter != null ? adapter.getItem(position - 1) : null;
        boolean stamp = !(previous instanceof EMMessage) || message.getMsgTime() - ((EMMessage) previous).getMsgTime() > 5 * 60 * 1000;
        timeStampView.setText(stamp ? DateUtils.getTimestampString(new Date(message.getMsgTime())) : "");
        timeStampView.setVisibility(stamp ? VISIBLE : GONE);
        usernickView.setText(message.getFrom());
        boolean failed = message.status == EMMessage.Status.FAIL;
        boolean busy = message.status == EMMessage.Status.INPROGRESS;
        statusView.setText(failed ? "!" : busy ? "…" : "");
        statusView.setVisibility(message.direct == EMMessage.Direct.SEND && (failed || busy) ? VISIBLE : GONE);
        onSetUpView();
    }

    public TextView getUsernickView() {
        return usernickView;
    }

    public ImageView getUserAvatarView() {
        return userAvatarView;
    }

    /** Adds the content views to bubbleLayout; called once, from the constructor. */
    protected abstract void onInflatView();

    /** Shows {@link #message} in the content views. */
    protected abstract void onSetUpView();

    /** The default bubble action, run when the list's click listener did not handle the click. */
    protected abstract void onBubbleClick();
}
