// Replacement for the Easemob chat UI library class EaseChatInputMenu: small in-memory working version for running the app under Robolectric.
package com.easemob.easeui.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.easemob.easeui.utils.EaseSmileUtils;

import java.io.File;

/**
 * The chat input, built in code: a voice/keyboard toggle, the text field (or a press-to-speak
 * button in voice mode), a "+" button that opens the extend menu, and a send button.
 */
public class EaseChatInputMenu extends LinearLayout {
    private final EaseSmiledEditText editText;
    private final Button modeButton;
    private final Button speakButton;
    private final EaseChatExtendMenu extendMenu;
    private ChatInputMenuListener listener;
    private MediaRecorder recorder;
    private File voiceFile;
    private long recordStart;

    /** What the input hands to the chat screen. */
    public interface ChatInputMenuListener {
        /** The send button was pressed with this non-empty text (the field is cleared afterwards). */
        void onSendMessage(String content);

        /** A recording of at least one second was made. */
        void onVoiceRecorded(String filePath, int seconds);
    }

    public EaseChatInputMenu(Context context) {
        this(context, null);
    }

    /**
     * The library's view inflates its layout from XML and is set up through init(...) with emoji
     * groups before use. In this stub the constructor alone builds a working bar, and no emoji
     * panel exists.
     */
    public EaseChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setBaselineAligned(false);
        modeButton = button("语音");
        bar.addView(modeButton);
        editText = new EaseSmiledEditText(context);
        bar.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        speakButton = button("按住 说话");
        speakButton.setVisibility(GONE);
        bar.addView(speakButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button moreButton = button("+");
        bar.addView(moreButton);
        Button sendButton = button("发送");
        bar.addView(sendButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        extendMenu = new EaseChatExtendMenu(context);
        extendMenu.setVisibility(GONE);
        addView(extendMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        modeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speakButton.getVisibility() == VISIBLE) {
                    setModeKeyboard();
                } else {
                    hideSoftInput();
                    hideExtendMenuContainer();
                    editText.setVisibility(GONE);
                    speakButton.setVisibility(VISIBLE);
                    modeButton.setText("键盘");
                }
            }
        });
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                extendMenu.setVisibility(extendMenu.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = getTextMessage();
                if (text.trim().length() > 0 && listener != null) {
                    listener.onSendMessage(text);
                    editText.setText("");
                }
            }
        });
        // This stub records audio itself and reports the result through onVoiceRecorded. In the
        // library, the listener instead receives each touch on this button through
        // onPressToSpeakBtnTouch, and the chat screen does the recording.
        speakButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecording();
                        return true;
                    case MotionEvent.ACTION_UP:
                        stopRecording(event.getY() >= 0);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        stopRecording(false);
                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    private Button button(String text) {
        Button b = new Button(getContext());
        b.setText(text);
        return b;
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }

    public void registerExtendMenuItem(int nameStrRes, int drawableRes, int itemId,
            EaseChatExtendMenu.EaseChatExtendMenuItemClickListener listener) {
        extendMenu.registerMenuItem(nameStrRes, drawableRes, itemId, listener);
    }

    /** The live input field. */
    public EditText getEditText() {
        return editText;
    }

    public String getTextMessage() {
        return editText.getText().toString();
    }

    public void setTextMessage(String text) {
        editText.setText(EaseSmileUtils.getSmiledText(getContext(), text));
        editText.setSelection(editText.length());
    }

    public void hideExtendMenuContainer() {
        extendMenu.setVisibility(GONE);
    }

    /** Leaves voice mode: the text field comes back. */
    public void setModeKeyboard() {
        speakButton.setVisibility(GONE);
        editText.setVisibility(VISIBLE);
        modeButton.setText("语音");
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void startRecording() {
        try {
            voiceFile = new File(getContext().getCacheDir(), "voice" + System.currentTimeMillis() + ".amr");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recordStart = SystemClock.elapsedRealtime();
            speakButton.setText("松开 结束");
        } catch (Exception e) {
            Log.e("EaseChatInputMenu", "recording failed", e);
            recorder = null;
            Toast.makeText(getContext(), "录音失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecording(boolean send) {
        speakButton.setText("按住 说话");
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            send = false;
        }
        recorder.release();
        recorder = null;
        int seconds = (int) ((SystemClock.elapsedRealtime() - recordStart) / 1000);
        if (send && seconds < 1) {
            Toast.makeText(getContext(), "说话时间太短", Toast.LENGTH_SHORT).show();
        } else if (send && listener != null) {
            listener.onVoiceRecorded(voiceFile.getAbsolutePath(), seconds);
            return;
        }
        voiceFile.delete();
    }
}
