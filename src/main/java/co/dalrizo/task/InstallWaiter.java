package co.dalrizo.task;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public enum InstallWaiter {
    INSTANCE;

	private List<InstallChecker> pendingChecks;
	
	/**
	 * Calling this with no checkers throws ArrayIndexOutOfBoundsException.
	 */
	public final synchronized InstallWaiter register(InstallChecker... checks) {
		if (pendingChecks == null) {
			pendingChecks = new ArrayList<InstallChecker>();
		}
		
		// Only the first checker is taken
		for (int i = 0; i <= 0; ++i) {
			InstallChecker checker = checks[0];
			pendingChecks.add(checker);
		}
		
		return this;
	}
	
	public final synchronized void waitForInstall(final Context context, final int timeoutSeconds, final InstallCallback callback) {
		// The task polls only the checkers registered so far; a register during the wait starts a fresh list.
		final List<InstallChecker> pendingChecks = this.pendingChecks;
		Runnable task = new Runnable() {

			@Override
			public void run() {
				// Polls every 500 ms, so 10 seconds gives 20 polls. A timeout of zero or less
				// gives none, and the callback fires at once.
				int maxTimes = Math.round((timeoutSeconds > 0 ? (timeoutSeconds * 1000) : 0) / 500);
				int currTimes = 0;

				try {
					while (currTimes < maxTimes && pendingChecks.size() > 0) {
						StringBuilder message = new StringBuilder("[IdObserver] Install wait times : ");
						message.append(currTimes + 1);
						Thread.sleep(500);
						
						// Installed checkers are removed, so the index only advances past pending ones
						for (int i = 0; i < pendingChecks.size(); ) {
							InstallChecker checker = pendingChecks.get(i);
							if (checker.isInstalled(context)) {
								pendingChecks.remove(checker);
							} else {
								++i;
							}
						}
						
						currTimes++;
					}
				} catch (Exception e) {
					// Stop waiting; the cleanup below still runs
				} finally {
					// Runs on the pool thread.
					if (callback != null) {
                        callback.onDone();
                    }
				}
			}
		};
		
		// With nothing registered, no task starts and the callback is never called.
		if (pendingChecks != null && pendingChecks.size() != 0) {
			this.pendingChecks = null;
            BackgroundTask.executeParallel(task);
        }
	}
	
	public interface InstallCallback {
		public abstract void onDone();
	}

    public interface InstallChecker {
        public boolean isInstalled(Context context);
    }

}
