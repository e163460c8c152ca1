/*
 * Holds style, hue, four string codes, a list of CopyItem and an optional CopyPop; getCopyItem
 * returns the first item whose type matches, or null.
 */
package me.welvilix.newgirl.bean;

import java.util.List;

public class CopyModel{
	public int style;
	public int hue=0;
	public String lanid,vCode,myppk,sys;
	public List<CopyItem> data;
	public CopyPop pModel;
	public CopyItem getCopyItem(String type){
		if(type!=null){
			for (CopyItem cItem : data) {
				if(type.equals(cItem.type))return cItem;
			}
			return null;
		}
		return null;
	}
}
