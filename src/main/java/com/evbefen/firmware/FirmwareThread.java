package com.evbefen.firmware;

import com.evbefen.iddk.android.HIRICAMM;

/**
 * Runs a FirmwareProc on its own thread. The procedure polls isThreadRunning() and should return
 * once it is false, which stopThread() brings about.
 */
public class FirmwareThread {

	private Thread mThread = null;
	private volatile boolean mRunning = false;
	private Object mContext = null;
	/**
	 * True while no procedure runs. Once the thread exists, it is changed and read under the
	 * context's lock.
	 */
	private boolean mDone = true;

	/**
	 * Returns false if the previous procedure is still running.
	 */
	public boolean startThread(final FirmwareProc proc, final Object pContext, final HIRICAMM hDevice)
	{
		// A finished thread may be replaced. A live one is never replaced.
		if(mThread != null && mThread.isAlive())
			return false;

		// Set before start() so the procedure's first poll of isThreadRunning() sees true.
		mRunning = true;
		mContext = pContext;
		mDone = false;
		mThread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				try {
					proc.Invoke(pContext, hDevice);
				} finally {
					// Runs in finally, so waiters in stopThread wake even when the procedure
					// throws.
					synchronized (pContext) {
						mDone = true;
						pContext.notifyAll();
					}
				}
			}
		});
		mThread.start();
		return true;
	}

	public boolean isThreadRunning()
	{
		return mRunning;
	}

	/**
	 * Asks the procedure to end and waits for it at most timeoutInMilliSeconds, or as long as it
	 * takes if that is negative; there is no wait when called from the procedure itself. The wait
	 * is on the context, so a caller holding the context's lock frees it for the procedure.
	 */
	public void stopThread(int timeoutInMilliSeconds)
	{
		mRunning = false;
		// When the procedure stops itself, it only clears the flag. Waiting for its own end would
		// never return.
		if(mThread == null || mThread == Thread.currentThread())
			return;

		try {
			synchronized (mContext) {
				long end = System.currentTimeMillis() + timeoutInMilliSeconds;
				// A timeout of 0 asks the procedure to stop and returns at once.
				while(!mDone && timeoutInMilliSeconds != 0)
				{
					// The remaining time is recomputed because wait can return early. For example,
					// with a timeout of 500 and a wake after 200, it waits the remaining 300.
					long left = end - System.currentTimeMillis();
					if(timeoutInMilliSeconds > 0 && left <= 0)
						break;
					// wait(0) waits without limit.
					mContext.wait(timeoutInMilliSeconds < 0 ? 0 : left);
				}
			}
			// join() only after the procedure has signalled its end, so a stop that timed out
			// returns without blocking.
			if(mDone)
				mThread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
