/*
 * Runs command exchanges with the firmware over a UsbController. Each exchange first sends a
 * wake-up signal when the firmware version supports it and sets the read timeout. It then writes
 * an 88-byte command block built from gCmdBlkPtr and reads a status block into gStatusBlkPtr,
 * which is checked for the echoed command code and a result code. Depending on the execute
 * variant, an input data block is written after an initial status, or an output block is read
 * whose length comes from the first int of the status payload. The command and status blocks and
 * buffers are single shared instances, reused by every call; the execute methods hold the instance
 * lock for a whole exchange. Result 8 marks a failed USB read or write, and 10 marks a length or
 * command-code mismatch.
 */
package com.evbefen.firmware;

import com.evbefen.driver.UsbController;
import com.evbefen.driver.UsbDataObject;
import com.evbefen.driver.UsbLog;
import com.evbefen.iddk.android.Iddk2000Apis;
import com.evbefen.iddk.android.IddkResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareProtocol {

	public static final int SE_COMMAND_SIGNATURE = 0xADDE3201;       		/*command block*/
	public static final int SE_STATUS_SIGNATURE	= 0x9B472E01;				/*status result*/
	public static final int SE_STRM_DATA_SIGNATURE = 0xAAAAAAAA;			/*camera stream data*/
	public static final int SE_FN_DATA_SIGNATURE = 0x55555555;

	private UsbController mUsbController;
	/**
	 * Set to COMDBLK.SIZE (88) and used as the transfer length of both block buffers.
	 */
	private int cmdRealSize=0;
	private byte mReadTimeout=0;
	
	public UsbDataObject gCommandBuffer=null;
	public FirmwareData.COMDBLK gCmdBlkPtr = null;
	
	public UsbDataObject gStatusBuffer=null;
	public FirmwareData.COMDBLK gStatusBlkPtr = null;
	
	public int gFirmwareVersion = 0;
	
	public FirmwareProtocol(UsbController usbController) {

		this.mUsbController=usbController;
		this.cmdRealSize = FirmwareData.COMDBLK.SIZE;
        this.mReadTimeout = usbController.getReadTimeout();
		
		gCommandBuffer = new UsbDataObject();
		// The arrays are 104 bytes, but length is 88, the serialized block size, so each command
		// write and status read asks for one block.
		gCommandBuffer.data = new byte[104];
		gCommandBuffer.length = cmdRealSize;
		
		gCmdBlkPtr = new FirmwareData.COMDBLK();
		
		gStatusBuffer = new UsbDataObject();
		gStatusBuffer.data = new byte[104];
		gStatusBuffer.length = cmdRealSize;
		
		gStatusBlkPtr = new FirmwareData.COMDBLK();		
	}	
	
	/**
	 * iLength counts the 12 header and code bytes plus the data length, so this returns iLength -
	 * 12; for example, iLength 16 gives 4.
	 */
	public int getStatusBlkRemainLength(){ return (gStatusBlkPtr.blkHeader.iLength - FirmwareData.COMDBLK.SIZE + FirmwareData.COMMAND_BLK_SIZE); }
	
	public void setRxTimeout(byte readTimeout)
	{
        // Only stored here; it reaches the device through setRxTimeout_ex at the start of each
        // sendCommand.
        this.mReadTimeout = readTimeout;
	}
	
    /**
     * Returns true when the ioctl result is non-negative; sendCommand ignores the return value.
     */
    private boolean setRxTimeout_ex(byte readTimeout, int deviceDescriptor)
    {
    	UsbDataObject dataObj = new UsbDataObject();
		dataObj.data = new byte[1];
		dataObj.length = 1;
		dataObj.data[0]=readTimeout;
		
		/*ioctl code 16: set the read timeout*/
		int retVal = mUsbController.ioctl(16, dataObj, deviceDescriptor);
		if(retVal >= 0)
			return true;
		else
			return false;
    }
    
	/**
	 * Arrays longer than 76 bytes are ignored without an error. Payload bytes persist across
	 * commands, because sendCommand never clears CommandBlk, so stale bytes beyond length are sent
	 * again.
	 */
	public void setCommandBlkData(byte[] data, int length)
	{
		if(data.length > FirmwareData.COMMAND_BLK_SIZE ) return;
		
		System.arraycopy(data, 0, gCmdBlkPtr.CommandBlk, 0, length);
	}
	
	public byte[] getCommandBlkData()
	{
		// Returns the live payload array, so writes into it go straight into the next command
		// sent.
		return gCmdBlkPtr.CommandBlk;
	}
	
	public void getStatusBlkData(byte[] data, int length)
	{
		// On any invalid argument, data is left unchanged and no error is reported.
		if(length > FirmwareData.COMMAND_BLK_SIZE || null == data || data.length < length) 
			return;
		
		System.arraycopy(gStatusBlkPtr.CommandBlk, 0, data, 0, length);
	}
	
	public byte[] getStatusBlkData()
	{
		return gStatusBlkPtr.CommandBlk;
	}
	
	/**
	 * With older firmware this returns 0 without touching the device. Otherwise it polls until the
	 * ioctl returns 0 and the device has cleared the flag byte. It tries at most 5 times with 5 ms
	 * sleeps, then returns the last ioctl value.
	 */
	public IddkResult sendWakeupSignal(int deviceDescriptor)
	{
		IddkResult result=new IddkResult(0);
		if(gFirmwareVersion < Iddk2000Apis.FW_VERSION_THAT_HAVE_PM)
			return result;
	
		UsbDataObject dataObj = new UsbDataObject();
		dataObj.data = new byte[1];
		dataObj.length = 1;
		dataObj.data[0]=1;
	
		int giveup_count = 5;  /* To avoid endless loop */
		
		while(dataObj.data[0] == 1 && giveup_count > 0) {
			/*ioctl code 224: wake-up signal*/
			result.setValue(mUsbController.ioctl(224, dataObj, deviceDescriptor));
			if (result.getValue() == 0 && dataObj.data[0] == 0) {
				return result;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			giveup_count--;
		}

		return result;
	}
	
	/**
	 * Builds and writes the command block; payload bytes must already be in place through
	 * setCommandBlkData or getCommandBlkData.
	 */
	public IddkResult sendCommand(short commandCode, int dataBlkLength, int deviceDescriptor)
	{
		UsbLog.writeToFile("-->sendCommand", 2);
		IddkResult result = new IddkResult();
		
		sendWakeupSignal(deviceDescriptor);
		
		setRxTimeout_ex(mReadTimeout, deviceDescriptor);
		
		/*fill command block*/
		gCmdBlkPtr.blkHeader.iSignature = SE_COMMAND_SIGNATURE;
		// Example: dataBlkLength 4 gives 4 + 88 - 76 = 16, which readStatus later undoes with
		// iLength - 12.
		gCmdBlkPtr.blkHeader.iLength = dataBlkLength + FirmwareData.COMDBLK.SIZE - FirmwareData.COMMAND_BLK_SIZE;
		gCmdBlkPtr.bCommandCode = commandCode;
		gCmdBlkPtr.bResultCode = 0;
		
		FirmwareData.fillDataFromCommandBlk(gCmdBlkPtr, gCommandBuffer);
		
		int retCode=mUsbController.write(gCommandBuffer, deviceDescriptor);
		if(retCode >= 0){
			// A short write sets 10 but still falls through to the normal return; only a negative
			// write returns early with 8.
			if(gCommandBuffer.length!=retCode)
				result.setValue(10);
		}else{
			result.setValue(8);
			return result;
		}
		
		UsbLog.writeToFile("<--sendCommand", 2);
		return result;
	}
	
	/**
	 * Reads into the shared status block, so the previous status payload is overwritten even if
	 * this call fails later.
	 */
	public IddkResult readStatus(short commandCode, int dataBlkLength, int deviceDescriptor)
	{
		UsbLog.writeToFile("-->readStatus", 2);
		IddkResult result = new IddkResult();		
		/*read status block*/
		
		int retCode=mUsbController.read(gStatusBuffer, deviceDescriptor);
		if(retCode>=0){
			FirmwareData.fillDataFromUsbDataObject(gStatusBlkPtr, gStatusBuffer);
			
			// The device must echo the command code; otherwise 10 is returned, whatever the
			// device's result code.
			if(gStatusBlkPtr.bCommandCode != commandCode){
				result.setValue(10);
				return result;
			}
			result.setValue(gStatusBlkPtr.bResultCode);
			/*results 12296 and 12295 still come with a data block to check*/
			if( 	result.getValue() != 0							&&
					result.getValue() != 12296	&&
					result.getValue() != 12295 ){
			}else{
				// Example: iLength 16 leaves 4 payload bytes, so dataBlkLength 8 fails with 10.
				// Other nonzero device codes skip this check and are returned as they are.
				if(dataBlkLength > gStatusBlkPtr.blkHeader.iLength - FirmwareData.COMDBLK.SIZE + FirmwareData.COMMAND_BLK_SIZE){
					result.setValue(10);
					return result;
				}}
		}else{
			result.setValue(8);
			return result;
		}
		
		UsbLog.writeToFile("<--readStatus", 2);
		return result;		
	}
	/**
	 * Two-step exchange: send the command block, then read one status block.
	 */
	public synchronized IddkResult executeSimple(short commandCode,int dataBlkLength, int readDataBlkLength, int deviceDescriptor)
	{
		UsbLog.writeToFile("-->executeSimple", 2);
		
		IddkResult result=sendCommand(commandCode,dataBlkLength,deviceDescriptor);
		if(result.getValue()!=0){return result;}
		
		result=readStatus(commandCode,readDataBlkLength,deviceDescriptor);
		if(result.getValue()!=0){return result;}
		
		UsbLog.writeToFile("<--executeSimple", 2);
		return result;
	}
	
	
	public synchronized IddkResult executeWithInput(short commandCode,int dataBlkLength, int readDataBlkLength, UsbDataObject inOutData, int deviceDescriptor)
	{
		IddkResult result=sendCommand(commandCode,dataBlkLength,deviceDescriptor);
		if(result.getValue()!=0){return result;}
		
		// The first status only acknowledges the command, so no data length is demanded before the
		// input block is written.
		result=readStatus(commandCode,0,deviceDescriptor);
		if(result.getValue()!=0){return result;}
		
		int retCode=mUsbController.write(inOutData, deviceDescriptor);
		if(retCode<0){
			result.setValue(8);
			return result;
		}
					
		result=readStatus(commandCode,readDataBlkLength,deviceDescriptor);
		if(result.getValue()!=0){return result;}
		
		return result;
	}
	
	/**
	 * The two codes accepted with 0 still continue to the output read, so the caller may receive
	 * one of them as the final result.
	 */
	public synchronized IddkResult executeWithOutput(short commandCode,int dataBlkLength, int readDataBlkLength, UsbDataObject outData, int deviceDescriptor)
	{
		UsbLog.writeToFile("-->executeWithOutput", 2);
		
		IddkResult result=sendCommand(commandCode,dataBlkLength,deviceDescriptor);
		if(result.getValue()!=0){return result;}
		
		result=readStatus(commandCode,readDataBlkLength,deviceDescriptor);
		if(result.getValue()!=0 				&&
			result.getValue() != 12296 	&&
			result.getValue() != 12295  ){
			return result;
		}
		
		ByteBuffer buff=ByteBuffer.wrap(gStatusBlkPtr.CommandBlk);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
		// The first little-endian int of the status payload gives the number of output bytes to
		// read. For example, a value of 200 with a 100-byte outData.data returns 10 without
		// reading.
		int dataLength=buff.getInt();
		if(dataLength>0 && (outData.data==null || dataLength>outData.data.length)){
			result.setValue(10);
			return result;
		}
		// A zero or negative length is stored into outData.length as it is, and no read is made.
		outData.length=dataLength;
		if(outData.length>0){
			/*read the returned data*/
			int retCode=mUsbController.read(outData, deviceDescriptor);
			if(retCode<0){
				result.setValue(8);
				return result;
			}
			}
		
		UsbLog.writeToFile("<--executeWithOutput", 2);
		return result;		
	}
	
	/**
	 * Combines executeWithInput and executeWithOutput; the acknowledge-then-write step runs only
	 * when inData.length is positive.
	 */
	public synchronized IddkResult executeWithInputOutput(short commandCode,int dataBlkLength, int readDataBlkLength, UsbDataObject inData, UsbDataObject outData, int deviceDescriptor)
	{
		IddkResult result=sendCommand(commandCode,dataBlkLength,deviceDescriptor);
		if(result.getValue()!=0){return result;}
		
		if(inData.length > 0 ){
			result=readStatus(commandCode,0,deviceDescriptor);
			if(result.getValue()!=0){return result;}
						
			int retCode=mUsbController.write(inData, deviceDescriptor);
			if(retCode<0){
				result.setValue(8);
				return result;
			}
			
			result=readStatus(commandCode,readDataBlkLength,deviceDescriptor);
			if( 	result.getValue() != 0											&&
					result.getValue() != 12296 	&&
					result.getValue() != 12295)
				return result;
		}
		else{
			result=readStatus(commandCode,readDataBlkLength,deviceDescriptor);
			if( 	result.getValue() != 0											&&
					result.getValue() != 12296 	&&
					result.getValue() != 12295)
				return result;
		}
		
		ByteBuffer buff=ByteBuffer.wrap(gStatusBlkPtr.CommandBlk);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
		int dataLength=buff.getInt();
		if(dataLength>0 && (outData.data==null || dataLength>outData.data.length)){
			result.setValue(10);
			return result;
		}
		outData.length=dataLength;
		if(outData.length>0){
			int retCode=mUsbController.read(outData, deviceDescriptor);
			// A failed output read sets 8 but still returns normally; outData.length keeps the
			// requested length.
			if(retCode<0)
				result.setValue(8);				
			}
		
		return result;		
	}	
	
	/**
	 * Controls whether sendWakeupSignal contacts the device; until this is called, the version
	 * stays 0.
	 */
	public void setFirmwareVersion(int firmwareVersion){
		gFirmwareVersion = firmwareVersion;
	}
}
