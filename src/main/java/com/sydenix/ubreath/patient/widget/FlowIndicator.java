/*
 * Declares an indicator bound to a ViewFlow that follows its view switches and scroll offsets.
 */
package com.sydenix.ubreath.patient.widget;

import android.view.View;

/**
 * 与ViewFlow组合使用的指示器接口
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	public void setViewFlow(ViewFlow view);
	public void onSwitched (View view, int position);
	public abstract void onScrolled(int h, int v, int oldh, int oldv);
	
}
