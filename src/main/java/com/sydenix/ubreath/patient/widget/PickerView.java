/*
 * Adds no behaviour to MyPickerView. Both constructors pass straight through.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The wheel picker of the popups and the birthday screen: MyPickerView under the name its
 * callers use. onSelectListener is redeclared here so that PickerView.onSelectListener can be
 * imported; it fires only when a drag or fling settles.
 */
public class PickerView extends MyPickerView {

    /**
     * Declares no methods, so any implementation is also a MyPickerView.onSelectListener and can
     * be passed wherever that type is expected.
     */
    public interface onSelectListener extends MyPickerView.onSelectListener {
    }

    public PickerView(Context context) {
        super(context);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
