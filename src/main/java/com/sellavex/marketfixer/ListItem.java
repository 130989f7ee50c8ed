/*
 * One row of the app list: package name, install paths, label and icon, plus a checked flag that
 * the adapter and listeners change.
 */
package com.sellavex.marketfixer;

import android.graphics.drawable.Drawable;

public class ListItem{
	private String packageName;
	private String sourceDir;
	private String dataDir;
	private String displayName;
	private Drawable image;
	private Boolean checked;
	private Boolean hasInfo;
	
	public ListItem(String packageName){
		// With only a package name known, it doubles as the display name, paths and icon stay
		// null, and hasInfo is reset to false after the delegated constructor set it to true.
		this(packageName,null,null,packageName,null);
		hasInfo=false;
	}

	public ListItem(String packageName, String sourceDir, String dataDir, String displayName, Drawable image){
		this.packageName = packageName;
		this.sourceDir = sourceDir;
		this.dataDir = dataDir;
		this.displayName = displayName;
		this.image = image;
		this.checked = false;
		this.hasInfo=true;
	}
	
	public void toggle(){
		// Unboxes checked, so it relies on setChecked never having been given null.
		checked=!checked;
	}
	
	public void setChecked(Boolean checked){
		this.checked=checked;
	}
	
	public String getPackageName(){
		return packageName;
	}
	
	public String getSourceDir(){
		return sourceDir;
	}
	
	public String getDataDir(){
		return dataDir;
	}
	
	public Boolean isChecked(){
		return checked;
	}
	
	public Boolean hasInfo(){
		return hasInfo;
	}
	
	public String getDisplayName(){
		return displayName;
	}
	
	public Drawable getImage(){
		return image;
	}
	
}
