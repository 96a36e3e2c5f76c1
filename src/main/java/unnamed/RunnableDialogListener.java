/*
 * Runs the stored task when a dialog button is clicked; both branches do the same thing, so the
 * action value does not change behaviour.
 */
package unnamed;

import android.content.DialogInterface;

public final class RunnableDialogListener implements DialogInterface.OnClickListener{
	
	public final int action;
	public final Runnable task;
	
	public RunnableDialogListener(Runnable task,int action){
		this.action=action;
		this.task=task;
	}

	@Override
	public final void onClick(DialogInterface dialog,int which){
		switch(action){
			case 0:
				task.run();
				break;
			default:
				task.run();
		}
	}
}
