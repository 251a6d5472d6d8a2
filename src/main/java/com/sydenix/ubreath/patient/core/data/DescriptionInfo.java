/*
 * Holds a title and an ordered list of text items, added one at a time and read back by index.
 */
package com.sydenix.ubreath.patient.core.data;

import java.util.ArrayList;
import java.util.List;

public class DescriptionInfo{

	private String title;

	private List<String> contents;

	public DescriptionInfo(){
		this.contents = new ArrayList<String>();
	}

	public void setTitle(String title){
		this.title = title;
	}

	public void addItem(String item){
		this.contents.add(item);
	}

	public String getTitle(){
		return this.title;
	}

	public int getItemCount(){
		return this.contents.size();
	}

	/**
	 * Positions that are negative or past the end return null instead of throwing.
	 */
	public String getItem(int position){
		if(position<0||position >= this.contents.size()){
			return null;
		}else{
			return this.contents.get(position);
		}
	}
}
