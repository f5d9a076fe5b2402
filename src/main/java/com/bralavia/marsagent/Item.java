/*
 * Contract for a tree node: row id, code, title, child list and an icon resource id.
 */
package com.bralavia.marsagent;

import java.util.ArrayList;

public interface Item {
	public String getRowguid();
	public String getCode();
	public String getTitle();
	public ArrayList<Item> getChilds();
	public int getIconResource();
}
