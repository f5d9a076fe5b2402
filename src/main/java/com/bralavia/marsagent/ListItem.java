/*
 * Tree node holding a row id, code and title. It returns its live child list, so addChild and
 * callers grow it in place, and its icon switches once any child exists.
 */
package com.bralavia.marsagent;

import java.util.ArrayList;

public class ListItem implements Item{

	private String rowguid;
	private String code;
	private String title;
	private ArrayList<Item> childs;
	
	public ListItem(String rowguid, String code, String title){
		super();
		this.rowguid=rowguid;
		this.code = code;
		this.title = title;
		childs = new ArrayList<Item>();
	}
	
	public String getRowguid() {
		return rowguid;
	}
	public String getCode() {
		return code;
	}
	public String getTitle() {
		return title;
	}
	public ArrayList<Item> getChilds() {
		return childs;
	}
	public int getIconResource() {
		if (childs.size()>0)
			return R.drawable.ic_list_goods;	
		else
			return R.drawable.ic_arrow_back_ios;
	}
	
	public void addChild(Item item)
	{
		childs.add(item);
	}
}
