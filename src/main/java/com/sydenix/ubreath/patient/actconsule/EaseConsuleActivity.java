/*
 * Hosts the single-chat screen: it places a NewConsuleFragment, built from the launching intent's
 * extras, into the layout's chat container, and asks the chat manager to reconnect if it is not
 * connected. It also hides the soft keyboard when the user touches the activity outside any view
 * that consumes the touch, and passes permission results on to the fragment.
 */
package com.sydenix.ubreath.patient.actconsule;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.easemob.chat.EMChatManager;
import com.sydenix.ubreath.patient.BaseFragmentActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.hxim.NewConsuleFragment;

/**
 * 单聊界面
 * 
 */
public class EaseConsuleActivity extends BaseFragmentActivity {
    /** 正在聊天的界面 */
    private NewConsuleFragment fragment_chat;
    private InputMethodManager mManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ease_consule);

        // The intent's extras go to the fragment unchanged, so whatever the caller put in the
        // intent is what the chat fragment reads.
        fragment_chat = new NewConsuleFragment();
        fragment_chat.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.container_emchat, fragment_chat).commit();

        // A failed reconnect is only logged, so the screen still opens while offline.
        try {
            if (!EMChatManager.getInstance().isConnected()) {
                EMChatManager.getInstance().reconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept in a field because onTouchEvent uses it on every touch-down.
        mManager = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touch-down is checked, so the keyboard hides once per gesture and only when a
        // focused view has a window token to target.
        if(event.getAction() == MotionEvent.ACTION_DOWN){  
            if(this.getCurrentFocus()!=null && this.getCurrentFocus().getWindowToken()!=null){
                mManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 2);  
            }
        }  
        return super.onTouchEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The chat fragment asks through this activity, so its result is handed on to it.
        fragment_chat.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    

}
