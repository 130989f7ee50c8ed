package com.sellavex.marketfixer;

import android.os.AsyncTask;

/**
 * A task that shows its state in the status line and keeps the controls disabled while it runs.
 */
abstract class StatedAsyncTask<Params,Progress,Result> extends AsyncTask<Params,Progress,Result>{
	/**
	 * The checkbox and list view are disabled too, not only the buttons.
	 */
	static final int[] CONTROLS = {R.id.btnLoadDBToApp, R.id.btnLoadDBToAppNoCheck, R.id.btnRemoveDBOnly,
			R.id.btnRemoveDBApps, R.id.btnBlah, R.id.btnCopyDBToSD, R.id.chkToggle, R.id.lvAppList};
	
	MarketFixerActivity uiClass;
	
	public StatedAsyncTask(MarketFixerActivity ui){
		uiClass=ui;
	}
	
	/**
	 * These overloads do not override AsyncTask's, so a subclass must call them from its own
	 * callbacks.
	 */
	protected void onPreExecute(int msgId){
		uiClass.lblStatus.setText(msgId);
		setEnabled(false);
	}
	
	protected void onPostExecute(Result result, int msgId){
		onPostExecute(result, msgId, true);
	}
	
	protected void onPostExecute(Result result, String msg){
		uiClass.lblStatus.setText(msg);
		setEnabled(true);
	}
	
	/**
	 * Passing enable as false leaves the controls disabled after the task ends.
	 */
	protected void onPostExecute(Result result, int msgId, boolean enable){
		uiClass.lblStatus.setText(msgId);
		setEnabled(enable);
	}
	
	private void setEnabled(boolean enable){
		for(int id : CONTROLS){
			uiClass.findViewById(id).setEnabled(enable);
		}
		// rows take their enabled state from the list when they are drawn
		uiClass.adapter.notifyDataSetChanged();
	}
}
