/*
 * Copies the market database to a work file on external storage with a root dd command, then reads
 * every package name from the asset table. Each package installed on the device is either added to
 * the list straight away (no market check) or added only when a HEAD request for its store page
 * returns 404. Packages reach the UI thread through publishProgress with two values, a null and
 * the name, while single-value progress is status text. onPreExecute must run first to set
 * market_Path and the copy command; the result is the number of rows scanned or a negative error
 * code.
 */
package com.sellavex.marketfixer;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

class LoadDBTask extends StatedAsyncTask<Void,String,Integer>{
	static final int RESULT_DB_FILE_NOT_FOUND=-1;
	static final int RESULT_PROBLEM_CONNECTING_TO_MARKET=-2;
	static final int RESULT_PROBLEM_ANALYSING_DATABASE=-3;
	static final int RESULT_WORK_FILE_NOT_FOUND=-4;
	
	/**
	 * True to keep only packages whose store page returns 404; false to list every installed
	 * package found in the database.
	 */
	private Boolean compareToMarket;
	String market_Path;
	String COPY_DATA_TO_SD;
	/**
	 * Number of package rows in the work database; returned as the result on success.
	 */
	private int count;
	/**
	 * Incremented on the UI thread for each item added, so it can be read in onPostExecute.
	 */
	private int problemCount=0;
	private String errorMsg;
	
	public LoadDBTask(MarketFixerActivity ui,Boolean compareToMarket){
		super(ui);
		this.compareToMarket=compareToMarket;
	}


	@Override
	protected Integer doInBackground(Void... params) {
		
		// Removes any old work file first, so a stale copy cannot pass the existence check when
		// the new copy fails.
		new ExecCommand(Const.CMD_RM_WORK_FILE).execute();
		publishProgress(uiClass.getString(R.string.load_copy_db));
		
		
		int result;
		File file = new File(market_Path);

		if(file.exists()){
			File dir = new File(Const.WORK_FILE_DIR);
			dir.mkdir();  // create the work directory
			new ExecCommand(COPY_DATA_TO_SD).execute();// copy market file to sd
			publishProgress(uiClass.getString(R.string.load_analyse_db));
			// A failed dd leaves no work file, which analyseDBFile reports as
			// RESULT_WORK_FILE_NOT_FOUND.
			result = analyseDBFile();
		}else{
			result = RESULT_DB_FILE_NOT_FOUND; //database file not found 
		}
		
		return result;
	}
	
	int analyseDBFile(){
		File file = new File(Const.WORK_FILE_PATH);
		int result=0;
		errorMsg="";

		if(!file.exists()){
			return RESULT_WORK_FILE_NOT_FOUND;
		}
		
		HttpParams params = new BasicHttpParams();
		// Allows up to 30 pooled connections, in total and per host.
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
		// Turns off Expect: 100-continue for the HEAD requests.
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, Boolean.FALSE);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// Create and initialize scheme registry 
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
				new Scheme("http", new PlainSocketFactory(), 80));
		schemeRegistry.register(
	        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		SQLiteDatabase db=null;
		Cursor cr=null;
		
		try {
			db = SQLiteDatabase.openDatabase(Const.WORK_FILE_PATH, null, SQLiteDatabase.OPEN_READONLY);
			// Reads only the package column, sorted by it; the table and column names come from
			// the activity, which picks one of the two layouts in Const.
			cr = db.query(uiClass.getTableAsset(), new String[]{uiClass.getColumnPackageName()}, 
					null, null, null, null, uiClass.getColumnPackageName());
			count = cr.getCount();
			String status;
			String currentPackage;
			for(int i=0; i<count; i++){
				cr.moveToPosition(i);
				currentPackage = cr.getString(0);
				// For the first of 120 rows this formats load_count with 1, 120 and that package
				// name.
				status = String.format(uiClass.getString(R.string.load_count),i+1,count,currentPackage);
				Log.i("T",status);
				publishProgress(status);

				// Packages not installed on this device are skipped entirely.
				if(uiClass.isPackageExists(currentPackage)){
					if(!compareToMarket){
						// The leading null makes the progress array two long, which
						// onProgressUpdate treats as add to list.
						publishProgress(null,currentPackage);
						continue;
					}
					
					// A new connection manager is built for every package, and shut down after it.
					ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry); 
					DefaultHttpClient httpClient = new DefaultHttpClient(manager, params);
					HttpHead httpHead=new HttpHead(Const.MARKET_URL+currentPackage);
					HttpResponse response = null;
					try {
						response = httpClient.execute(httpHead);
						int iStatus=response.getStatusLine().getStatusCode(); 
						// Only a 404 marks a package as missing from the store; any other status
						// leaves it off the list.
						if(iStatus==HttpStatus.SC_NOT_FOUND){
								publishProgress(null,currentPackage);
						}

					} catch (ClientProtocolException e) {
						Log.i("T",e.toString());
						errorMsg=e.getMessage();
						// One network error ends the whole scan with -2; the finally blocks still
						// shut the manager down and close the cursor and database.
						return RESULT_PROBLEM_CONNECTING_TO_MARKET;
					} catch (IOException e) {
						Log.i("T",e.toString());
						errorMsg=e.getMessage();
						return RESULT_PROBLEM_CONNECTING_TO_MARKET;
					} catch (IllegalStateException e) {
						Log.i("T",e.toString());
						errorMsg=e.getMessage();
						return RESULT_PROBLEM_CONNECTING_TO_MARKET;
					}finally{
						manager.shutdown();
					}
				}
			}

		} catch (Exception e) {
			Log.i("T",e.toString());
			e.printStackTrace();
			errorMsg=e.getMessage();
			result = RESULT_PROBLEM_ANALYSING_DATABASE; //Error on reading database file
		}finally{
			if(cr!=null){
				cr.close();
			}
			if(db!=null){
				db.close();
			}
		}
		
		// On success the result is the row count, so 120 rows scanned returns 120, and an empty
		// table returns 0.
		if(result==0){
			result = count;
		}
		return result;
	}
	
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute(R.string.load_start);
		
		// Runs on the UI thread before the background work, which depends on market_Path and
		// COPY_DATA_TO_SD being set here.
		uiClass.clearAppList();
		market_Path = uiClass.getMarketPath();
		// Both paths are quoted so spaces or shell characters in a configured path stay inside one
		// argument.
		COPY_DATA_TO_SD = String.format(Const.CMD_DD, shellQuote(market_Path),shellQuote(Const.WORK_FILE_PATH));
	}
	
	private static String shellQuote(String s) {
		// Wraps the text in single quotes and turns each inner quote into '\'' so the shell
		// rejoins it, e.g. a'b becomes 'a'\''b'; a null path becomes the text null.
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}
	
	@Override
	protected void onProgressUpdate(final String... progress) {
		// One value is status text for the label; two values mean the second is a package to add.
		switch(progress.length){
		case 1:
			uiClass.lblStatus.setText(progress[0]);
			break;
		case 2:
			Log.i("T" , "add to list "+progress[1]);
			String packageName=progress[1];
			ApplicationInfo appInfo=null;
			// Checks again that the package is installed; if its info cannot be loaded, a
			// name-only item is added instead.
			if(uiClass.isPackageExists(packageName)){
				try {
					appInfo=uiClass.mPackagemanager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					Log.w("T","package not found "+e.toString());
				}
			}
			
			ListItem li; 
			if(appInfo!=null){
				li = new ListItem(packageName,appInfo.sourceDir,appInfo.dataDir,uiClass.mPackagemanager.getApplicationLabel(appInfo).toString(),appInfo.loadIcon(uiClass.mPackagemanager));
				
			}else{
				li = new ListItem(packageName);
			}
			
			uiClass.listItems.add(li);
			problemCount++;
			// The whole list is re-sorted by display name, ignoring case, after each addition;
			// name-only items sort by their package name.
			Collections.sort(uiClass.listItems, new Comparator<ListItem>() {
			    @Override
			    public int compare(ListItem list1, ListItem list2) {
			        return list1.getDisplayName().compareToIgnoreCase(list2.getDisplayName());
			    }
			});
			uiClass.vHeader.setVisibility(View.VISIBLE);
			uiClass.adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	protected void onPostExecute(Integer param) {
		// Negative codes map to failure messages; the connection and database cases append the
		// stored exception message.
		switch(param){
		case RESULT_DB_FILE_NOT_FOUND:
			super.onPostExecute(param,R.string.load_fail_db_file_not_found);
			break;
		case RESULT_PROBLEM_CONNECTING_TO_MARKET: //-2
			super.onPostExecute(param,uiClass.getString(R.string.load_fail_connection_problem)+errorMsg);
			break;
		case RESULT_PROBLEM_ANALYSING_DATABASE: //-3
			super.onPostExecute(param,uiClass.getString(R.string.load_fail_database_problem)+errorMsg);
			break;
		case RESULT_WORK_FILE_NOT_FOUND:
			super.onPostExecute(param,R.string.load_fail_work_file_not_found);
			break;
		default:
			// In the default case param is the row count from analyseDBFile, so the message
			// reports rows scanned and problemCount, or only problemCount when every installed
			// package was listed without a market check.
			if(this.compareToMarket){
				if(problemCount>0){
					Toast.makeText(uiClass, uiClass.getText(R.string.itemToast), Toast.LENGTH_LONG).show();
					super.onPostExecute(param,String.format(uiClass.getString(R.string.load_complete_found_problem),param,problemCount));
				}else{
					super.onPostExecute(param,String.format(uiClass.getString(R.string.load_complete_no_problem),param));
				}
			}else{
   			    Toast.makeText(uiClass, uiClass.getText(R.string.itemToast), Toast.LENGTH_LONG).show();
				super.onPostExecute(param,String.format(uiClass.getString(R.string.load_complete_load_all),problemCount));
			}
		}
	}
	
}
