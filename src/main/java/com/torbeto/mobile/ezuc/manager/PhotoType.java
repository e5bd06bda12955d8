/*
 * Maps photo sizes to stable int ids. getValue reverses getId and returns null for any other id.
 */
package com.torbeto.mobile.ezuc.manager;

public enum PhotoType {
	BIG(0),
	SMALL(1);
	
	private int id;
	
	PhotoType(int id){
		this.id = id;
	}
	
	public int getId(){
		return this.id;
	}
	
	public static PhotoType getValue(int id){
		switch(id){
			case 0:
				return BIG;
			case 1:
				return SMALL;
		}
		return null;
	}
}
