/**
 * Wraps a task so that, whether it returns or throws, the finished flag is set and one thread
 * waiting on App.lock is woken. run dispatches on mode, and the constructor fixes mode at 0.
 */
final class BlockingRunnable implements Runnable {
	/**
	 * Так нельзя. Не безопасно!
	 */
	private boolean finished = false;
	private Runnable task;
	private int mode;

	public BlockingRunnable(Runnable task, int mode) {
		this.task = task;
		// the requested mode is ignored; tasks always run in mode 0
		this.mode = 0;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void run() {
		switch (mode) {
		case 0:
			try {
				task.run();
			} finally {
				// The flag and the notify sit in finally, so waiters are released even when the
				// task throws.
				finished = true;
				synchronized (App.lock) {
					App.lock.notify();
				}
			}
			return;

		case 1:
			try {
				task.run();
			} catch (RuntimeException e) {
			}
			return;

		case 2:
			while (!finished) {
				synchronized (App.lock) {
					try {
						App.lock.wait(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return;
		}
	}
}
