// Replacement for the Easemob chat UI library class EaseChatFragment: small in-memory working version for running the app under Robolectric.
package com.easemob.easeui.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.EaseConstant;
import com.easemob.easeui.adapter.EaseMessageAdapter;
import com.easemob.easeui.widget.EaseChatInputMenu;
import com.easemob.easeui.widget.EaseChatMessageList;
import com.easemob.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A chat screen. Arguments: "userId" (peer or group id) and "chatType" (EaseConstant, default
 * single). A subclass may inflate its own layout in onCreateView: it must contain an
 * EaseChatMessageList and an EaseChatInputMenu (any ids; they are found by type). The default
 * layout is just those two. Setup happens in onActivityCreated; messages are not marked read here.
 * Sent texts, images and voice messages all go through sendMessage. While resumed the fragment
 * listens to new-message, delivery, read and offline events.
 */
public class EaseChatFragment extends Fragment implements EMEventListener {
    protected static final int REQUEST_CODE_CAMERA = 2;
    protected static final int REQUEST_CODE_LOCAL = 3;

    protected Bundle fragmentArgs;
    protected int chatType;
    protected String toChatUsername;
    protected EMConversation conversation;
    protected EaseChatInputMenu inputMenu;
    protected EaseChatMessageList messageList;
    protected ListView listView;
    /** Ids of the extend-menu items: 1 gallery, 2 camera. */
    protected int[] itemIds = { 1, 2 };
    /**
     * Nothing here reads pagesize. The library fragment loads earlier messages from the database
     * in pages of this size when the list is pulled down, and this stub has no pull-to-load.
     */
    protected int pagesize = 20;
    protected EaseChatFragmentListener chatFragmentListener;

    public interface EaseChatFragmentListener {
        /** Called before each message is sent, to add attributes. */
        void onSetMessageAttributes(EMMessage message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(new EaseChatMessageList(getActivity()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(new EaseChatInputMenu(getActivity()));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentArgs = getArguments();
        toChatUsername = fragmentArgs == null ? null : fragmentArgs.getString(EaseConstant.EXTRA_USER_ID);
        chatType = fragmentArgs == null ? EaseConstant.CHATTYPE_SINGLE : fragmentArgs.getInt(EaseConstant.EXTRA_CHAT_TYPE, EaseConstant.CHATTYPE_SINGLE);
        messageList = find(getView(), EaseChatMessageList.class);
        inputMenu = find(getView(), EaseChatInputMenu.class);
        if (messageList == null || inputMenu == null) {
            throw new IllegalStateException("the chat layout needs an EaseChatMessageList and an EaseChatInputMenu");
        }
        listView = messageList.getListView();
        conversation = EMChatManager.getInstance().getConversation(toChatUsername, chatType != EaseConstant.CHATTYPE_SINGLE);
        EaseMessageAdapter adapter = createMessageAdapter();
        adapter.setCustomChatRowProvider(createCustomChatRowProvider());
        messageList.init(adapter);
        registerExtendMenuItem();
        inputMenu.setChatInputMenuListener(new EaseChatInputMenu.ChatInputMenuListener() {
            @Override
            public void onSendMessage(String content) {
                sendTextMessage(content);
            }

            @Override
            public void onVoiceRecorded(String filePath, int seconds) {
                sendVoiceMessage(filePath, seconds);
            }
        });
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list's adapter; override to use a subclass. listView and toChatUsername are set. */
    protected EaseMessageAdapter createMessageAdapter() {
        return new EaseMessageAdapter(getActivity(), toChatUsername, chatType, listView);
    }

    /** The provider of custom rows, or null (the default) for standard rows only. */
    protected EaseCustomChatRowProvider createCustomChatRowProvider() {
        return null;
    }

    /** Adds items to the input's extend menu; none by default. Called once during setup. */
    protected void registerExtendMenuItem() {
    }

    @Override
    public void onResume() {
        super.onResume();
        EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[] {
                EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventDeliveryAck,
                EMNotifierEvent.Event.EventReadAck, EMNotifierEvent.Event.EventOfflineMessage });
    }

    @Override
    public void onStop() {
        super.onStop();
        EMChatManager.getInstance().unregisterEventListener(this);
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        if (event.getEvent() == EMNotifierEvent.Event.EventNewMessage) {
            // The library refreshes only for a message from this conversation and rings for it;
            // others go to EaseUI's notifier. This stub refreshes on any new message and never
            // calls the notifier.
            messageList.refreshSelectLast();
        } else {
            messageList.refresh();
        }
    }

    protected void sendTextMessage(String content) {
        sendMessage(EMMessage.createTxtSendMessage(content, toChatUsername));
    }

    protected void sendImageMessage(String imagePath) {
        sendMessage(EMMessage.createImageSendMessage(imagePath, false, toChatUsername));
    }

    protected void sendVoiceMessage(String filePath, int seconds) {
        sendMessage(EMMessage.createVoiceSendMessage(filePath, seconds, toChatUsername));
    }

    /** Adds the listener's attributes and the chat type, sends, and refreshes the list. */
    protected void sendMessage(EMMessage message) {
        if (chatFragmentListener != null) {
            chatFragmentListener.onSetMessageAttributes(message);
        }
        if (chatType == EaseConstant.CHATTYPE_GROUP) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else if (chatType == EaseConstant.CHATTYPE_CHATROOM) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                messageList.refresh();
            }

            @Override
            public void onError(int code, String error) {
                messageList.refresh();
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        messageList.refreshSelectLast();
    }

    protected void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /** Picks an image from the gallery; the result is sent as an image message. */
    protected void selectPicFromLocal() {
        start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CODE_LOCAL);
    }

    /** Takes a photo with the camera app; the returned picture is sent as an image message. */
    protected void selectPicFromCamera() {
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
    }

    private void start(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "没有可用的应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null || (requestCode != REQUEST_CODE_CAMERA && requestCode != REQUEST_CODE_LOCAL)) {
            return;
        }
        File file = new File(getActivity().getCacheDir(), "img" + System.currentTimeMillis() + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                if (requestCode == REQUEST_CODE_CAMERA) {
                    // The library hands the camera an EXTRA_OUTPUT file and sends that full
                    // picture. Without EXTRA_OUTPUT, as here, Android camera apps return only a
                    // small thumbnail Bitmap under "data", and that thumbnail is what gets sent.
                    Bitmap bitmap = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
                    if (bitmap == null) {
                        return;
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } else {
                    InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                }
            } finally {
                out.close();
            }
            sendImageMessage(file.getAbsolutePath());
        } catch (Exception e) {
            Log.e("EaseChatFragment", "cannot read the picture", e);
            Toast.makeText(getActivity(), "无法读取图片", Toast.LENGTH_SHORT).show();
        }
    }
}
