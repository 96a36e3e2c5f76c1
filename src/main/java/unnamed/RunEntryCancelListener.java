/*
 * Reacts to a dialog being cancelled on the run-entry screen: action 0 aborts the pending launch,
 * and any other action just finishes the activity.
 */
package unnamed;

import android.content.DialogInterface;

import app.obtavik.secure.RunEntryActivity;

public final class RunEntryCancelListener implements DialogInterface.OnCancelListener{
	public final int action;
	public final RunEntryActivity activity;
	
	public RunEntryCancelListener(RunEntryActivity activity,int action){
		this.action=action;
		this.activity=activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog){
		switch(action){
			case 0:{
				activity.abortLaunch();
				break;
			}
			default:{
				activity.finish();
			}
		}
	}
}
