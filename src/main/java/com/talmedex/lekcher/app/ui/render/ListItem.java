/*
 * Pairs a value with an integer type code for list display.
 */
package com.talmedex.lekcher.app.ui.render;

public class ListItem<T>{
	public T value;
	public int type;
	
	ListItem(T value, int type){
		this.value = value;
		this.type = type;
	}
	
	public T getValue(){
		return value;
	}

}
