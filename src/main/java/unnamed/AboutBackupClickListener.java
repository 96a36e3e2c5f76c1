package unnamed;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.obtavik.secure.AboutActivity;
import app.obtavik.secure.BackupActivity;

/**
 * The payload type depends on the action: 0 is a link string, 1 is the FAQ layout, 2 is the
 * backup output field, and the default is the details dialog.
 */
public final class AboutBackupClickListener  implements View.OnClickListener{

	public final int action;
	public final KeyEvent.Callback target;
	public final Object payload;
	
	public AboutBackupClickListener(KeyEvent.Callback target,Object payload,int action){
		this.action=action;
		this.target=target;
		this.payload=payload;
	}

	@Override
	public final void onClick(View view){
		switch(action){
			case 0:{
				AboutActivity activity=(AboutActivity)target;
				String link=(String)payload;
				// The link is handled in a task posted to the scroll view, not inside the click
				// itself.
				activity.scrollView.post(new ScrollToViewRunnable(activity,link,true));
				break;
			}
			case 1:{
				Context context=(AboutActivity)target;
				LinearLayout body=(LinearLayout)payload;
				// The FAQ text is gathered from the layout, then trimmed and copied. A missing
				// clipboard or any runtime failure shows an error toast instead.
				StringBuilder text=new StringBuilder();AboutActivity.collectText(body,text);try{
					ClipboardManager clipboard=context.getSystemService(ClipboardManager.class);
					if(clipboard==null)throw new IllegalStateException("Clipboard unavailable");
					clipboard.setPrimaryClip(ClipData.newPlainText("Termux Vault FAQ",text.toString().trim()));
					Toast.makeText(context,"FAQ copied",Toast.LENGTH_SHORT).show();
				}catch(RuntimeException e){
					Toast.makeText(context,"Android could not copy the FAQ",Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 2:{
				final BackupActivity activity=(BackupActivity)target;
				final SecureEditText output=(SecureEditText)payload;
				// The output field is cleared before the screen finishes.
				UiStyles.clearSensitiveText(output);activity.finish();				break;
			}
			default:{
				TextView details=(TextView)target;
				AlertDialog dialog=(AlertDialog)payload;
				// The neutral button label follows the new visibility. getButton returns null
				// until the dialog is shown.
				details.setVisibility(details.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(details.getVisibility()==View.VISIBLE?"Hide technical details":"Technical details");
			}
		}
	}
}
