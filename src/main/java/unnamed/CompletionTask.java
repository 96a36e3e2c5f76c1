package unnamed;

// Reports the outcome to the callback unless the operation was cancelled or the host is gone.
public final class CompletionTask implements Runnable {

	public final CancelableSession guard;
	public final SelectionBaseActivity host;
	public final boolean succeeded;
	public final ResultListener callback;

	public CompletionTask(CancelableSession guard, SelectionBaseActivity host, boolean succeeded, ResultListener callback) {
		this.guard = guard;
		this.host = host;
		this.succeeded = succeeded;
		this.callback = callback;
	}

	@Override
	public final void run() {
		// The guard is marked finished before the checks, so this happens even when no callback
		// runs.
		guard.reset();

		if (!guard.isCancelled() && host.isActive()) {

			if (succeeded) {
				callback.onSuccess();
				return;
			}

			// Every failure reported here uses the WRAP_STORAGE stage.
			callback.onFailure(UnlockError.WRAP_STORAGE);
		}
	}
}
