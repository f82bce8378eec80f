/*
 * Serializes command and status blocks to and from the byte layout exchanged over USB, in
 * little-endian order, and describes the fixed-size parameter structures that travel in them. A
 * COMDBLK is written field by field into a UsbDataObject's data array by fillDataFromCommandBlk
 * and is read back by fillDataFromUsbDataObject. Both use the same 88-byte layout: an 8-byte
 * header, two 2-byte codes and a 76-byte payload. The two result-image input classes pack their
 * own optional fields into a caller's buffer and report how many bytes they used.
 */
package com.evbefen.firmware;

import com.evbefen.driver.UsbDataObject;
import com.evbefen.driver.UsbLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareData {

	public static class BLOCK
	{
		/**
		 * Two 4-byte ints, signature then length; these are the first 8 bytes of a serialized
		 * COMDBLK.
		 */
		public static final int SIZE = 8;
		int iSignature;
		int iLength;  
	}
	
	public static class COMDBLK
	{
		/**
		 * 88 = 8 header bytes + 2 + 2 code bytes + COMMAND_BLK_SIZE (76) payload bytes, exactly
		 * what fillDataFromCommandBlk writes.
		 */
		public static final int SIZE = 88;
		BLOCK blkHeader;
	    short bCommandCode;
	    short bResultCode;
	    byte CommandBlk[]; //[COMMAND_BLK_SIZE]
	    
	    public COMDBLK()
	    {
	    	// The payload is always COMMAND_BLK_SIZE long, because both serializers copy a fixed
	    	// 76 bytes regardless of the command.
	    	CommandBlk = new byte[COMMAND_BLK_SIZE];
	    	blkHeader = new BLOCK();
	    	blkHeader.iLength = 0;
	    	blkHeader.iSignature = 0;
	    	bCommandCode =0;
	    	bResultCode = 0;
	    }
	};
	
	public static class DATABLK
	{
		public static final int SIZE = 12;
		int iSignature;
		int bCommandCode;
		byte pData[]; 
	}
	
	public static class FWSdkInitParams
	{
		public static final int SIZE = 3;
		byte brdOption;
		byte irexOption;
		byte removeFlash;
	}
	
	public static class FWStreamHeader
	{
		/**
		 * 10 = 1 + 4 + 4 + 1 bytes for the four fields.
		 */
		public static final int SIZE = 10;
		byte streamFormat;
		int imageWidth;
		int imageHeight;
		byte captureStatus;
	};
	
	public static class FWCaptureInput
	{
		/**
		 * 7 = 1 + 2 + 1 + 1 + 1 + 1 bytes for the six fields.
		 */
		public static final int SIZE = 7;
		byte captureMode;
		short countForCaptureMode;
		byte enableLeds;
		byte selectEyeMode;
		byte qualityMode;
		byte operationMode;
	}
	
	public static class FWMatchingMatrix
	{
		/**
		 * 36 = 32-byte enrollID plus a 4-byte float.
		 */
		public static final int SIZE = 36;
		byte[] enrollID = new byte[IRIC_ID_SIZE];
		float  matchingDis;
	}		
	public static class FWResultImageInput{
		Integer imageKind;
		Integer imageFormat;
		Integer compressOption;
		Integer compressValue;
		Integer whichEye;

		public void setImageKind(byte kind){
			this.imageKind=(int)kind;}
		public void setImageFormat(byte format){
			this.imageFormat=(int)format;}
		public void setCompressOption(byte option){
			this.compressOption=(int)option;}
		public void setCompressValue(byte value){
			this.compressValue=(int)value;}
		public void setWhichEye(byte eye){
			this.whichEye=(int)eye;}

		/**
		 * imageKind, imageFormat and compressValue must be set before this call, and whichEye too
		 * when hasWhichEyeOption is true, because unboxing a null Integer throws. With an option
		 * and an eye the layout is 1+1+1+4+1 = 8 bytes; with neither it is 3. outBuffer must hold
		 * that many bytes or ByteBuffer throws BufferOverflowException.
		 */
		public int toByteArray(byte[] outBuffer,boolean hasWhichEyeOption){

			ByteBuffer buff=ByteBuffer.wrap(outBuffer);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(imageKind.byteValue());
			buff.put(imageFormat.byteValue());

			/*without a compress option only a single byte value is written*/
			if(compressOption==null){
				buff.put(compressValue.byteValue());
			}else{
				buff.put(compressOption.byteValue());
				buff.putInt(compressValue.intValue());
			}

			if(hasWhichEyeOption){
				buff.put(whichEye.byteValue());
			}

			return buff.position();
		}
	}

	public static class FWResultIsoImageInput{
		Integer isoRevision;
		Integer imageKind;
		Integer imageFormat;
		Integer compressOption;
		Integer compressValue;
		Integer eyeSubtype;
		byte[] captureDateTime;

		public void setIsoRevision(byte isoRevision) {
			this.isoRevision = (int)isoRevision;
		}

		public void setImageKind(byte kind){
			this.imageKind=(int)kind;}
		public void setImageFormat(byte format){
			this.imageFormat=(int)format;}
		public void setCompressOption(byte option){
			this.compressOption=(int)option;}
		public void setCompressValue(int value){
			this.compressValue=value;}
		public void setEyeSubtypeValue(byte eyeSubtype){
			this.eyeSubtype=(int)eyeSubtype;}

		public void setCaptureDateTime(byte[] captureDateTime){
			this.captureDateTime = captureDateTime;
		}
		/**
		 * Unlike FWResultImageInput, the eye subtype and date bytes are included only when they
		 * were set. Example: revision, kind, format, an option with its 4-byte value and an eye
		 * subtype give 1+1+1+1+4+1 = 9 bytes, and any date array is appended after them.
		 */
		public int toByteArray(byte[] outBuffer){

			ByteBuffer buff=ByteBuffer.wrap(outBuffer);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(isoRevision.byteValue());
			buff.put(imageKind.byteValue());
			buff.put(imageFormat.byteValue());

			if(compressOption==null){
				buff.put(compressValue.byteValue());
			}else{
				buff.put(compressOption.byteValue());
				buff.putInt(compressValue.intValue());
			}

			if(eyeSubtype != null){
				buff.put(eyeSubtype.byteValue());
			}
			if(captureDateTime != null){
				buff.put(captureDateTime);
			}

			return buff.position();
		}
	}

	/**
	 * 76 = COMDBLK.SIZE 88 minus the 12 bytes of header and codes.
	 */
	public static final int COMMAND_BLK_SIZE = 76;	
		
	public static final byte IDDK_COMPRESS_SIZE = 3;
	public static final byte IDDK_COMPRESS_QUALITY = 2;
	public static final byte IDDK_COMPRESS_RATIO = 1;
	public static final float MATCHING_MAX_THRESHOLD = 1.1f;
	public static final float MATCHING_MIN_THRESHOLD =0.8f;
	public static final int IDDK_GAL_MAX_SIZE = 5000;
	public static final int IDDK_TEMPL_MAX_SIZE = 32256;
	public static final int IRIC_ID_SIZE = 32;
	public static final int DEFAULT_DATA_BUFFER_SIZE = 700416;
	public static final int DEFAULT_IO_TIMEOUT = 10;

	/**
	 * dataObj.data must hold at least 88 bytes, or put throws BufferOverflowException. Only the
	 * bytes are written here; dataObj.length is left as the caller set it.
	 */
	public static void fillDataFromCommandBlk(COMDBLK cmdBlk, UsbDataObject dataObj){
		UsbLog.writeToFile("-->fillDataFromCommandBlk", 2);

		ByteBuffer buff=ByteBuffer.wrap(dataObj.data);
		buff.order(ByteOrder.LITTLE_ENDIAN);

		buff.putInt(cmdBlk.blkHeader.iSignature);
		buff.putInt(cmdBlk.blkHeader.iLength);
		buff.putShort(cmdBlk.bCommandCode);
		buff.putShort(cmdBlk.bResultCode);
		buff.put(cmdBlk.CommandBlk,0,COMMAND_BLK_SIZE);

		UsbLog.writeToFile("<--fillDataFromCommandBlk", 2);
	}

	/**
	 * Mirror of fillDataFromCommandBlk: after the four header reads the buffer sits at offset 12,
	 * and the next 76 bytes are copied into the payload, so data must hold at least 88 bytes.
	 */
	public static void fillDataFromUsbDataObject(COMDBLK cmdBlk, UsbDataObject dataObj){
		UsbLog.writeToFile("-->fillDataFromUsbDataObject", 2);

		ByteBuffer buff=ByteBuffer.wrap(dataObj.data);
		buff.order(ByteOrder.LITTLE_ENDIAN);

		cmdBlk.blkHeader.iSignature=buff.getInt();
		cmdBlk.blkHeader.iLength=buff.getInt();
		cmdBlk.bCommandCode=buff.getShort();
		cmdBlk.bResultCode=buff.getShort();

		System.arraycopy(buff.array(), buff.position(), cmdBlk.CommandBlk, 0, COMMAND_BLK_SIZE);

		UsbLog.writeToFile("<--fillDataFromUsbDataObject", 2);
	}
}
