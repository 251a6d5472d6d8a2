// Replacement for the Easemob chat UI library class EaseMessageAdapter: small in-memory working version for running the app under Robolectric.
package com.easemob.easeui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.easeui.EaseConstant;
import com.easemob.easeui.utils.EaseSmileUtils;
import com.easemob.easeui.widget.EaseChatMessageList.MessageListItemClickListener;
import com.easemob.easeui.widget.chatrow.EaseChatRow;
import com.easemob.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.util.List;

/**
 * The rows of one conversation, position = index in conversation.getAllMessages() (re-read by
 * notifyDataSetChanged). Every view is an EaseChatRow: the provider's row for its custom types
 * (view types 2.., after the two standard ones, sent and received), else a standard row showing
 * text (with emoji), an image, a voice message (click to play) or a type label.
 */
public class EaseMessageAdapter extends BaseAdapter {
    protected final Context context;
    protected final ListView listView;
    protected final EMConversation conversation;
    private List<EMMessage> messages;
    private EaseCustomChatRowProvider customRowProvider;
    private MessageListItemClickListener itemClickListener;

    public EaseMessageAdapter(Context context, String toChatUsername, int chatType, ListView listView) {
        this.context = context;
        this.listView = listView;
        conversation = EMChatManager.getInstance().getConversation(toChatUsername, chatType != EaseConstant.CHATTYPE_SINGLE);
        messages = conversation.getAllMessages();
    }

    /** Set before the adapter goes into the list: it decides the view type count. */
    public void setCustomChatRowProvider(EaseCustomChatRowProvider provider) {
        customRowProvider = provider;
    }

    public void setItemClickListener(MessageListItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        messages = conversation.getAllMessages();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public EMMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The library adapter reports 14 standard view types (one per message kind and direction)
        // plus the provider's count, and maps custom type n to 13 + n. This stub has only sent and
        // received, so custom type 1 becomes view type 2 here rather than 14.
        return 2 + (customRowProvider == null ? 0 : customRowProvider.getCustomChatRowTypeCount());
    }

    @Override
    public int getItemViewType(int position) {
        EMMessage message = getItem(position);
        int custom = customRowProvider == null ? 0 : customRowProvider.getCustomChatRowType(message);
        return custom > 0 ? 1 + custom : message.direct == EMMessage.Direct.SEND ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EMMessage message = getItem(position);
        EaseChatRow row = convertView instanceof EaseChatRow ? (EaseChatRow) convertView : null;
        if (row == null && customRowProvider != null && customRowProvider.getCustomChatRowType(message) > 0) {
            row = customRowProvider.getCustomChatRow(message, position, this);
        }
        if (row == null) {
            row = new StandardRow(context, message, position, this);
        }
        row.setUpView(message, position, itemClickListener);
        return row;
    }

    /** The standard row for every message type; its bubble content is rebuilt on each bind. */
    private static class StandardRow extends EaseChatRow {
        private static MediaPlayer player;

        StandardRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
            super(context, message, position, adapter);
        }

        @Override
        protected void onInflatView() {
        }

        @Override
        protected void onSetUpView() {
            bubbleLayout.removeAllViews();
            switch (message.getType()) {
                case TXT:
                    text(EaseSmileUtils.getSmiledText(context, ((TextMessageBody) message.getBody()).getMessage()));
                    break;
                case IMAGE:
                    Bitmap bitmap = decode(((ImageMessageBody) message.getBody()).getLocalUrl());
                    if (bitmap == null) {
                        text("[图片]");
                    } else {
                        ImageView image = new ImageView(context);
                        image.setAdjustViewBounds(true);
                        image.setMaxWidth(dp(160));
                        image.setMaxHeight(dp(160));
                        image.setImageBitmap(bitmap);
                        bubbleLayout.addView(image);
                    }
                    break;
                case VOICE:
                    text("[语音] " + ((VoiceMessageBody) message.getBody()).getLength() + "″");
                    break;
                case VIDEO:
                    text("[视频]");
                    break;
                case LOCATION:
                    text("[位置]");
                    break;
                default:
                    text("[文件]");
                    break;
            }
        }

        private void text(CharSequence text) {
            TextView view = new TextView(context);
            view.setText(text);
            bubbleLayout.addView(view);
        }

        private static Bitmap decode(String path) {
            if (path == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 400);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }

        /** Plays a voice message (stopping any other); other types have no default action. */
        @Override
        protected void onBubbleClick() {
            if (message.getType() != EMMessage.Type.VOICE) {
                return;
            }
            try {
                if (player != null) {
                    player.release();
                }
                // The library's voice playback picks speaker or earpiece from the settings
                // provider's isSpeakerOpened. This stub never reads that setting and plays through
                // MediaPlayer's default stream.
                player = new MediaPlayer();
                player.setDataSource(((VoiceMessageBody) message.getBody()).getLocalUrl());
                player.prepare();
                player.start();
            } catch (Exception e) {
                Log.e("EaseMessageAdapter", "cannot play voice", e);
            }
        }
    }
}
