/*
 * Plain holder for a pop's id, two texts, position, size and save id.
 */
package me.welvilix.newgirl.bean;

public class CopyPop{
	public String id,text,text2;
	public int top,left,height,width;
	public long save_id;
	public boolean hasPao;
}
