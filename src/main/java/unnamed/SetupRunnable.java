/*
 * Deferred step for the setup screen. Action 0 focuses the passphrase field and puts the cursor at
 * the start, but only while the activity is active and the field is shown. Any other action
 * launches the main activity with false.
 */
package unnamed;

import app.obtavik.secure.SetupActivity;

public final class SetupRunnable implements Runnable {
	public final int action;
	public final SetupActivity activity;
	
	public SetupRunnable(SetupActivity activity,int action){
		this.action=action;
		this.activity=activity;
	}
	
	@Override
	public final void run(){
		switch(action){
			case 0:
				if(activity.isActive()&&activity.passphraseInput.isShown()){
					activity.passphraseInput.requestFocus();activity.passphraseInput.setSelection(0);
				}
				break;
			default:
				activity.launchMainActivity(false);
		
		}
		
	}
}
