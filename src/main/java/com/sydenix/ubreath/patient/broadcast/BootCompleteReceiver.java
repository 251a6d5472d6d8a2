/*
 * Starts CoreService from the receiver's context whenever this receiver is triggered, after
 * logging a boot-complete message.
 */
package com.sydenix.ubreath.patient.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.sydenix.ubreath.patient.service.CoreService;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("TAG", "RECEIVE BOOT COMPLETE");
		Toast.makeText(context, "TRY TO START SERVICE.....", 1);
		Intent intentCore = new Intent(context, CoreService.class);
		intentCore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(intentCore);
	}
}
