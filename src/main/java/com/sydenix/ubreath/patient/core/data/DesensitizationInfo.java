/*
 * Holds one planned injection entry with its id, counts, dose, time, reminder flag, note and alarm
 * id. It derives a bottle number from the injection number and a completed state from the time.
 */
package com.sydenix.ubreath.patient.core.data;

import java.util.Calendar;

public class DesensitizationInfo{

	public DesensitizationInfo(String id){
		this.id = id;
	}

	private String id;

	private int injectNumber;

	private int bottleNumber;

	private String dose;

	private long time;

	private boolean notice;

	private String note;

	// 闹钟的id
	private int alertId;

	public void setInjectNumber(int number){
		this.injectNumber = number;
	}

	public void setBottleNumber(int number){
		this.bottleNumber = number;
	}

	public void setDose(String dose){
		this.dose = dose;
	}

	public void setTime(long time){
		this.time = time;
	}

	public void setNotice(boolean notice){
		this.notice = notice;
	}

	public void setNote(String note){
		this.note = note;
	}

	public void setAlertId(int id){
		this.alertId = id;
	}

	public String getId(){
		return this.id;
	}

	public int getInjectNumber(){
		return this.injectNumber;
	}

	/**
	 * Derived only from injectNumber, not from the stored bottleNumber: 0 gives 0, 1–3 give 1, 4–6
	 * give 2 and 7–9 give 3. Anything else, including negatives, gives 4, so injection 5 maps to
	 * bottle 2.
	 */
	public int getBottleNumber(){
		int number = 0;
		switch(injectNumber){
			case 0:
				number = 0;
				break;
			case 1:
			case 2:
			case 3:
				number = 1;
				break;
			case 4:
			case 5:
			case 6:
				number = 2;
				break;
			case 7:
			case 8:
			case 9:
				number = 3;
				break;
			default:
				number = 4;
				break;
		}
		return number;
	}

	public String getDose(){
		return this.dose==null?"":this.dose;
	}

	public long getTime(){
		return this.time;
	}

	public boolean isNotice(){
		return this.notice;
	}

	public String getNote(){
		return this.note==null?"":this.note;
	}

	public int getAlertId(){
		return this.alertId;
	}

	// 通过时间判断此计划是否超时(执行完了)
	public boolean isCompleted(){
		Calendar cal = Calendar.getInstance();
		// time is taken as seconds: one day of seconds is added, the sum is turned into
		// milliseconds, and the clock is then cut back to local midnight. A plan at 15:00
		// therefore becomes the midnight that starts the next day, and it counts as completed once
		// now is past that point.
		cal.setTimeInMillis((this.getTime()+24 * 60 * 60)*1000);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis()<Calendar.getInstance().getTimeInMillis()?true:false;
	}

	public DesensitizationInfo copy(){
		DesensitizationInfo des = new DesensitizationInfo(this.id);
		des.injectNumber = this.injectNumber;
		des.bottleNumber = this.bottleNumber;
		des.dose = this.dose;
		des.time = this.time;
		des.notice = this.notice;
		des.note = this.note;
		return des;
	}
}
