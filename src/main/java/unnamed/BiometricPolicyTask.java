/*
 * Carries one follow-up action, chosen by stage, that runs after a vault key and digest arrive or
 * after an authentication prompt ends. What first and second hold depends on the stage: an
 * identity or entry with the main screen, an identity with the run-entry screen, or a list or
 * findings with the settings screen. storeKeys uses verifiedDigest to change the vault through
 * VaultStore. It zeroes the key and the digest on every path except the default stage, which
 * passes the digest to a background DeferredTask. onConfirm starts a stage 7 review of biometric
 * findings through an AuthSession, and onCancelled restores screen state for the current stage.
 */
package unnamed;

import app.obtavik.secure.CommandWidgetProvider;
import app.obtavik.secure.MainActivity;
import app.obtavik.secure.RunEntryActivity;
import app.obtavik.secure.SettingsActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class BiometricPolicyTask implements KeyOperationCallback,AuthCallback{
	public final int stage;
	public final Object first;
	public final Object second;
	
	public BiometricPolicyTask(){
		stage=1;
		this.first=new HashMap<>();
		this.second=new HashMap<>();
	}
	
	public BiometricPolicyTask(Object first,Object second,int stage){
		this.stage=stage;
		this.first=first;
		this.second=second;
	}
	
	/**
	 * Works like the three-argument form but stores the activity as second; onConfirm uses this
	 * form for the stage 7 review.
	 */
	public BiometricPolicyTask(SelectionBaseActivity activity,Object first,int stage){
		this.stage=stage;
		this.second=activity;
		this.first=first;
	}

	@Override
	public void storeKeys(byte[]key,byte[]verifiedDigest){
		switch(stage){
			case 3:{
				// Stage 3 uses only verifiedDigest, so the key is zeroed at once. The digest is
				// zeroed in finally whether saving succeeds or fails, and a VaultException becomes
				// a fixed message dialog.
				MainActivity activity=(MainActivity)second;CryptoUtil.wipe(key);try{TermuxIdentity identity=(TermuxIdentity)first;new VaultStore(activity).modifyVault(
						verifiedDigest,new CryptoWorker(activity,identity,1));
					activity.refreshEntries();
				}catch(VaultException exception){UiStyles.showMessageDialog(activity,"Termux trust could not be saved.");}finally{CryptoUtil.wipe(verifiedDigest);}
				break;
			}
			case 4:{
				MainActivity activity=(MainActivity)second;CryptoUtil.wipe(key);
				// Widgets are updated and entries refreshed only when modifyVault returns
				// normally; a failure shows the exception's own message.
				try{VaultStore store=new VaultStore(activity);CommandEntry entry=(CommandEntry)first;store.modifyVault(verifiedDigest,new EntryResolver(entry,2));CommandWidgetProvider.updateAllWidgets(activity);activity.refreshEntries();}
				catch(VaultException exception){UiStyles.showMessageDialog(activity,exception.getMessage());}finally{CryptoUtil.wipe(verifiedDigest);}
				break;
			}
			case 5:{
				RunEntryActivity activity=(RunEntryActivity)second;
				// If the activity no longer holds the entry lock or is closing, both secrets are
				// zeroed and the vault is not touched.
				if(!activity.holdsEntryLock||activity.isFinishing()||activity.isDestroyed()){CryptoUtil.wipe(key);CryptoUtil.wipe(verifiedDigest);return;}
				// One-element array so that AuthorizedAction can return the RunResult it builds
				// inside modifyVault.
				RunResult[]result={null};
				try{
					VaultStore store=new VaultStore(activity);
					TermuxIdentity identity=(TermuxIdentity)first;
					store.modifyVault(verifiedDigest,new AuthorizedAction(this,identity,result,key,1));
					activity.runAuthorizedCommand(result[0]);
					// If modifyVault or runAuthorizedCommand throws before this line, the catch
					// still finds the result and zeroes its command bytes.
					result[0]=null;
				}catch(Exception exception){
					RunResult pending=result[0];
					if(pending!=null){CryptoUtil.wipe(pending.commandBytes);pending.commandBytes=null;}
					activity.failWithMessage("Termux trust could not be saved.");
				}
				finally{CryptoUtil.wipe(key);CryptoUtil.wipe(verifiedDigest);}
				break;
			}
			default:{
				CryptoUtil.wipe(key);SettingsActivity activity=(SettingsActivity)second;List removable=(List)first;
				// The review runs on a named background thread. From here DeferredTask owns
				// verifiedDigest.
				new Thread(new DeferredTask(activity,verifiedDigest,removable,2),"vault-biometric-policy-review").start();
				break;
			}
		}
	}
	@Override public void onCancel(){}

	@Override
	public void onDecline(){
		SettingsActivity activity=(SettingsActivity)second;
		activity.showBiometricPassphraseDialog("Enter the vault passphrase. After biometric unlock is disabled, protected commands require the vault passphrase.",false);
	}
	@Override
	public void onConfirm(){
		// Here first is a TextParser whose data holds BiometricFindings; its sorted ids become the
		// list that the stage 7 review receives.
		SettingsActivity activity=(SettingsActivity)second;List removable=((BiometricFindings)((TextParser)first).data).sortedIds();
		// busy is set before the session starts; when this review is cancelled, the default branch
		// of onCancelled clears it again.
		activity.busy=true;activity.refreshBiometricStatus();
		BiometricPolicyTask review=new BiometricPolicyTask(activity,removable,7);
		AuthSession session=new AuthSession(activity,review);
		// The vault is read only when deferUntilResumed returns true. The file digest is computed
		// while holding VaultStore.LOCK.
		if(session.host.deferUntilResumed(session.cancelTask)){
			final byte[]expectedFileHash;
			final String label;
			try{
				VaultStore store=new VaultStore(activity);
				synchronized(VaultStore.LOCK){
					expectedFileHash=VaultStore.computeDigest(store.readVault());
					label=VaultBiometrics.safeOperationLabel("Accept the displayed biometric protection findings for this vault");
				}
			}catch(VaultException exception){
				if(session.isActive())UiStyles.showMessageDialog(activity,exception.getMessage());
				session.finish();
				return;
			}
			VaultBiometrics.showPassphraseFallback(activity,label,1,expectedFileHash,session);
			return;
		}
		// The host cannot wait for resume: end the session as cancelled
		session.finished.set(true);
		session.callback.onCancelled();
	}
	@Override
	public void onCancelled(){
		// Stages 3 and 4 need no cleanup, and stage 5 aborts the launch. Every other stage,
		// including the stage 7 review, clears busy and refreshes the biometric status.
		switch(stage){
			case 3:
			case 4:
				break;
			case 5:{RunEntryActivity activity=(RunEntryActivity)second;activity.abortLaunch();break;}
			default:{SettingsActivity activity=(SettingsActivity)second;activity.busy=false;activity.refreshBiometricStatus();}
		}
	}

	/**
	 * Requires second to be a byte array, which is zero-filled in place.
	 */
	public void wipeSecret(){
		Arrays.fill((byte[])second,(byte)0);
	}
}
