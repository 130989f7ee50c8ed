/*
 * Runs the main screen of the app. onCreate wires the buttons and the select-all checkbox to one
 * Listeners object, reads the store app's version code and the debuggable flag, binds listItems to
 * the adapter and starts a CheckSUTask as execTask. Dialogs are built by numeric id in
 * onCreateDialog, and id 2 gets its text in onPrepareDialog from the Bundle passed to showDialog.
 * The saved market path picks the database form, and the table and column helpers follow that
 * form, so changing the path changes what they return.
 */
package com.sellavex.marketfixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher activity: the status line, the buttons, the app list and the managed dialogs.
 */
public class MarketFixerActivity extends Activity {
	Listeners listener;
	ListView lvAppList;
	/**
	 * Backs the adapter directly, so any change to it must be followed by
	 * adapter.notifyDataSetChanged() before the list shows it.
	 */
	final ArrayList<ListItem> listItems = new ArrayList<ListItem>();
	AppListArrayAdapter<ListItem> adapter;
	View vHeader;
	TextView lblStatus;
	/**
	 * Stays 0 when the store package isn't installed.
	 */
	int marketVersion;
	boolean debug;
	StatedAsyncTask<?,?,?> execTask;
	PackageManager mPackagemanager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mPackagemanager = getPackageManager();
		listener = new Listeners(this);
		lblStatus = (TextView)findViewById(R.id.lblStatus);
		vHeader = findViewById(R.id.vHeader);
		lvAppList = (ListView)findViewById(R.id.lvAppList);
		// CONTROLS also holds chkToggle and lvAppList, so the instanceof test keeps the click
		// listener to real buttons.
		for(int id : StatedAsyncTask.CONTROLS){
			View v = findViewById(id);
			if(v instanceof Button){
				v.setOnClickListener(listener);
			}
		}
		((CheckBox)findViewById(R.id.chkToggle)).setOnCheckedChangeListener(listener);
		
		try {
			marketVersion = mPackagemanager.getPackageInfo(Const.MARKET_PACKAGE, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			marketVersion = 0;
		}
		debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		
		adapter = new AppListArrayAdapter<ListItem>(this, R.layout.listitem, listItems);
		lvAppList.setAdapter(adapter);
		execTask = new CheckSUTask(this);
		((CheckSUTask)execTask).execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than mnuAbout opens dialog 6, so a new menu item would open the path
		// dialog unless this line changes.
		showDialog(item.getItemId()==R.id.mnuAbout ? 1 : 6); // about or path change dialog
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog d;
		// The placeholder title and message make the builder create those views, so
		// onPrepareDialog can replace their text later.
		if(id==2){ // package detail, filled in onPrepareDialog
			d = new AlertDialog.Builder(this).setTitle(" ").setMessage(" ").create();
		}else{
			d = new Dialog(this);
			d.setTitle(R.string.app_name);
		}
		switch(id){
		case 1:
			d.setContentView(R.layout.about);
			d.findViewById(R.id.btnCloseAbout).setOnClickListener(listener);
			break;
		case 3:
		case 4:
		case 5:
			d.setContentView(R.layout.message);
			((TextView)d.findViewById(R.id.lblMsg)).setText(id==3 ? R.string.confirm_remove_db : id==4 ? R.string.confirm_load_all : R.string.confirm_remove_apps);
			// the buttons carry the dialog id, which Listeners reads to pick the action
			for(int b : new int[]{R.id.btnMsgOk, R.id.btnMsgCancel}){
				d.findViewById(b).setTag(id);
				d.findViewById(b).setOnClickListener(listener);
			}
			break;
		case 6:
			d.setContentView(R.layout.path);
			((EditText)d.findViewById(R.id.etPath)).setText(getMarketPath());
			for(int b : new int[]{R.id.btnPathSave, R.id.btnPathReset, R.id.btnPathCancel}){
				d.findViewById(b).setOnClickListener(listener);
			}
			break;
		}
		// made anew at every show, so each one shows the current path and package
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				removeDialog(id);
			}
		});
		return d;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Dialog 2 must be shown with a Bundle holding PACKAGE_TITLE and PACKAGE_DETAIL, or
		// args.getString fails on a null Bundle.
		if(id==2){
			dialog.setTitle(args.getString("PACKAGE_TITLE"));
			((AlertDialog)dialog).setMessage(args.getString("PACKAGE_DETAIL"));
		}
		super.onPrepareDialog(id, dialog, args);
	}
	
	boolean isOnline(){
		NetworkInfo ni = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, so this returns false instead of
		// throwing.
		return ni!=null && ni.isConnected();
	}
	
	boolean isPackageExists(String packageName){
		try {
			mPackagemanager.getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	String getMarketPath(){
		// With PATH_V2 unset, the default joins the directory and file name, for example
		// /data/data/com.android.vending/databases/library.db.
		return getSharedPreferences("MARKET_FIXER_PREF_V1", MODE_PRIVATE).getString("PATH_V2", Const.DEFAULT_MARKET_DB_PATH2+"/"+Const.DB_FILE2);
	}
	
	/**
	 * 1 for market_assets.db, 2 for any other file name.
	 */
	int marketType(){
		// Only the file name counts, so /x/market_assets.db gives 1 and .../library.db gives 2,
		// whatever the directory.
		return new File(getMarketPath()).getName().equals(Const.DB_FILE1) ? 1 : 2;
	}
	
	String getTableAsset(){
		return marketType()==1 ? Const.DB_T_ASSET1 : Const.DB_T_ASSET2;
	}
	
	String getColumnPackageName(){
		return marketType()==1 ? Const.DB_T_ASSET_C_PACKAGE1 : Const.DB_T_ASSET_C_PACKAGE2;
	}
	
	/**
	 * A where clause with one %s, which the caller formats with the package name.
	 */
	String getColumnPackageClause(){
		return getColumnPackageName()+"='%s'";
	}
	
	void clearAppList(){
		listItems.clear();
		adapter.notifyDataSetChanged();
	}
	
	boolean hasSomethingToProcess(){
		// Returns on the first checked row, and an empty list gives false.
		for(ListItem li : listItems){
			if(li.isChecked()){
				return true;
			}
		}
		return false;
	}
}
