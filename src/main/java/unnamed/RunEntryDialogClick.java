/*
 * Handles dialog button clicks on the run-entry screen by action code. Action 0 aborts the launch,
 * and 1 requests the Termux run-command permission. Actions 2 and 3 open app settings and then
 * abort. Action 4 opens the Termux app details screen and then finishes, and any other action
 * finishes.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.obtavik.secure.RunEntryActivity;

public final class RunEntryDialogClick implements DialogInterface.OnClickListener{
	public final int action;
	public final RunEntryActivity activity;
	
	public RunEntryDialogClick(RunEntryActivity activity,int action){
		this.action=action;
		this.activity=activity;
	}

	@Override
	public final void onClick(DialogInterface dialog,int which){
		switch(action){
			case 0:{
				activity.abortLaunch();
				break;
			}
			case 1:{
				activity.permissionDialogShown=false;
				// Records in the private "android-permission-requests" preferences that the
				// request was made, written asynchronously by apply, before the system prompt is
				// shown.
				activity.getSharedPreferences("android-permission-requests",Context.MODE_PRIVATE).edit().putBoolean("termux-run-command-requested",true).apply();
				// 2401 is the request code that the activity's permission result callback
				// receives.
				activity.requestPermissions(new String[]{"com.termux.permission.RUN_COMMAND"},2401);
				break;
			}
			case 2:{
				activity.permissionDialogShown=false;
				VaultBiometrics.openAppSettings(activity);
				activity.abortLaunch();
				break;
			}
			case 3:{
				activity.permissionDialogShown=false;
				VaultBiometrics.openAppSettings(activity);
				activity.abortLaunch();
				break;
			}
			case 4:{
				final Intent settings=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
				 .setData(Uri.fromParts("package","com.termux",null));
				// If the settings screen cannot be started, the RuntimeException is ignored and
				// the activity still finishes.
				try{
					activity.startActivity(settings);
				}catch(RuntimeException ignored){
				}
				activity.finish();
				break;
			}
			case 5:{
				activity.finish();
				break;
			}
			default:{
				activity.finish();
			}
		}
	}
}
