package com.evbefen.firmware;

import com.evbefen.iddk.android.HIRICAMM;

/**
 * Runs a FirmwareProc on its own thread. The procedure polls isThreadRunning() and should return
 * once it is false, which stopThread() brings about.
 */
public class FirmwareThread {

	private Thread mThread = null;
	private volatile boolean mRunning = false;

	/**
	 * Returns false if the previous procedure is still running.
	 */
	public boolean startThread(final FirmwareProc proc, final Object pContext, final HIRICAMM hDevice)
	{
		if(mThread != null && mThread.isAlive())
			return false;

		mRunning = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				proc.Invoke(pContext, hDevice);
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
	 * takes if that is negative; there is no wait when called from the procedure itself.
	 */
	public void stopThread(int timeoutInMilliSeconds)
	{
		mRunning = false;
		if(mThread == null || mThread == Thread.currentThread())
			return;

		try {
			if(timeoutInMilliSeconds < 0)
				mThread.join();
			else if(timeoutInMilliSeconds > 0)
				mThread.join(timeoutInMilliSeconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
