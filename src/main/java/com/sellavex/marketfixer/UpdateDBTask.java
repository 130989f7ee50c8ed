/*
 * Deletes the checked apps' rows from a database file at a fixed work path on a background thread,
 * and can also remove their files or start the uninstaller, then runs commands that copy the file
 * back to the market path and remove the work file. onPreExecute builds that copy command before
 * doInBackground runs. doInBackground reads the activity's list and reports through
 * publishProgress, where the argument count picks a status update or an uninstall request.
 * onPostExecute turns the result code into a message and, on success, ends the market process and
 * drops the checked items.
 */
package com.sellavex.marketfixer;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.util.List;

public class UpdateDBTask extends StatedAsyncTask<Void, String, Integer> {

	/**
	 * Result codes returned by doInBackground and matched in onPostExecute.
	 */
	static final int RESULT_SUCCESSFUL = 0;
	static final int RESULT_FILE_NOT_FOUND = 1;
	static final int RESULT_NO_RECORD_TO_PROCESS = 2;

	public UpdateDBTask(MarketFixerActivity uiClass, boolean removeApps) {
		super(uiClass);
		this.removeApps = removeApps;
	}

	/**
	 * Set in onPreExecute, which runs before doInBackground, so it is filled in by the time it is
	 * used after the loop.
	 */
	String COPY_SD_TO_DATA;
	boolean removeApps;

	@Override
	protected Integer doInBackground(Void... params) {
		File file = new File(Const.WORK_FILE_PATH);
		if (!file.exists())
			return RESULT_FILE_NOT_FOUND;

		int count = uiClass.lvAppList.getCount();
		ListItem item;
		String packageName;
		if (count == 0)
			return RESULT_NO_RECORD_TO_PROCESS;
		Log.i("T", "" + count);
		Boolean processedSomething = false;

		// Walks from the last index to the first, using the size of listItems but reading items
		// from lvAppList, and skips positions that return null.
		for (int i = uiClass.listItems.size() - 1; i >= 0; i--) {
			item = (ListItem) uiClass.lvAppList.getItemAtPosition(i);
			if (item == null)
				continue;
			if (item.isChecked()) {
				publishProgress(item.getDisplayName());
				packageName = item.getPackageName();
				Log.i("T", "removing - " + packageName);
				// Opens and closes the database once for each checked item, so it is closed before
				// any shell command touches files.
				SQLiteDatabase db = SQLiteDatabase.openDatabase(
						Const.WORK_FILE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
				db.delete(uiClass.getTableAsset(),
						String.format(uiClass.getColumnPackageClause(),
								packageName), null);
				// Market type 1 keeps a second table whose rows are deleted with the same package
				// clause.
				if (uiClass.marketType() == 1)
					db.delete(Const.DB_T_ASSET_VERSION1,
							String.format(uiClass.getColumnPackageClause(),
									packageName), null);
				db.close();
				if (removeApps) {
					String sourceDir, dataDir;
					if (item.hasInfo()) {
						sourceDir = item.getSourceDir();
						dataDir = item.getDataDir();
						// Paths are quoted before formatting, so spaces or quotes in them stay as
						// one shell argument.
						new ExecCommand(Const.CMD_MOUNT_SYSTEM_RW,
								String.format(Const.CMD_RM, shellQuote(sourceDir)),
								String.format(Const.CMD_RM_R, shellQuote(dataDir))).execute();
					}
					if (uiClass.isPackageExists(packageName)) {
						// still installed: ask the UI thread to launch the uninstaller
						publishProgress(null, packageName);
					}
				}
				// Records that at least one item was handled; if none was, the commands after the
				// loop are skipped.
				if (!processedSomething)
					processedSomething = true;
			}
		}

		if (!processedSomething)
			return RESULT_NO_RECORD_TO_PROCESS;

		new ExecCommand(Const.CMD_RM_MARKET_CACHE).execute();
		new ExecCommand(COPY_SD_TO_DATA).execute();
		new ExecCommand(Const.CMD_RM_WORK_FILE).execute();
		return RESULT_SUCCESSFUL;
	}

	private static String shellQuote(String arg) {
		// Wraps the text in single quotes and turns each embedded quote into close, escaped quote,
		// reopen, so a'b becomes 'a'\''b'.
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute(R.string.update_start);

		String marketPath = uiClass.getMarketPath();

		COPY_SD_TO_DATA = String.format(Const.CMD_DD,
				Const.WORK_FILE_PATH, marketPath);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onProgressUpdate(Values[])
	 */
	@Override
	protected void onProgressUpdate(String... values) {
		// One value is a display name for the status label; two values (first null) carry a
		// package name to uninstall; other counts do nothing.
		switch (values.length) {
		case 1:
			uiClass.lblStatus.setText(values[0]);
			break;
		case 2:
			Uri packageURI = Uri.parse("package:" + values[1]);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
					packageURI);
			uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			uninstallIntent
					.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			uiClass.getApplicationContext().startActivity(uninstallIntent);
			break;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		switch (result) {
		case RESULT_SUCCESSFUL:
			super.onPostExecute(result,
					uiClass.getString(R.string.update_complete));

			final ActivityManager activityManager = (ActivityManager) uiClass
					.getSystemService(Context.ACTIVITY_SERVICE);
			final List<RunningAppProcessInfo> procInfos = activityManager
					.getRunningAppProcesses();

			// Each process named after the market package is stopped by killProcess,
			// killBackgroundProcesses and a kill signal.
			for (final RunningAppProcessInfo runningAppProcessInfo : procInfos) {

				if (runningAppProcessInfo.processName
						.equals(Const.MARKET_PACKAGE)) {

					Log.i("T", "kill market " + runningAppProcessInfo.pid);

					Process
							.killProcess(runningAppProcessInfo.pid);
					activityManager
							.killBackgroundProcesses(Const.MARKET_PACKAGE);

					Process.sendSignal(runningAppProcessInfo.pid, Process.SIGNAL_KILL);

				}

			}
			// Removes from the end, so a removal never shifts an index still to be visited.
			for (int i = uiClass.listItems.size() - 1; i >= 0; i--) {
				if (uiClass.listItems.get(i).isChecked())
					uiClass.listItems.remove(i);
			}
			uiClass.adapter.notifyDataSetChanged();
			break;
		case RESULT_FILE_NOT_FOUND:
			super.onPostExecute(result, R.string.update_db_file_not_available);
			break;
		case RESULT_NO_RECORD_TO_PROCESS:
			super.onPostExecute(result, R.string.update_no_record_to_process);
			break;
		}
	}

}
