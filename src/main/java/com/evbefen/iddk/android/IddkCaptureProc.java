package com.evbefen.iddk.android;

import java.util.ArrayList;

/**
 * Callback of a running capture, called on the capture thread with new stream images, a changed
 * capture status, or the error that ended the capture; the arguments not reported are null and
 * validCount is 0 when no image is given.
 */
public interface IddkCaptureProc
{
	/**
	 * Runs on the capture thread, so UI work must be posted to the main thread. When captureError
	 * is set, the other arguments may be null.
	 */
	void invoke(ArrayList<IddkImage> images, IddkInteger validCount, IddkCaptureStatus captureStatus, IddkResult captureError);
}
