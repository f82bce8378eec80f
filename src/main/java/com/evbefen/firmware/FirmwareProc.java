package com.evbefen.firmware;

import com.evbefen.iddk.android.HIRICAMM;

/**
 * Procedure that a FirmwareThread runs for a device, given the context it was started with.
 */
public interface FirmwareProc {

	/**
	 * Runs on the FirmwareThread's own thread. pContext is also the lock stopThread waits on, so
	 * it must not be null.
	 */
	void Invoke(Object pContext, HIRICAMM hDevice);
}
