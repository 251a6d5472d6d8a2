/*
 * Shows a focusable popup that fills its parent, with two MyPickerView wheels for a dose amount
 * and a unit, and reports the pair as one space-separated string such as "2 mg". initView fills
 * the dose wheel with a stepped scale and the unit wheel with a fixed list. setUnits can replace
 * the units. setSelected takes the same "dose unit" form that OK sends, so a stored result can be
 * fed back in to preset both wheels.
 */
package com.sydenix.ubreath.patient.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.data.MedicineUnitInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DosagePopupWindowHolder extends PopupWindowHolder{
	
	private MyPickerView dosePickerView;
	private MyPickerView unitPickView;
	
	public DosagePopupWindowHolder(Context context) {
		super(context);
	}

	@Override
	public void onCreateView(Context context) {
		view = LayoutInflater.from(context).inflate(R.layout.popupwindow_dosage, null);
		pw = new PopupWindow(view);
		pw.setWidth(LayoutParams.MATCH_PARENT);
		pw.setHeight(LayoutParams.MATCH_PARENT);
		pw.setFocusable(true);
	}

	@Override
	protected void initView() {
		tv_pop_cancel = (TextView) 	pw.getContentView().findViewById(R.id.tv_pop_cancel);
		tv_pop_ok     = (TextView) 	pw.getContentView().findViewById(R.id.tv_pop_ok);
		tv_pop_title  = (TextView) 	pw.getContentView().findViewById(R.id.tv_pop_title);
		dosePickerView= (MyPickerView)pw.getContentView().findViewById(R.id.pv_dose);
		unitPickView= (MyPickerView)pw.getContentView().findViewById(R.id.pv_unit);
		
		v_mask = 					pw.getContentView().findViewById(R.id.v_mask);
		
		// Builds the dose scale: 0.1, then 0.25, 0.5 and 0.75, then 1.0 to 5.0 in halves, 6 to 19
		// in ones, 20 to 90 in tens and 100 to 1000 in hundreds. Every step is a whole number or a
		// power-of-two fraction, so the float sums stay exact and dose==0.5f matches. 0.5 gets one
		// decimal, so it reads "0.5" rather than "0.50".
		List<String> data = new ArrayList<String>();
		data.add("0.1");
		float dose = 0.25f;
		for(;dose<1.0f;dose+=0.25f){
			if(dose==0.5f){
				data.add(String.format("%1.1f", dose));
			}else{
				data.add(String.format("%1.2f", dose));
			}
		}
		for(;dose<5.0f;dose+=0.5f){
			data.add(String.format("%01.1f", dose));
		}
		// After the halves loop, dose is exactly 5.0. It is added here and then bumped to 6, so
		// the ones loop starts at 6.
		data.add(String.format("%01.1f", dose));
		dose+=1;
		for(;dose<20.0f;dose+=1f){
			data.add(String.format("%01.0f", dose));
		}
		for(;dose<100.0f;dose+=10f){
			data.add(String.format("%01.0f", dose));
		}
		for(;dose<=1000.0f;dose+=100f){
			data.add(String.format("%01.0f", dose));
		}
		dosePickerView.setData(data);
		
		List<String> data1 = new ArrayList<String>();
		data1.add("ml");
		data1.add("mg");
		data1.add("ug");
		data1.add("g");
		data1.add("吸");
		data1.add("喷");
		data1.add("片");
		data1.add("粒");
		data1.add("支");
		data1.add("包");
		data1.add("袋");
		data1.add("瓶");
		data1.add("盒");
		data1.add("杯");
		unitPickView.setData(data1);
		
	}
	@Override
	public void setSelected(String select){
		if(select != null){
			// A null argument leaves both wheels unchanged. "2 mg" selects "2" and "mg", and a
			// string with no space presets only the dose.
			String[] selects = select.split(" ");
			if(selects.length>0)
				dosePickerView.setSelected(selects[0]);
			if(selects.length>1)
			    unitPickView.setSelected(selects[1]);
		}
	}
	
	public void setUnits(List<MedicineUnitInfo> units){
		List<String> unitsStr = new ArrayList<String>();
		// Sorts the caller's list in place by ascending priority, then shows each entry's unit in
		// that order, replacing the unit list set in initView.
		Collections.sort(units, new Comparator<MedicineUnitInfo>() {
			@Override
			public int compare(MedicineUnitInfo lhs, MedicineUnitInfo rhs) {
				return lhs.getPriority()-rhs.getPriority();
			}
		});
		for(int i=0;i<units.size();i++){
			unitsStr.add(units.get(i).getUnit());
		}
		unitPickView.setData(unitsStr);
	}
	
	@Override
	protected void initOnViewAction() {
		tv_pop_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				if(mListener != null){
					String select = dosePickerView.getSelected()+" "+unitPickView.getSelected();
					mListener.onSelect(select);
				}
				
			}
		});
		tv_pop_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				if(mListener != null){
					mListener.onCancel();
				}
			}
		});
		OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
				if(mListener != null){
					mListener.onCancel();
				}
			}
		};
		tv_pop_cancel.setOnClickListener(cancelListener);
		v_mask.setOnClickListener(cancelListener);
	}

}
