package unnamed;

// Reports the outcome to the callback unless the operation was cancelled or the host is gone.
public final class CompletionTask implements Runnable {

	public final OperationGuard guard;
	public final CallbackHost host;
	public final boolean succeeded;
	public final SetupCallback callback;

	public CompletionTask(OperationGuard guard, CallbackHost host, boolean succeeded, SetupCallback callback) {
		this.guard = guard;
		this.host = host;
		this.succeeded = succeeded;
		this.callback = callback;
	}

	@Override
	public final void run() {
		final OperationGuard
		guard = this.guard;
		// The guard is marked finished before the checks, so this happens even when no callback
		// runs.
		guard.finish();

		if (!guard.isCancelled() && host.isAlive()) {

			if (succeeded) {
				callback.onSuccess();
				return;
			}

			// Every failure reported here uses the WRAP_STORAGE stage.
			callback.onFailure(UnlockError.WRAP_STORAGE);
		}
	}
}
