/*
 * Background check run before any work: it fails when root commands cannot run, or when the
 * activity's marketVersion is 0 while debug is off, and otherwise succeeds. Each outcome is passed
 * to the StatedAsyncTask post-execute helper with a message and a flag that is true only for
 * success.
 */
package com.sellavex.marketfixer;

import com.sellavex.utils.ExecuteAsRootBase;

class CheckSUTask extends StatedAsyncTask<Void,Void,Integer>{
	final int RESULT_OK=0;
	final int RESULT_NO_ROOT=-1;
	final int RESULT_MARKET_NOT_FOUND=-2;
	
	public CheckSUTask(MarketFixerActivity ui) {
		super(ui);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if(!ExecuteAsRootBase.canRunRootCommands()){
			return RESULT_NO_ROOT;
		}else if(uiClass.marketVersion==0 && !uiClass.debug){
			return RESULT_MARKET_NOT_FOUND;
		}
		return RESULT_OK;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute(R.string.su_check);
	}

	@Override
	protected void onPostExecute(Integer param) {
		switch(param){
		case RESULT_OK:
			super.onPostExecute(param,R.string.su_ok,true);
			break;
		case RESULT_NO_ROOT:
			super.onPostExecute(param,R.string.su_fail,false);
			break;
		case RESULT_MARKET_NOT_FOUND:
			super.onPostExecute(param,R.string.su_market_missing,false);
			break;
		}
	}
}
