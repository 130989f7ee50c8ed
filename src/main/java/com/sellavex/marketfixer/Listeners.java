/*
 * Handles every button, row and checkbox event of the activity in one object, switching on the
 * view id. Row events find their ListItem through the position stored in the view's tag, and
 * confirmation dialogs pass their own dialog id through the OK and Cancel button tags. Confirmed
 * actions start LoadDBTask or UpdateDBTask and store them in the activity's execTask. The path
 * buttons edit the PATH_V2 preference and clear the loaded list, since it came from the old path.
 */
package com.sellavex.marketfixer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public class Listeners implements View.OnLongClickListener,View.OnClickListener,CompoundButton.OnCheckedChangeListener{
	MarketFixerActivity uiClass;
	
	public Listeners(MarketFixerActivity ui){
		uiClass=ui;
	}
	
	public void setUiClass(MarketFixerActivity ui){
		uiClass=ui;
	}

	@Override
	public boolean onLongClick(View v) {
		// Only header rows respond to a long press; their tag holds the list position set by the
		// adapter.
		switch(v.getId()){
		case R.id.vHeader:
			Bundle b = new Bundle();
			ListItem li=uiClass.listItems.get((Integer)v.getTag());
			b.putString("PACKAGE_TITLE", li.getDisplayName());
			b.putString("PACKAGE_DETAIL", String.format(uiClass.getString(R.string.package_detail),li.getPackageName(),li.getSourceDir(),li.getDataDir()));
			uiClass.showDialog(2,b); // package detail dialog
			break;
		}
		// Returns true, so the long press is consumed and the row's click does not also fire.
		return true;
	}

	@Override
	public void onClick(View v) {
		// Read on every click, though only the path reset and save cases use it.
		SharedPreferences settings = uiClass.getSharedPreferences("MARKET_FIXER_PREF_V1", Context.MODE_PRIVATE);
		
		switch(v.getId()){
		case R.id.btnCloseAbout:
			uiClass.dismissDialog(1); // about dialog
			break;
		case R.id.btnMsgOk:
			// The shared message dialog puts its own dialog id into the button tag, so one handler
			// dismisses whichever dialog is open and then starts the task that id confirms.
			int msgId = (Integer) v.getTag();
			Log.i("T","messageID:"+msgId);
			uiClass.dismissDialog(msgId);
			switch(msgId){
			case 3: // confirm update of the market database only
				uiClass.execTask = new UpdateDBTask(uiClass,false);
				((UpdateDBTask)uiClass.execTask).execute();
				break;
			case 4: // confirm loading without market check
				uiClass.execTask = new LoadDBTask(uiClass, false);
				((LoadDBTask)uiClass.execTask).execute();
				break;
			case 5: // confirm update of database and apps
				uiClass.execTask = new UpdateDBTask(uiClass, true);
				((UpdateDBTask)uiClass.execTask).execute();
				break;
			}
			break;
		case R.id.btnMsgCancel:
			msgId = (Integer) v.getTag();
			uiClass.dismissDialog(msgId);
			break;
			
		case R.id.btnLoadDBToApp:
			// Loading with a market check needs mounted external storage for the work file and a
			// network connection for the store lookups; otherwise only the status line changes.
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				if(uiClass.isOnline()){
					uiClass.execTask = new LoadDBTask(uiClass, true);
					((LoadDBTask)uiClass.execTask).execute();
				}else{
					uiClass.lblStatus.setText(R.string.load_require_internet);
				}
			}else{
				uiClass.lblStatus.setText(R.string.load_require_sdcard);
			}
			break;
		case R.id.btnLoadDBToAppNoCheck:
			// The unchecked load only shows confirmation dialog 4; the task starts from btnMsgOk
			// when that dialog is confirmed.
			uiClass.showDialog(4);
			break;
		case R.id.btnCopyDBToSD:
			File file = new File("/system/app/Music.apk");
			Log.i("T",file.toString()+" "+file.exists());
			break;
		case R.id.btnPathCancel:
			uiClass.dismissDialog(6); // path change dialog
			uiClass.lblStatus.setText(R.string.blank);
			break;
			
		case R.id.btnPathReset:
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("PATH_V2");
			editor.commit();
			// The list on screen was loaded from the previous path, so it is cleared after the
			// preference changes.
			uiClass.clearAppList();
			uiClass.dismissDialog(6);
			uiClass.lblStatus.setText(R.string.path_reseted);
			break;
			
		case R.id.btnPathSave:
			View parent = (View) v.getParent();
			// Walks up the view parents from the button until it reaches the llPath container,
			// where the path field lives.
			while(parent.getId()!=R.id.llPath){
				Log.i("T","parent ID:"+parent.getId());
				parent = (View) parent.getParent();
			}
			EditText etPath = (EditText)parent.findViewById(R.id.etPath);
			// Surrounding spaces are trimmed before saving; an empty result is still stored.
			String sPath = etPath.getText().toString().trim();
			
			editor = settings.edit();
			editor.putString("PATH_V2", sPath);
			editor.commit();
			uiClass.clearAppList();
			uiClass.dismissDialog(6);
			uiClass.lblStatus.setText(R.string.path_changed);
			
			break;
			
		case R.id.vHeader:
			// A row click flips that item's checked state and redraws the list so its checkbox
			// follows.
			uiClass.listItems.get((Integer)v.getTag()).toggle();
			uiClass.adapter.notifyDataSetChanged();
			break;
		case R.id.btnRemoveDBOnly:
			// The confirmation dialog opens only when hasSomethingToProcess returns true;
			// otherwise the status line asks for a selection.
			if(uiClass.hasSomethingToProcess()){
				uiClass.showDialog(3);
			}else{
				uiClass.lblStatus.setText(R.string.update_require_selection);
			}
			break;
		case R.id.btnRemoveDBApps:
			if(uiClass.hasSomethingToProcess()){
				uiClass.showDialog(5);
			}else{
				uiClass.lblStatus.setText(R.string.update_require_selection);
			}
			break;
		case R.id.btnBlah:
			try {
				// Shows the installed market app's version code and name as two toasts; if it is
				// not installed the exception is only printed.
				PackageInfo p = uiClass.mPackagemanager.getPackageInfo(Const.MARKET_PACKAGE, 0);
				
				if(p!=null){
					Toast.makeText(uiClass, "ver Code:"+p.versionCode, Toast.LENGTH_LONG).show();
					Toast.makeText(uiClass, "ver Name:"+p.versionName, Toast.LENGTH_LONG).show();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			break;
			
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		switch(v.getId()){
		case R.id.chkToggle:
			// The master checkbox sets every item to its state, then refreshes the list once.
			for(int i=0; i<uiClass.listItems.size(); i++){
				uiClass.listItems.get(i).setChecked(isChecked);
			}
			uiClass.adapter.notifyDataSetChanged();
			break;
		}
	}

}
