package com.evbefen.iddk.android;

import android.content.Context;

import com.evbefen.driver.UsbController;
import com.evbefen.driver.UsbDataObject;
import com.evbefen.driver.UsbLog;
import com.evbefen.driver.UsbProductId;
import com.evbefen.firmware.FirmwareData;
import com.evbefen.firmware.FirmwareProc;
import com.evbefen.firmware.FirmwareProtocol;
import com.evbefen.firmware.FirmwareThread;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Only one instance exists: the constructor is private, clone throws, and getInstance creates the
 * object lazily. Public instance methods that talk to the device are synchronized on that
 * instance, except Iddk_IsBinocular and recovery, so the shared buffers and the protocol's command
 * block serve one call at a time. The capture callback thread enters the same lock through
 * getStreamImage_ex and getCaptureStatus_ex.
 */
public final class Iddk2000Apis
{
	/**
	 * Size of an ID slot. validateID allows at most 31 characters so the ID plus its terminating
	 * zero byte fit, and compare1N reads each result ID as a 32-byte field.
	 */
	public  static final int IRIC_ID_SIZE = 32;
	/**
	 * Upper bound on the duration argument of controlLed and controlBlinkingLed when the LED is
	 * being switched on; durations are not checked when switching it off.
	 */
	private static final int MAX_LED_DURATION = 600000;
	/**
	 * Limits gOpenDevices to two entries in openDevice and also sizes the per-eye arrays, whose
	 * index 0 and 1 hold the first and second eye of a binocular device.
	 */
	private static final int MAX_OF_DEVICE_OPEN = 2;
	/**
	 * Firmware version from which getDeviceConfig reads, and setDeviceConfig validates, the sleep
	 * fields; it is public, static and not final.
	 */
	public  static int FW_VERSION_THAT_HAVE_PM = 0x00040000;
	/**
	 * Upper bound for illuminationPeriod in startCapture, which accepts 1 to 600 and sends the
	 * value as a little-endian short.
	 */
	private static final int MAX_TIMES_FRAMES_CAPTURE = 600;
	/**
	 * Byte length of the capture date-time in the ISO image request; internalGetResultIsoImage
	 * fills it with 0xFF when the revision is 1 or no date is given.
	 */
	private static final int ISO_CAPTURE_TIME_LEN = 9;
	/**
	 * Highest header version the header parser accepts; a larger version yields result 24577.
	 */
	private static final int EVBEFEN_IMAGE_HEADER_VERSION = 2;
	/**
	 * Size of the reserved block that follows the image fields when the header's first byte is -1.
	 */
	private static final int EVBEFEN_IMAGE_RESERVED_SIZE = 32;

	// static instance    
	private static Iddk2000Apis iddk2000Instance           = null;
	/**
	 * Created once together with the controller. Methods fill its command block, execute a
	 * command, then read its status block, so each call's parameters must be written right before
	 * the execute that uses them.
	 */
	private static FirmwareProtocol fwProtocol             = null;  
	/**
	 * Null until getInstance runs setContext; device methods return result 1 while it is null.
	 */
	private static UsbController gUsbController             = null;  
	/**
	 * Library-wide settings reported by getSdkConfig. scanDevices refuses commStd 2, and
	 * openDevice proceeds only with commStd 1.
	 */
	private static IddkConfig gIddkConfig                  = null;
	/**
	 * Copied by setSdkConfig; when true, setOpeningDev sends three reset commands to each newly
	 * opened device.
	 */
	private static boolean g_resetOnOpenDevice             = false;
	/**
	 * Names of open devices, index-aligned with gDeviceHandles. openDevice adds to both lists,
	 * closeDevice and a failed open remove the same index from both, and scanDevices clears both.
	 */
	private ArrayList<String>  gOpenDevices                = null;
	/**
	 * Handles returned by the controller; findDeviceHandle returns an index into this list, and
	 * that index is also used to remove the matching name.
	 */
	private ArrayList<Integer> gDeviceHandles              = null;
	/**
	 * Device count from the last successful scan; openDevice runs a scan first only while this is
	 * 0.
	 */
	private int gNumOfDevices                              = 0;    

	/**
	 * Shared transfer buffer of DEFAULT_DATA_BUFFER_SIZE bytes. Several methods copy their input
	 * into it and set length; others temporarily replace its data array with the caller's array
	 * and put the original back after the transfer.
	 */
	private UsbDataObject gIOBuffer                        = null;
	/**
	 * Camera state: image size from initCamera, the init and capture flags, stream mode, the
	 * capture callback and the latest capture status.
	 */
	private IddkCaptureInfo gCaptureInfo                   = null;
	/**
	 * gGalleryInfo receives the NUL-separated ID list of a gallery query and is allocated 180000
	 * bytes in initLibrary; gResultTemplate receives templates and is allocated
	 * IDDK_TEMPL_MAX_SIZE bytes.
	 */
	private UsbDataObject gGalleryInfo                     = null;        private UsbDataObject gResultTemplate                  = null; 
	/**
	 * Receives stream frames; initCamera sizes it to width*height*2+10, which is a 10-byte header
	 * plus room for two frames.
	 */
	private UsbDataObject gRawBuffer                       = null; 
	/**
	 * Per-eye result buffers sized by initCamera; internalGetResultImage passes only index 0 and
	 * reads both eyes from it at successive offsets.
	 */
	private UsbDataObject[] gResultBuffer                  = null;     
	/**
	 * initCamera sizes it to width*height*2.
	 */
	private UsbDataObject gResultTemplateBuffer            = null; // for GetEncryptedResultTemplate only
	/**
	 * Runs captureProcess while a capture with a callback is active; stopCapture and
	 * operateCapture stop it and set the field to null.
	 */
	private FirmwareThread gCaptureThread                  = null;
	/**
	 * Set in setOpeningDev from bit 0x10000 of the product's property flag; it decides whether one
	 * or two images, qualities and buffers are returned.
	 */
	private boolean mIsBinoDevice                          = false; // This field to tell us that current device is binocular or not
	/**
	 * Per-eye frame objects whose data arrays initCamera allocates. getStreamImage hands out these
	 * same objects, so their contents change with the next frame.
	 */
	private IddkImage[] gRawImages                         = null; 
	/**
	 * gEncryptedBuffers, gResultImages and gResultQualities are per-eye output objects reused by
	 * every call; caller lists receive references to them, not copies.
	 */
	private IddkDataBuffer[] gEncryptedBuffers             = null;
	private IddkImage[] gResultImages                      = null;
	private IddkIrisQuality[] gResultQualities             = null;
	/**
	 * openDevice resets it to 0 and then sets it from the minor version when that is nonzero,
	 * otherwise from the main version. Many checks compare it with 131099 and with
	 * FW_VERSION_THAT_HAVE_PM.
	 */
	private int gFirmwareVersion                            = 0; // Firmware version of current device
	/**
	 * Major version numbers, taken from the upper 16 bits of gFirmwareVersion, that openDevice
	 * accepts.
	 */
	private int[] gSupportedDeviceVersions                 = { 2, 3, 4,};

	//Singleton Initilizer
	private Iddk2000Apis()
	{
		// Builds every fixed-size buffer and per-eye object up front, so later code can index them
		// without null checks. Buffers whose size depends on the camera are sized later by
		// initCamera, and no USB work happens here.
		gNumOfDevices          = 0; 
		gIOBuffer              = null;
		gCaptureInfo           = null;        
		gGalleryInfo           = null;            
		gResultTemplate        = null; 
		gRawBuffer             = null;
		gResultBuffer          = null; 
		gResultTemplateBuffer  = null;
		gCaptureThread         = null;
		mIsBinoDevice          = false;

		gRawImages             = null;
		gEncryptedBuffers      = null;
		gResultImages          = null;
		gResultQualities       = null;
		gFirmwareVersion       = 0;
		gSupportedDeviceVersions    = new int[] {2, 3, 4,}; 
		int i = 0;

		// Entry point handed to FirmwareThread.startThread with this instance as context. A null
		// context, or one of another type, does nothing; otherwise captureProcess runs on the
		// capture thread.
		gCaptureProc         = new FirmwareProc()
		{
			@Override
			public void Invoke(Object pContext, HIRICAMM hDevice) 
			{
				if(null == pContext) 
					return;

				if(pContext instanceof Iddk2000Apis)
					((Iddk2000Apis)pContext).captureProcess(hDevice);
			}
		};

		// Defaults reported by getSdkConfig until setSdkConfig replaces them. Because gIddkConfig
		// is created here, the static config methods need getInstance to have run first.
		gIddkConfig = new IddkConfig(1, false, 115200, false, false);

		gOpenDevices        = new ArrayList<String> ();
		gDeviceHandles      = new ArrayList<Integer> ();
		gIOBuffer           = new UsbDataObject ();
		// length records the usable size; methods that send data set it to the payload size before
		// each transfer.
		gIOBuffer.data      = new byte[FirmwareData.DEFAULT_DATA_BUFFER_SIZE];
		gIOBuffer.length    = FirmwareData.DEFAULT_DATA_BUFFER_SIZE;
		gCaptureInfo        = new IddkCaptureInfo();
		gGalleryInfo        = new  UsbDataObject();
		gResultTemplate     = new UsbDataObject();
		gRawBuffer          = new UsbDataObject();

		// Each per-eye array has two slots, filled by the loop below.
		gResultBuffer       = new UsbDataObject[MAX_OF_DEVICE_OPEN];
		gRawImages          = new IddkImage[MAX_OF_DEVICE_OPEN];
		gEncryptedBuffers   = new IddkDataBuffer[MAX_OF_DEVICE_OPEN];
		gResultQualities    = new IddkIrisQuality[MAX_OF_DEVICE_OPEN];
		gResultImages       = new IddkImage[MAX_OF_DEVICE_OPEN];

		for(i=0; i<MAX_OF_DEVICE_OPEN; ++i)
		{
			gResultBuffer[i]        = new UsbDataObject();
			gRawImages[i]           = new IddkImage();
			gEncryptedBuffers[i]    = new IddkDataBuffer();
			gResultQualities[i]     = new IddkIrisQuality();
			gResultImages[i]        = new IddkImage();
		}
		gResultTemplateBuffer = new UsbDataObject();
	}

	/**
	 * Allocates the gallery and template receive buffers and returns 12 if either allocation
	 * fails; getInstance calls it once and ignores the result.
	 */
	protected IddkResult initLibrary()
	{
		IddkResult ret = new IddkResult(0);

		if(false == gGalleryInfo.safeAlloc(180000))
		{ 
			ret.setValue(12);        
			return ret;        
		}

		// A template allocation failure also yields 12, after the gallery buffer has already been
		// allocated.
		if(false == gResultTemplate.safeAlloc(FirmwareData.IDDK_TEMPL_MAX_SIZE))
		{ 
			ret.setValue(12);                
		}        
		return ret;
	}

	/**
	 * Throwing keeps the singleton from being copied.
	 */
	protected Object clone() throws CloneNotSupportedException 
	{     
		throw new CloneNotSupportedException();            
	}

	/**
	 * Field initializers run before the constructor body, so this null is replaced when the
	 * constructor assigns the callback.
	 */
	private FirmwareProc gCaptureProc = null;

	/**
	 * Returns the index of the handle in gDeviceHandles, or -1 for a null or unknown handle.
	 * Callers turn a negative index into result 14 and use a valid one to remove the matching
	 * entries.
	 */
	private int findDeviceHandle(HIRICAMM hDevice)
	{
		UsbLog.writeToFile("-->findDeviceHandle", 4);
		if(null == hDevice) 
			return (-1);

		for(int i=0; i < gDeviceHandles.size(); ++i) 
		{
			if(gDeviceHandles.get(i) == hDevice.getHandle()) 
				return i;
		}
		UsbLog.writeToFile("<--findDeviceHandle", 4);
		return (-1);
	}

	/**
	 * True between a successful initCamera and the next deinitCamera.
	 */
	private boolean checkIfDeviceInit() 
	{            
		return ((null != gCaptureInfo) && (gCaptureInfo.isDeviceInit));
	}

	/**
	 * Clears the size and data of each image in the list. The objects are the shared gRawImages,
	 * so clearing them also affects any reference handed out earlier.
	 */
	private void resetImage(ArrayList<IddkImage> pImages)
	{
		for(int i = 0; i < pImages.size(); ++i)
		{
			pImages.get(i).setImageWidth(0);
			pImages.get(i).setImageHeight(0);
			pImages.get(i).setImageData(null);            
		}
	}
	/**
	 * Reads one stream frame with command 8207 into gRawBuffer, parses its 10-byte header, copies
	 * one or two frames into gRawImages and puts those objects into pImages. Returns 12293 when no
	 * capture is started and 10 when the header sizes do not fit the buffers.
	 */
	private synchronized IddkResult getStreamImage_ex(HIRICAMM hDevice,
			ArrayList<IddkImage> pImages,
			IddkInteger pValidCount, 
			IddkCaptureStatus pCaptureStatus)
	{
		IddkResult ret = new IddkResult();        
		byte captureStatus = 0;
		int width          = 0;
		int height         = 0;
		byte imageFormat   = 0;

		if((null == pImages) || (null == pValidCount)) 
		{
			ret.setValue(15);
			return ret;
		}

		if(false == gCaptureInfo.isCaptureStarted) 
		{
			ret.setValue(12293);
			return ret;
		}

		// The output lands in gRawBuffer; 12 is passed as the expected status length.
		ret = fwProtocol.executeWithOutput((short)8207, 0, 12, gRawBuffer, hDevice.getHandle());
		if(0 != ret.getValue())
			return ret;

		// if binocular device then the image count must be 2 
		pValidCount.setValue((true == mIsBinoDevice ? 2 : 1));
		pImages.clear();

		// header: capture status, image format, width, height (10 bytes)
		ByteBuffer dataBuff1 = ByteBuffer.wrap(gRawBuffer.data);
		dataBuff1.order(ByteOrder.LITTLE_ENDIAN);
		// When the caller does not want the status, the byte is still consumed so that the format
		// and sizes are read from the right offsets.
		if(null != pCaptureStatus)
		{
			captureStatus = dataBuff1.get();
			pCaptureStatus.setValue(captureStatus);
		}
		else
		{
			dataBuff1.get(); // move the position of the buffer			
		}

		imageFormat = dataBuff1.get();
		width       = dataBuff1.getInt();
		height      = dataBuff1.getInt();

		// The product is taken as a long so that huge sizes fail the checks instead of wrapping;
		// 65536 by 65536 would be 0 as an int.
		long imageSize = (long)width * height;
		// Both per-eye arrays must exist, which requires initCamera. Each frame must fit its
		// array, and all frames plus the 10-byte header must fit gRawBuffer; for example, a
		// 640x480 binocular frame needs 614410 bytes.
		if((width < 0) || (height < 0)
				|| (null == gRawImages[0].getImageData()) || (null == gRawImages[1].getImageData())
				|| (imageSize > gRawImages[0].getImageData().length)
				|| (imageSize > gRawImages[1].getImageData().length)
				|| ((imageSize * pValidCount.getValue() + 10) > gRawBuffer.data.length))
		{
			ret.setValue(10);
			return ret;
		}

		// With selectEyeMode 0 or 3 on a binocular device, frame i is copied from offset 10 +
		// i*width*height. For 640x480, image 0 comes from offset 10 and image 1 from offset
		// 307210.
		for(int  i = 0; i < pValidCount.getValue(); ++i)
		{
			// Eye mode 2 on a binocular device fills slot 1 only.
			if(true == mIsBinoDevice && 2 == gCaptureInfo.selectEyeMode)
				i = 1;

			// Mode 2 always reads the first frame in the buffer, whatever slot it fills.
			System.arraycopy(gRawBuffer.data, (width * height * (2 == gCaptureInfo.selectEyeMode ? 0 : i)) + 10, 
					gRawImages[i].getImageData(), 0, width * height);            

			gRawImages[i].setImageFormat(imageFormat);
			gRawImages[i].setImageWidth(width);
			gRawImages[i].setImageHeight(height);

			// The list receives the shared image object, not a copy.
			pImages.add(gRawImages[i]);

			// Modes 1 and 2 on a binocular device stop after one image, so the list has one entry:
			// slot 0 for mode 1, slot 1 for mode 2.
			if((true == mIsBinoDevice) && ((2 == gCaptureInfo.selectEyeMode) ||
					(1 == gCaptureInfo.selectEyeMode )))
				break;
		}

		if(0 != ret.getValue()) 
		{
			resetImage(pImages);
		}
		return ret;
	}

	/**
	 * Sends command 8206 with a 1-byte status reply and stores that byte in pStatus. It does no
	 * handle checks itself: getCaptureStatus checks the handle first, while captureProcess calls
	 * it directly with gCaptureInfo.captureStatus.
	 */
	private synchronized IddkResult getCaptureStatus_ex(HIRICAMM hDevice, IddkCaptureStatus pStatus)
	{
		IddkResult ret = new IddkResult();

		if(null == pStatus)
		{
			ret.setValue(15);
			return ret;
		}

		ret = fwProtocol.executeSimple((short)8206, 0, 1, hDevice.getHandle());
		if(0 != ret.getValue())
			return ret;

		pStatus.setValue(0);
		byte[] outputBuff = new byte[1];
		fwProtocol.getStatusBlkData(outputBuff, 1);
		pStatus.setValue(outputBuff[0]);

		return ret;
	}

	/**
	 * Creates the controller and the protocol on the first call only; later calls keep the first
	 * Context.
	 */
	private static IddkResult setContext(Context context, boolean isUseInternalThread)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			gUsbController = new UsbController(context, isUseInternalThread);
			fwProtocol = new FirmwareProtocol(gUsbController);
		}

		return ret;
	}
	/**
	 * Reads a 4-byte little-endian version with ioctl 20. Only when that version equals
	 * 0x0003_0017 does it read a second value with ioctl 225 into pMinor; otherwise pMinor is left
	 * as given. openDevice uses a nonzero minor value in place of the version.
	 */
	protected IddkResult getDeviceVersion(HIRICAMM hDevice,
			IddkInteger pVersion,
			IddkInteger pMinor)
	{    
		IddkResult ret = new IddkResult();

		if(findDeviceHandle(hDevice) < 0) 
		{
			ret.setValue(14);
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(null == pVersion || null == pMinor)
		{
			ret.setValue(15);
			return ret;
		}

		UsbDataObject deviceVer = new UsbDataObject();
		deviceVer.data = new byte[4];  
		// A failed ioctl sets result 8.
		int status = gUsbController.ioctl(20, deviceVer, hDevice.getHandle());
		if(status < 0) 
			ret.setValue(8);

		ByteBuffer dataBuff = ByteBuffer.wrap(deviceVer.data);
		dataBuff.order(ByteOrder.LITTLE_ENDIAN);
		pVersion.setValue(dataBuff.getInt());   

		// if the firmware version has PM feature
		if((0 == ret.getValue()) && (pVersion.getValue() == 0x0003_0017))
		{
			// Get the minor version in Kernel Version
			UsbDataObject deviceMinorVer = new UsbDataObject();
			deviceMinorVer.data = new byte[4];  

			status = gUsbController.ioctl(225, deviceMinorVer, hDevice.getHandle());
			// If the minor read fails, 0 is reported, and openDevice treats 0 as no minor value.
			if(status < 0) 
				pMinor.setValue(0);
			else
			{
				ByteBuffer dataBuff2 = ByteBuffer.wrap(deviceMinorVer.data);
				dataBuff2.order(ByteOrder.LITTLE_ENDIAN);
				pMinor.setValue(dataBuff2.getInt());   
			}
		}

		return ret;
	}    

	/**
	 * Creates the instance on the first call, binds the controller to this Context with
	 * isUseInternalThread false, and allocates the library buffers. Later calls return the same
	 * instance and ignore their context. Because the method is static and synchronized, two
	 * threads cannot create two instances.
	 */
	public static synchronized Iddk2000Apis getInstance(Context context)
	{
		if(null == iddk2000Instance)   
		{  
			iddk2000Instance = new Iddk2000Apis();
			setContext(context, false);
			iddk2000Instance.initLibrary(); 
		}

		return iddk2000Instance;
	}

	//Available APIs for application
	public static IddkResult getSdkDescription(StringBuffer pDescription)
	{        
		IddkResult ret = new IddkResult(0);        

		if(null == pDescription) 
		{ 
			ret.setValue(15); 
			return ret; 
		}

		pDescription.append("IriShield SDK version 3.3.0.\nCopyright(C) 2013 by Example Corp. All rights reserved.");
		return ret;
	}

	/**
	 * Copies the current library settings into pConfig. The reset flag comes from
	 * g_resetOnOpenDevice, which setSdkConfig updates alongside gIddkConfig.
	 */
	public static IddkResult getSdkConfig(IddkConfig pConfig)
	{
		IddkResult ret = new IddkResult(0);

		if(null == pConfig)
		{
			ret.setValue(15);
			return ret;
		}

		pConfig.setCommStd(gIddkConfig.getCommStd());
		pConfig.setEnableLog(gIddkConfig.isEnableLog());
		pConfig.setUartBaudrate(gIddkConfig.getUartBaudrate());
		pConfig.setResetOnOpenDevice(g_resetOnOpenDevice);
		pConfig.setUartFlowControl(gIddkConfig.isUartFlowControl());

		return ret;
	}

	public static IddkResult setSdkConfig(IddkConfig pConfig)
	{
		IddkResult ret = new IddkResult(0);

		// Only commStd 1 and 2 pass this check; 2 then returns 20 below, so only 1 is ever stored.
		if((null == pConfig) || ((pConfig.getCommStd().getValue() != 2) && (pConfig.getCommStd().getValue() != 1)) )
		{
			ret.setValue(15);
			return ret;
		}		

		if(pConfig.getCommStd().getValue() == 2)
		{
			ret.setValue(20);
			return ret;
		}

		gIddkConfig.setCommStd(pConfig.getCommStd());
		gIddkConfig.setEnableLog(pConfig.isEnableLog());
		gIddkConfig.setUartBaudrate(pConfig.getUartBaudrate());
		gIddkConfig.setUartFlowControl(pConfig.isUartFlowControl());        
		gIddkConfig.setResetOnOpenDevice(pConfig.isResetOnOpenDevice());

		// Logging follows the new setting at once.
		if(gIddkConfig.isEnableLog())
			UsbLog.enableLog();
		else
			UsbLog.disableLog();

		g_resetOnOpenDevice = pConfig.isResetOnOpenDevice();

		return ret;
	}

	/**
	 * Reads the device configuration with command 4288 into gIOBuffer and decodes it field by
	 * field in little-endian order; which trailing fields exist depends on gFirmwareVersion.
	 */
	public synchronized IddkResult getDeviceConfig(HIRICAMM hDevice, IddkDeviceConfig pDevConfig)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret; 
		}

		if(null == pDevConfig) 
		{ 
			ret.setValue(15); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		ret = fwProtocol.executeWithOutput((short)4288, 0, 4, gIOBuffer, hDevice.getHandle());

		if(0 != ret.getValue())
			return ret;

		// The base layout is 20 bytes: encryption mode, dedup flag, two float thresholds, the
		// supervised-enrollment, data-closure and stream flags, stream scale, stream format,
		// compression quality and an int baud rate.
		if(gIOBuffer.length < 20) 
			ret.setValue(10);

		ByteBuffer dataBuff = ByteBuffer.wrap(gIOBuffer.data);
		dataBuff.order(ByteOrder.LITTLE_ENDIAN);

		pDevConfig.setEncryptionMode(dataBuff.get());                
		pDevConfig.setEnableDeduplication	(0 == dataBuff.get() ? false : true);
		pDevConfig.setDeduplicationThreshold(dataBuff.getFloat());
		pDevConfig.setAuthenThreshold(dataBuff.getFloat());
		pDevConfig.setSuperviseEnrollment(0 == dataBuff.get() ? false : true);
		pDevConfig.setDataClosure(0 == dataBuff.get() ? false : true);
		pDevConfig.setEnableStream(0 == dataBuff.get() ? false : true);
		pDevConfig.setStreamScale(dataBuff.get());
		pDevConfig.setStreamFormat(dataBuff.get());
		pDevConfig.setCompressionQuality(dataBuff.get());
		pDevConfig.setBaudrate(dataBuff.getInt());

		// Firmware above 131099 appends flow control, the margin-check flag and two float ratios.
		// From FW_VERSION_THAT_HAVE_PM on, a deep-sleep flag, the sleep mode and a 2-byte timeout
		// follow. In both cases 12 reserved bytes come last.
		if(gFirmwareVersion > 131099)
		{
			pDevConfig.setFlowControl(dataBuff.get());
			pDevConfig.setCheckImageMargin((dataBuff.get() != 0 ? true : false));
			pDevConfig.setLeftRightRatio(dataBuff.getFloat());
			pDevConfig.setTopBottomRatio(dataBuff.getFloat());

			if (gFirmwareVersion >= FW_VERSION_THAT_HAVE_PM)
			{
				pDevConfig.setEnableDeepsleepInterrupt(0 == dataBuff.get() ? false : true);
				pDevConfig.setSleepMode(dataBuff.get());
				// The 2-byte timeout is widened to an int with zero high bytes, so it ranges from
				// 0 to 65535; bytes 0x2C, 0x01 give 300.
				ByteBuffer sleeptimeoutBuffer = ByteBuffer.allocate(4);
				sleeptimeoutBuffer.order(ByteOrder.LITTLE_ENDIAN);
				sleeptimeoutBuffer.put(dataBuff.get());
				sleeptimeoutBuffer.put(dataBuff.get());
				sleeptimeoutBuffer.put((byte)0);
				sleeptimeoutBuffer.put((byte)0);
				pDevConfig.setSleepTimeout(sleeptimeoutBuffer.getInt(0));
			}			

			// 12 reserved bytes
			byte[] reserved = new byte[12];
			// Between 131099 and FW_VERSION_THAT_HAVE_PM, the reserved bytes follow the ratios
			// directly.
			for(int i = 0; i < 12; ++i)
				reserved[i] = dataBuff.get();

			pDevConfig.setReservedData(reserved);
		}
		else
		{
			// Older firmware has no extended fields, so they are reported as zero or false.
			pDevConfig.setFlowControl((byte)0);
			pDevConfig.setCheckImageMargin(false);
			pDevConfig.setLeftRightRatio((float)0.0);
			pDevConfig.setTopBottomRatio((float)0.0);
		}

		return ret;
	}

	/**
	 * Validates every field of pDevConfig, writes it in the layout getDeviceConfig reads, copies
	 * it into gIOBuffer, and sends command 4289 with the payload length as a 4-byte command block.
	 * Any out-of-range field returns 15 before anything is sent.
	 */
	public synchronized IddkResult setDeviceConfig(HIRICAMM hDevice, IddkDeviceConfig pDevConfig)
	{     
		UsbLog.writeToFile("-->setDeviceConfig", 4);
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			UsbLog.writeToFile("setDeviceConfig(). INVALID HANDLE", 4);
			ret.setValue(14); 
			return ret; 
		}

		if(null == pDevConfig) 
		{ 
			ret.setValue(15);
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		// Validate Parameters
		if (0 != pDevConfig.getEncryptionMode() && 1 != pDevConfig.getEncryptionMode())
		{
			ret.setValue(15);
			return ret;
		}
		// The encryption mode must be 0 or 1, and both thresholds must lie within FirmwareData's
		// matching range; for example, a threshold below MATCHING_MIN_THRESHOLD returns 15.
		if (pDevConfig.getDeduplicationThreshold() < FirmwareData.MATCHING_MIN_THRESHOLD || pDevConfig.getDeduplicationThreshold() > FirmwareData.MATCHING_MAX_THRESHOLD)
		{
			ret.setValue(15);
			return ret;
		}
		if (pDevConfig.getAuthenThreshold() < FirmwareData.MATCHING_MIN_THRESHOLD || pDevConfig.getAuthenThreshold() > FirmwareData.MATCHING_MAX_THRESHOLD)
		{
			ret.setValue(15);
			return ret;
		}
		// The stream scale must be 1, 2, 4, 8 or 16, the stream format must be 2, and the
		// compression quality must be 1 to 100.
		if (pDevConfig.getStreamScale() != 0x01 && pDevConfig.getStreamScale() != 0x02 &&
				pDevConfig.getStreamScale() != 0x04 && pDevConfig.getStreamScale() != 0x08 &&
				pDevConfig.getStreamScale() != 0x10)
		{
			ret.setValue(15);
			return ret;
		}
		if (pDevConfig.getStreamFormat() != 0x02)
		{
			ret.setValue(15);
			return ret;
		}
		
		if ((pDevConfig.getCompressionQuality() < 1 || pDevConfig.getCompressionQuality() > 100))
		{
			ret.setValue(15);
			return ret;
		}
		
		// Newer firmware also needs flow control 0 or 1 and, when margin checking is on, both
		// ratios above 0 and at most 1.
		if (gFirmwareVersion > 131099)
		{
			if (pDevConfig.getFlowControl() != 0x01 && pDevConfig.getFlowControl() != 0x00)
			{
				ret.setValue(15);
				return ret;
			}
			if (pDevConfig.isCheckImageMargin())
			{
				if (pDevConfig.getLeftRightRatio() <= 0 || pDevConfig.getLeftRightRatio() > 1 ||
						pDevConfig.getTopBottomRatio() <= 0 || pDevConfig.getTopBottomRatio() > 1)
				{
					ret.setValue(15);
					return ret;
				}
			}
		}

		// With power management, the sleep mode must be 1, 2 or 4 and the timeout 0 or at least
		// 10; a timeout of 5 returns 15.
		if (gFirmwareVersion >= FW_VERSION_THAT_HAVE_PM)
		{                            
			if (pDevConfig.getSleepMode() != 1 &&
					pDevConfig.getSleepMode() != 2 &&
					pDevConfig.getSleepMode() != 4 
					)                                   
			{
				ret.setValue(15);
				return ret;
			}
			if(pDevConfig.getSleepTimeout() < 0 || (pDevConfig.getSleepTimeout() > 0 && pDevConfig.getSleepTimeout() < 10) )
			{
				ret.setValue(15);
				return ret;
			}
		}

		// Fill data
		ByteBuffer dataBuff = ByteBuffer.allocate(46);
		// The buffer holds 46 bytes: the 20 base bytes plus 26 extended bytes (flow-control and
		// margin bytes, two floats, deep-sleep and sleep-mode bytes, a 2-byte timeout and 12
		// reserved bytes).
		dataBuff.order(ByteOrder.LITTLE_ENDIAN);

		dataBuff.put(pDevConfig.getEncryptionMode());

		dataBuff.put((byte)(pDevConfig.isEnableDeduplication() ? 1:0));
		dataBuff.putFloat(pDevConfig.getDeduplicationThreshold());
		dataBuff.putFloat(pDevConfig.getAuthenThreshold());
		dataBuff.put((byte)(pDevConfig.isSupervisedEnrollment() ? 1:0));
		dataBuff.put((byte)(pDevConfig.isDataClosure() ? 1:0));

		dataBuff.put((byte)(pDevConfig.isEnableStream() ? 1:0) );

		dataBuff.put(pDevConfig.getStreamScale());
		dataBuff.put(pDevConfig.getStreamFormat());
		dataBuff.put(pDevConfig.getCompressionQuality());
		dataBuff.putInt(pDevConfig.getBaudrate());     
		// Firmware above 131099 receives the extended block, including the sleep fields; older
		// firmware receives only the 20 base bytes.
		if(gFirmwareVersion > 131099)
		{
			dataBuff.put(pDevConfig.getFlowControl());
			dataBuff.put((byte)(pDevConfig.isCheckImageMargin() ? 1:0));

			dataBuff.putFloat(pDevConfig.getLeftRightRatio());            
			dataBuff.putFloat(pDevConfig.getTopBottomRatio());        

			dataBuff.put((byte)(pDevConfig.isEnableDeepsleepInterrupt() ? 1:0) );
			dataBuff.put(pDevConfig.getSleepMode());
			ByteBuffer sleeptimeoutBuffer = ByteBuffer.allocate(4);
			sleeptimeoutBuffer.order(ByteOrder.LITTLE_ENDIAN);
			sleeptimeoutBuffer.putInt(pDevConfig.getSleepTimeout());            
			// Only the two low bytes of the little-endian timeout are sent, matching the 2-byte
			// field that getDeviceConfig reads.
			dataBuff.put(sleeptimeoutBuffer.get(0));
			dataBuff.put(sleeptimeoutBuffer.get(1));
            
			// 12 reserved bytes
			dataBuff.position(dataBuff.position() + 12);
		}
		// After flip, limit is the number of bytes written: 46 or 20.
		dataBuff.flip();

		// Input buffer
		System.arraycopy(dataBuff.array(), 0, gIOBuffer.data, 0, dataBuff.limit());
		// The payload travels in gIOBuffer, and its length must match the length sent in the
		// command block.
		gIOBuffer.length = dataBuff.limit();

		// Assemble new command buff
		ByteBuffer bin4 = ByteBuffer.allocate(4);
		bin4.order(ByteOrder.LITTLE_ENDIAN);
		bin4.putInt(dataBuff.limit());
		bin4.flip();

		// The command block holds only the payload length, for example 46 for newer firmware.
		fwProtocol.setCommandBlkData(bin4.array(), bin4.limit());

		ret = fwProtocol.executeWithInput((short)4289, bin4.limit(), 0, gIOBuffer, hDevice.getHandle());
		if(0 != ret.getValue()) 
			return ret;
		UsbLog.writeToFile("<--setDeviceConfig", 4);
		return ret;
	}     

	/**
	 * Asks the controller for attached device names and caches their count. An empty list gives 2,
	 * and a scan failure gives 4351 with the list cleared. After the scan it closes all devices
	 * and clears the open lists, so handles obtained earlier are no longer found.
	 */
	public synchronized IddkResult scanDevices(ArrayList<String> pListOfDevices)
	{
		IddkResult ret = new IddkResult(0);
		gNumOfDevices = 0;
		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(null == pListOfDevices)
		{ 
			ret.setValue(15); 
			return ret; 
		}

		if(gIddkConfig.getCommStd().getValue() == 2)
		{
			ret.setValue(20); 
			return ret;
		}

		int status = gUsbController.scanDevice(pListOfDevices);
		if (0 == status)
		{
			gNumOfDevices = pListOfDevices.size();
			if(pListOfDevices.size() == 0) 
				ret.setValue(2);
		}
		else
		{
			ret.setValue(4351);
			pListOfDevices.clear();		 
		}

		gUsbController.closeDevices();

		gOpenDevices.clear();
		gDeviceHandles.clear();

		return ret;
	}

	/**
	 * Opens a device by name and returns its handle in hDevice. It scans if no count is cached,
	 * returns 5 with the existing handle if the name is already open, and refuses a third device
	 * with 7. It then opens the device, reads and checks the firmware version, and closes the
	 * device again if that check fails.
	 */
	public synchronized IddkResult openDevice(String deviceName, HIRICAMM hDevice)
	{     
		IddkResult ret = new IddkResult(0);
		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(null == deviceName || deviceName.isEmpty() || null == hDevice) 
		{
			ret.setValue(15);
			return ret;
		}

		if(gIddkConfig.getCommStd().getValue() == 1)
		{    
			ArrayList<String> listDevices = new ArrayList<String>(); 

			// The scan also clears both open lists.
			if(0 == gNumOfDevices) 
			{
				ret = scanDevices(listDevices);
				if(0 != ret.getValue()) 
					return ret;

				if(listDevices.size() == 0)
				{
					ret.setValue(2);
					return ret;
				}
			}

			// the device is already open: return its handle
			for(int i = 0; i < gOpenDevices.size(); ++i)
			{     
				// Names are compared exactly; a match returns 5 and the handle already stored for
				// that name.
				if(gOpenDevices.get(i).equals(deviceName))
				{        
					ret.setValue(5);
					hDevice.setHandle(gDeviceHandles.get(i));                
					return ret;        
				}
			}

			// At most MAX_OF_DEVICE_OPEN devices may be open at once.
			if(gOpenDevices.size() >= MAX_OF_DEVICE_OPEN)
			{
				ret.setValue(7);
				return ret;
			}

			int openStatus = gUsbController.openDevice(deviceName);
			if(openStatus != 0) {
				// Controller status -7 maps to 6, -8 maps to 2, and any other nonzero status maps
				// to 3.
				if(openStatus == -7)
					ret.setValue(6);
				else if(openStatus == -8)
					ret.setValue(2);
				else
					ret.setValue(3);

			} else {
				// The descriptor becomes the handle stored alongside the name.
				int deviceHandle = gUsbController.getDeviceDescriptor(deviceName);
				if(deviceHandle == -1)
				{
					ret.setValue(3);
					return ret;
				}

				gOpenDevices.add(deviceName);
				gDeviceHandles.add(deviceHandle); 
				hDevice.setHandle( deviceHandle );                                
			}
		}
		else          
			ret.setValue(3);

		if(0 == ret.getValue()) 
		{
			IddkInteger version = new IddkInteger();
			IddkInteger minor   = new IddkInteger();
			// Clear old version
			gFirmwareVersion = 0;
			// Get firmware version
			ret = getDeviceVersion(hDevice, version, minor);

			// A version read of 0x0003_0017 with a nonzero minor value M uses M; any other
			// version, or a minor value of 0, uses the version itself.
			if(ret.getValue() == 0)
			{
				if(minor.getValue() == 0)
					gFirmwareVersion = version.getValue();
				else
					gFirmwareVersion = minor.getValue();

				// The protocol receives the minor value as read.
				fwProtocol.setFirmwareVersion(minor.getValue());
				version.setValue(gFirmwareVersion);

				// The major version is the upper 16 bits: 0x00030005 gives 3, which is in
				// gSupportedDeviceVersions, while 0x00050000 gives 5 and result 18. A version
				// whose upper bits are zero skips this check and is accepted.
				int major  = (version.getValue() & 0xFFFF0000) >> 16;

				if((gFirmwareVersion & 0xFFFF0000) > 0) {
					ret.setValue(18);
					for(int i = 0; i < gSupportedDeviceVersions.length; ++i)
						if(major == gSupportedDeviceVersions[i])
						{
							ret.setValue(0);                
							break;
						}                        
				}
			}

			// a device whose version can't be read or isn't supported is closed again
			if(0 != ret.getValue())
			{
				// On failure the handle is closed and its entries are removed, so the two lists
				// stay aligned.
				int openedDevID = findDeviceHandle(hDevice);
				gUsbController.closeDevice(hDevice.getHandle());
				gDeviceHandles.remove(openedDevID);
				gOpenDevices.remove(openedDevID);
			}
		}

		if(0 == ret.getValue()) 
		{
			// Only a fully accepted device gets the binocular flag and the optional reset.
			setOpeningDev(hDevice);
		}

		return ret;
	}     

	/**
	 * Deinitializes the camera if needed, turns the LED off, closes the handle and removes its
	 * list entries. The receive timeout is set to 1 for these shutdown commands and to 0 before
	 * the close. Their results do not affect the 0 that is returned.
	 */
	public synchronized IddkResult closeDevice(HIRICAMM hDevice)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		int openedDevID = findDeviceHandle(hDevice);
		if(openedDevID < 0) 
		{
			ret.setValue(14);
			return ret;
		}

		fwProtocol.setRxTimeout((byte)1);  

		// deinitCamera also stops a running capture and its thread.
		if(gCaptureInfo.isDeviceInit) 
		{   
			deinitCamera(hDevice);
		}        
		// turn the camera LED off
		controlLed(hDevice, new IddkLedId(4), false, 1000);        
		fwProtocol.setRxTimeout((byte)0);  
		gUsbController.closeDevice(hDevice.getHandle());
        // The same index removes the matching name, keeping both lists aligned.
        gDeviceHandles.remove(openedDevID);
        gOpenDevices.remove(openedDevID);

		return ret;        
	}     

	/**
	 * Fills pDeviceInfo from the product ID, then walks the info record returned by command 4101:
	 * a skipped length-prefixed block, the serial number, the device type, further skipped fields
	 * and blocks, and finally the kernel version, revision and feature bits. Each step checks the
	 * running position against gIOBuffer.length and returns 10 when it runs past.
	 */
	public synchronized IddkResult getDeviceInfo(HIRICAMM hDevice, IddkDeviceInfo pDeviceInfo)
	{
		UsbLog.writeToFile("-->getDeviceInfo", 4);
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		} 

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret; 
		}

		if(null == pDeviceInfo) 
		{ 
			ret.setValue(15); 
			return ret; 
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		int productID = gUsbController.getDeviceProductId(hDevice.getHandle());

		pDeviceInfo.setProductId(productID);
		pDeviceInfo.setProductName(UsbProductId.nameOfDevice(productID));

		int flag = UsbProductId.getPropFlag(pDeviceInfo.getProductId().getValue());
		pDeviceInfo.setPropertyFlag(flag);

		// A product the table does not know has flag -1 and is rejected with 23 before any command
		// is sent.
		if (pDeviceInfo.getPropertyFlag() == -1)
		{
			ret.setValue(23);
			return ret;
		}

		ret = fwProtocol.executeWithOutput
				((short)4101, 
						0, 
						4, 
						gIOBuffer, 
						hDevice.getHandle());

		if(0 != ret.getValue())
			return ret;

		ByteBuffer dataBuff = ByteBuffer.wrap(gIOBuffer.data);
		dataBuff.order(ByteOrder.LITTLE_ENDIAN);

		int pos = 0;
		// skip the leading length-prefixed block
		pos = dataBuff.getInt() + 4;

		// The first int is the length of a block that starts after it; a value of 20 puts pos at
		// 24, where the serial number's length prefix is read.
		if(pos > gIOBuffer.length) 
		{ 
			ret.setValue(10); 
			return ret;
		}

		// position device serial number
		dataBuff.position(pos);
		// Up to 17 serial bytes are copied and byte 16 is forced to zero, so at most 16 characters
		// are kept; with len 10, ten bytes are copied.
		byte[] serialNumberTemp = new byte[17];
		int len = dataBuff.getInt();
		pos += 4;

		if((pos + len) > gIOBuffer.length) { 
			ret.setValue(10); 
			return ret; 
		}       

		int copyLen = 17;
		if(len <= 17)
			copyLen = len;

		for(int i = 0; i < copyLen; ++i)
		{
			serialNumberTemp[i] = dataBuff.get();
			pos += 1;
		}
		serialNumberTemp[16] = 0;
		try {
			String str = new String(serialNumberTemp,"UTF-8");
			pDeviceInfo.setSerialNumber(str);
		} catch (UnsupportedEncodingException e) {
			pDeviceInfo.setSerialNumber("-");
		}
        
		// skip the rest of the serial number
		pos += (len - copyLen);

		// pos now also skips any serial bytes beyond 17 that were not copied, so the device type
		// is read at the correct offset.
		dataBuff.position(pos);         
		short deviceTypeId = dataBuff.getShort();
		pos += 2;
		if(pos > gIOBuffer.length) 
		{ 
			ret.setValue(10); 
			return ret; 
		}

		pDeviceInfo.setDeviceTypeID(deviceTypeId); // Device type/id

		// not used
		dataBuff.getInt();
		dataBuff.getInt();
		// The two ints after the device type are read and discarded; pos tracks them by hand
		// because pos drives the bounds checks.
		pos += 8;

		if(pos > gIOBuffer.length) { 
			ret.setValue(10); 
			return ret; 
		}

		// skip a length-prefixed block
		pos += 4 + dataBuff.getInt();
		if(pos > gIOBuffer.length) 
		{ 
			ret.setValue(10); 
			return ret; 
		}

		// The ByteBuffer is moved past the skipped block, and two more ints are discarded before
		// the next length-prefixed block.
		dataBuff.position(pos);
		dataBuff.getInt();
		dataBuff.getInt();
		pos += 8;

		// skip a length-prefixed block
		pos += 4 + dataBuff.getInt();
		if(pos > gIOBuffer.length) 
		{
			ret.setValue(10);
			return ret;
		}

		dataBuff.position(pos);
		dataBuff.getInt();
		dataBuff.getInt();
		pos += 8;
		if(pos > gIOBuffer.length) 
		{
			ret.setValue(10);
			return ret;
		}

		// The version, revision and feature ints follow the last skipped pair; the check below
		// requires those 12 bytes to lie within the reply.
		pDeviceInfo.setKernelVersion(dataBuff.getInt());
		pDeviceInfo.setKernelRevision(dataBuff.getInt());

		// get device feature
		pDeviceInfo.setDeviceFeatures(dataBuff.getInt());

		if((pos + 12) > gIOBuffer.length) 
		{ 
			ret.setValue(10); 
			return ret; 
		} 

		UsbLog.writeToFile("<--getDeviceInfo", 4);
		return ret;
	}     

	/**
	 * Initializes the camera with command 8195, whose 8-byte reply gives the raw width and height,
	 * and sizes all image buffers from them before setting isDeviceInit. An already initialized
	 * camera is deinitialized first, and only result 8 from that step aborts.
	 */
	public synchronized IddkResult initCamera(HIRICAMM hDevice, IddkInteger pRawWidth, IddkInteger pRawHeight)
	{
		UsbLog.writeToFile("-->initCamera", 4);
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret; 
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(gCaptureInfo.isDeviceInit)
		{
			ret = deinitCamera(hDevice);
			if(ret.getValue() == 8) 
				return ret;
		}

		ret = fwProtocol.executeSimple((short)8195, 0, 8, hDevice.getHandle());

		if(0 != ret.getValue()) 
			return ret;

		// The reply is two little-endian ints: width, then height.
		byte[] outputBuff = new byte[8];
		fwProtocol.getStatusBlkData(outputBuff, 8);

		ByteBuffer dataBuff = ByteBuffer.wrap(outputBuff);
		dataBuff.order(ByteOrder.LITTLE_ENDIAN);

		gCaptureInfo.imageWidth   = dataBuff.getInt();                
		gCaptureInfo.imageHeight  = dataBuff.getInt();                

		// The largest buffer needs (width*height+1024)*2 bytes, so that product is computed as a
		// long and must fit an int; negative sizes also return 10.
		if((gCaptureInfo.imageWidth < 0) || (gCaptureInfo.imageHeight < 0)
				|| ((((long)gCaptureInfo.imageWidth * gCaptureInfo.imageHeight) + 1024) * 2 > Integer.MAX_VALUE))
		{
			ret.setValue(10);
			return ret;
		}

		if(null != pRawWidth)
			pRawWidth.setValue(gCaptureInfo.imageWidth);

		if(null != pRawHeight)
			pRawHeight.setValue(gCaptureInfo.imageHeight);

		// For 640x480, gRawBuffer gets 614410 bytes, each result buffer 616448, each raw image
		// 307200 and the template buffer 614400. Any allocation failure returns 12 and leaves
		// isDeviceInit false.
		if(false == gRawBuffer.safeAlloc(gCaptureInfo.imageWidth * gCaptureInfo.imageHeight * 2 + 10))
		{
			ret.setValue(12);
			return ret;
		}

		for(int i=0; i<MAX_OF_DEVICE_OPEN; ++i)
		{
			if(false == gResultBuffer[i].safeAlloc((gCaptureInfo.imageWidth * gCaptureInfo.imageHeight + 1024) * 2))
			{
				ret.setValue(12);
				return ret;
			}

			// one raw image buffer per eye
			gRawImages[i].setImageData(new byte[gCaptureInfo.imageWidth * gCaptureInfo.imageHeight]);
		}

		if(false == gResultTemplateBuffer.safeAlloc(gCaptureInfo.imageWidth * gCaptureInfo.imageHeight * 2))
		{
			ret.setValue(12);
			return ret;
		}

		// Set last, so a failure anywhere above leaves the camera marked as uninitialized.
		gCaptureInfo.isDeviceInit = true;
		UsbLog.writeToFile("<--initCamera", 4);
		return ret;         
	}  

	/**
	 * Requires an initialized camera (12289 otherwise), stops a running capture, clears the init
	 * flag and sends command 8199, returning its result. The flag is cleared before the command,
	 * whatever the command returns.
	 */
	public synchronized IddkResult deinitCamera(HIRICAMM hDevice)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret; 
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(false == checkIfDeviceInit())
		{
			ret.setValue(12289);
			return ret;            
		}     
        
		if(gCaptureInfo.isCaptureStarted == true)
		{
			stopCapture(hDevice);
			gCaptureInfo.isCaptureStarted = false;            
		}
		gCaptureInfo.isDeviceInit = false;

		return fwProtocol.executeSimple((short)8199, 0, 0, hDevice.getHandle());         
	}

	/**
	 * Runs on the capture thread until the thread stops or the capture ends. In stream mode it
	 * fetches frames and passes them to the callback; otherwise it polls the capture status. The
	 * callback receives a status object only when the status changed, status-only calls with null
	 * images for such changes, and one call with a null image list and the error when a read
	 * fails.
	 */
	private void captureProcess(HIRICAMM hDevice)
	{
		IddkResult ret                     = new IddkResult();    
		boolean doCapture                  = true;
		// The list, count and status objects are reused on every pass, so the callback receives
		// the same list object each time.
		ArrayList<IddkImage> images        = new ArrayList<IddkImage>();
		IddkInteger validCount             = new IddkInteger();
		IddkCaptureStatus currentCaptureStatus = new IddkCaptureStatus(0);                
		IddkCaptureStatus pCaptureStatus = null;                        

		while( (true == gCaptureThread.isThreadRunning()) && doCapture)
		{                        
			if(gCaptureInfo.enableStream)
			{
				// The status byte from the stream header is written straight into
				// gCaptureInfo.captureStatus.
				ret = getStreamImage_ex(hDevice, images, validCount, gCaptureInfo.captureStatus);
				if(0 == ret.getValue())
				{                        
					pCaptureStatus = null;
					// A status object is passed only when the value changed since the last report;
					// otherwise the callback receives null for it.
					if(currentCaptureStatus.getValue() != gCaptureInfo.captureStatus.getValue())
					{                                
						currentCaptureStatus.setValue(gCaptureInfo.captureStatus.getValue());

						pCaptureStatus = new IddkCaptureStatus();
						pCaptureStatus.setValue(gCaptureInfo.captureStatus.getValue());
					}

					if(null != gCaptureInfo.captureProc)
						gCaptureInfo.captureProc.invoke(images, validCount, pCaptureStatus, null);
				}
				else if(12293 == ret.getValue())
				{
					// back to standard mode
					ret = getCaptureStatus_ex(hDevice, gCaptureInfo.captureStatus);                            
				}
				else if(4105 == ret.getValue())
				{
					// back to standard mode
					gCaptureInfo.enableStream = false;                            
					// Result 4105 turns streaming off for the rest of this capture, while 12293
					// only polls the status for this pass and tries streaming again on the next
					// pass.
					ret = getCaptureStatus_ex(hDevice,  gCaptureInfo.captureStatus);                            
				}
			}                        
			else
			{
				ret = getCaptureStatus_ex(hDevice,  gCaptureInfo.captureStatus);   
			}
                        
			// Any error, including one from a fallback status read, is reported once with count 0
			// and ends the loop.
			if(0 != ret.getValue())
			{                            
				if(null != gCaptureInfo.captureProc)
				{                            
					validCount.setValue(0);                                        
					gCaptureInfo.captureProc.invoke(null, validCount, null, ret);     
				}
				doCapture = false;
			}
			else
			{
				// After a stream frame the change was already reported above, so this block
				// reports only in polling mode or after a fallback read.
				pCaptureStatus = null;
				if(currentCaptureStatus.getValue() != gCaptureInfo.captureStatus.getValue())
				{                                
					currentCaptureStatus.setValue(gCaptureInfo.captureStatus.getValue());

					pCaptureStatus = new IddkCaptureStatus();
					pCaptureStatus.setValue(gCaptureInfo.captureStatus.getValue());

					if(null != gCaptureInfo.captureProc)
					{
						if(null != pCaptureStatus)
						{
							validCount.setValue(0);
							gCaptureInfo.captureProc.invoke(null, validCount, pCaptureStatus, null);
						}
					}
				}
			}

			// Stream mode pauses 30 ms per pass; polling mode loops without a pause.
			if(gCaptureInfo.enableStream)
			{
				try 
				{
					Thread.sleep(30);
				} 
				catch (InterruptedException e)
				{
					e.printStackTrace();
					UsbLog.writeToFile("Sleep failed in capture proc !", 4);
				}
			}

			if(0 == ret.getValue())
			{                            
				// Status 3 or 5 ends the loop.
				if((3 == gCaptureInfo.captureStatus.getValue())
						|| (5 == gCaptureInfo.captureStatus.getValue()))
				{
					doCapture = false;
				} 
			}
		}        

		// User stop
		if(gCaptureInfo.captureStatus.getValue() <= 2)
		{
			// On exit, any status of 2 or less is rewritten as 5 and reported once, so a stopped
			// capture ends with status 5 reported.
			gCaptureInfo.captureStatus.setValue(5);

			pCaptureStatus = null;
			if(currentCaptureStatus.getValue() != gCaptureInfo.captureStatus.getValue())
			{                                                                                
				currentCaptureStatus.setValue(gCaptureInfo.captureStatus.getValue());

				pCaptureStatus = new IddkCaptureStatus();
				pCaptureStatus.setValue(gCaptureInfo.captureStatus.getValue());

				if(null != gCaptureInfo.captureProc)
				{
					if(null != pCaptureStatus)
					{
						validCount.setValue(0);
						gCaptureInfo.captureProc.invoke(null, validCount, pCaptureStatus, null);
					}
				}
			}
		}        
	}

	/**
	 * Reports the binocular flag cached by setOpeningDev as 1 or 0; it does not query the device.
	 */
	public IddkResult Iddk_IsBinocular(HIRICAMM hDevice, IddkInteger pIsBinocularDevice)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret; 
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(null == pIsBinocularDevice)
		{
			ret.setValue(15);
			return ret;
		}

		pIsBinocularDevice.setValue((true == mIsBinoDevice ? 1 : 0));        

		return ret;                
	}

	/**
	 * Caches whether the opened product is binocular from bit 0x10000 of its property flag. With
	 * reset-on-open enabled, it sends the same commands that stopCapture, clearCapture with
	 * subtype 0 and logout send, and ignores their results.
	 */
	private IddkResult setOpeningDev(HIRICAMM hDevice) 
	{
		IddkResult ret = new IddkResult();
		int flag = UsbProductId.getPropFlag(gUsbController.getDeviceProductId(hDevice.getHandle()));
		if ((flag & 0x10000) == 0x10000)
			mIsBinoDevice = true;
		else
			mIsBinoDevice = false;

		if (g_resetOnOpenDevice)
		{
			// stop capture first
			fwProtocol.executeSimple((short)8202,0, 0, hDevice.getHandle());
			// clear capture
			ByteBuffer dataBuff = ByteBuffer.allocate(1);
			dataBuff.put((byte) 0);
			dataBuff.flip();
			fwProtocol.setCommandBlkData(dataBuff.array(), dataBuff.limit());
			fwProtocol.executeSimple((short)8203, 1, 0, hDevice.getHandle());

			// log out
			fwProtocol.executeSimple((short)-28667,0, 0, hDevice.getHandle());
		}

		return ret;
	}

	/**
	 * Stops any previous capture, validates the parameters, sends a 7-byte capture request with
	 * command 8201 and, when a callback is given, starts the capture thread. It requires an open,
	 * initialized camera. Streaming is tried first, and captureProcess falls back to status
	 * polling on result 4105.
	 */
	public synchronized IddkResult startCapture(HIRICAMM hDevice, IddkCaptureMode captureMode, int illuminationPeriod
			,IddkQualityMode qualityMode, IddkCaptureOperationMode operationMode, IddkEyeSubType selectEyeMode, boolean enableAutoLed, IddkCaptureProc captureProc )
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret
					; 
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(false == checkIfDeviceInit())
		{
			ret.setValue(12289);
			return ret;            
		}

		if((null == captureMode) || (null == qualityMode) ||(null == operationMode))
		{
			ret.setValue(15);
			return ret;
		}

		// Stop capture thread first
		if(gCaptureThread != null) 
		{
			gCaptureThread.stopThread(-1); //*********** no timeout
		}

		// stopCapture also stops the thread and sets it to null; with no capture running it
		// returns 12291, which this call does not treat as an error.
		ret = stopCapture(hDevice);

		// Validate input data                
		if(operationMode.getValue() != 1 && operationMode.getValue() != 2 
				|| qualityMode.getValue() != 1 && qualityMode.getValue() != 2 && qualityMode.getValue() != 3
				|| illuminationPeriod <= 0 || illuminationPeriod > MAX_TIMES_FRAMES_CAPTURE
				|| captureMode.getValue() != 1 && captureMode.getValue() != 2
				|| (gFirmwareVersion <= 131099 && (operationMode.getValue() == 2))          // older firmware does not support operation mode 2
				|| (true == mIsBinoDevice && (2 != selectEyeMode.getValue() && 1 != selectEyeMode.getValue() && 0 != selectEyeMode.getValue() && 3 != selectEyeMode.getValue()))
				|| (false == mIsBinoDevice && (0 != selectEyeMode.getValue())))
		{
			// Reached when a mode is out of range, the period is outside 1 to 600, firmware at or
			// below 131099 is asked for operation mode 2, or the eye mode does not suit the device
			// (0 to 3 on a binocular device, only 0 otherwise).
			ret.setValue(15);
			return ret;
		}

		// The old callback is cleared before the new request is built.
		gCaptureInfo.captureProc = null;
		gCaptureInfo.pParam      = null;        

		// Layout: capture-mode byte, little-endian short period, quality byte, operation-mode
		// byte, auto-LED flag and eye-mode byte, 7 bytes in all; a period of 300 is sent as 0x2C,
		// 0x01.
		ByteBuffer dataBuff = ByteBuffer.allocate(7);
		dataBuff.order(ByteOrder.LITTLE_ENDIAN);

		dataBuff.put((byte)captureMode.getValue());
		gCaptureInfo.captureMode = captureMode.getValue();

		dataBuff.putShort((short)illuminationPeriod);

		dataBuff.put((byte)qualityMode.getValue());
		dataBuff.put((byte)operationMode.getValue());
		gCaptureInfo.operationMode = operationMode.getValue();

		dataBuff.put((byte)(enableAutoLed ? 1:0));
		gCaptureInfo.enableAutoLed = (byte) (enableAutoLed ? 1:0);
		dataBuff.put((byte)selectEyeMode.getValue());
		gCaptureInfo.selectEyeMode = (byte) selectEyeMode.getValue();
		dataBuff.flip();

		fwProtocol.setCommandBlkData(dataBuff.array(), dataBuff.limit());

		// Try to get stream image first
		gCaptureInfo.enableStream = true;

		// Stored before the command so that the thread started below can read it.
		gCaptureInfo.captureProc = captureProc;                                
		ret                 = fwProtocol.executeSimple((short)8201, 7, 0, hDevice.getHandle());

		if(0 != ret.getValue())
			return ret;

		// Marked as started only after the device accepts the request; getStreamImage_ex returns
		// 12293 until then.
		gCaptureInfo.isCaptureStarted = true;

		// Create thread for executing callback            
		if (null != gCaptureInfo.captureProc)
		{
			if (null == gCaptureThread) 
				gCaptureThread = new FirmwareThread();

			// If the thread cannot start, result 19 is returned and the capture is stopped again.
			if(false == gCaptureThread.startThread(gCaptureProc, this, hDevice)) { 
				ret.setValue(19); 
				stopCapture(hDevice); 
			} 
		}
		return ret;
	}

	/**
	 * Sends command 8208, then stops and discards the capture thread; isCaptureStarted is left as
	 * it was.
	 */
	public synchronized IddkResult operateCapture(HIRICAMM hDevice)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{
			ret.setValue(14);
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(false == checkIfDeviceInit())
		{
			ret.setValue(12289);
			return ret;            
		}

		ret = fwProtocol.executeSimple((short)8208, 0, 0, hDevice.getHandle());           

		if(gCaptureThread != null) 
		{
			gCaptureThread.stopThread(-1); //*********** no timeout
		}
		gCaptureThread = null;
		return ret;
	}    

	/**
	 * Clears isCaptureStarted before sending command 8202, or returns 12291 when no capture was
	 * started. In both cases the capture thread is stopped and set to null.
	 */
	public synchronized IddkResult stopCapture(HIRICAMM hDevice)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{
			ret.setValue(14);
			return ret;
		}        

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(false == checkIfDeviceInit())
		{
			ret.setValue(12289);
			return ret;            
		}

		if(true == gCaptureInfo.isCaptureStarted)
		{
			gCaptureInfo.isCaptureStarted = false;
			ret = fwProtocol.executeSimple((short)8202, 0, 0, hDevice.getHandle());            
		}
		else
		{
			ret.setValue(12291);
		}         

		if(gCaptureThread != null) 
		{
			gCaptureThread.stopThread(-1); //*********** no timeout
		}
		gCaptureThread = null;

		return ret;
	}     

	/**
	 * Sends command 8203 with the eye subtype as a 1-byte command block; a device that is not
	 * binocular accepts only subtype 0. It does not require an initialized camera.
	 */
	public synchronized IddkResult clearCapture(HIRICAMM hDevice, IddkEyeSubType eyeSubType)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14);
			return ret; 
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(null == eyeSubType) 
		{ 
			ret.setValue(15); 
			return ret; 
		}		

		// Only a binocular device accepts an eye subtype other than 0
		if((false == mIsBinoDevice) && (eyeSubType.getValue() != 0))
		{ 
			ret.setValue(15); 
			return ret; 
		}

		ByteBuffer dataBuff = ByteBuffer.allocate(1);
		dataBuff.put((byte)eyeSubType.getValue());
		dataBuff.flip();

		fwProtocol.setCommandBlkData(dataBuff.array(), dataBuff.limit());

		return fwProtocol.executeSimple((short)8203, 1, 0, hDevice.getHandle());
	}

	/**
	 * Public wrapper that checks the controller, the handle and the open state before reading the
	 * status.
	 */
	public synchronized IddkResult getCaptureStatus(HIRICAMM hDevice, IddkCaptureStatus pStatus)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}         

		return getCaptureStatus_ex(hDevice, pStatus);   
	}     

	/**
	 * Public wrapper around getStreamImage_ex; the images it returns are the shared gRawImages and
	 * are overwritten by the next frame.
	 */
	public synchronized IddkResult getStreamImage(HIRICAMM hDevice,
			ArrayList<IddkImage> pImages, 
			IddkInteger pValidCount, 
			IddkCaptureStatus pCaptureStatus)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		return getStreamImage_ex(hDevice, pImages, pValidCount, pCaptureStatus);         
	}    

	/**
	 * Decodes one eye's result from ioBuffer starting at pOffset and advances pOffset past it.
	 * Only a first-eye call sends a command: 8205 in block mode, with gIOBuffer as input, or 8204
	 * otherwise. A second-eye call keeps ret at 0 and parses the same buffer. Results 0, 12295 and
	 * 12296 all mean data is present.
	 */
	private IddkResult internal_getResultImage(boolean getFirstEye, int offset, boolean getDataAsBlock, UsbDataObject ioBuffer,
			IddkInteger pOffset, 
			IddkImage pResultImages, 
			IddkDataBuffer pData,
			HIRICAMM hDevice)
	{
		IddkResult ret      = new IddkResult(0);
		int imageFormat;
		int blockSize       = 0;
		int imageDataSize   = 0;
		int headerSize      = 10;

		if(getFirstEye)
		{
			if(getDataAsBlock)
				ret = fwProtocol.executeWithInputOutput((short)8205, offset, 4, gIOBuffer, ioBuffer, hDevice.getHandle());
			else
				ret = fwProtocol.executeWithOutput((short)8204, offset, 4, ioBuffer, hDevice.getHandle());
		}

		// Block mode copies the raw block: an int image length, the image bytes, an int template
		// length and the template bytes.
		if(getDataAsBlock)
		{
			if((0 != ret.getValue()) && (12296 != ret.getValue()) && (12295 != ret.getValue()))
			{
				pData.setData(null);
			}
			else
			{
				int imageSize   = 0;
				int templateLen = 0;    

				// Each offset and length is checked as a long against the buffer before it is
				// read; an overrun returns 10 with null data.
				if((pOffset.getValue() < 0) || ((long)pOffset.getValue() + 4 > ioBuffer.data.length))
				{
					pData.setData(null);
					ret.setValue(10);
					return ret;
				}

				ByteBuffer header = ByteBuffer.allocate(4);
				header.order(ByteOrder.LITTLE_ENDIAN);
				header.put(ioBuffer.data[0 + pOffset.getValue()]);
				header.put(ioBuffer.data[1 + pOffset.getValue()]);
				header.put(ioBuffer.data[2 + pOffset.getValue()]);
				header.put(ioBuffer.data[3 + pOffset.getValue()]);
				header.flip();

				int rawImageSize = header.getInt();
				// The image must leave room for its own 4-byte length and for the template's
				// 4-byte length.
				if((rawImageSize < 0) || ((long)pOffset.getValue() + rawImageSize + 8 > ioBuffer.data.length))
				{
					pData.setData(null);
					ret.setValue(10);
					return ret;
				}
				// Example: an image length of 1000 at offset 0 puts the template length at bytes
				// 1004 to 1007; a template length of 500 then gives a block of 1508 bytes and a
				// next offset of 1508.
				imageSize = rawImageSize + 4; // 4 byte for length of blocksize and a list of bytes
				ByteBuffer templateHeader = ByteBuffer.allocate(4);
				templateHeader.order(ByteOrder.LITTLE_ENDIAN);
				templateHeader.put(ioBuffer.data[imageSize + 0 + pOffset.getValue()]);
				templateHeader.put(ioBuffer.data[imageSize + 1 + pOffset.getValue()]);
				templateHeader.put(ioBuffer.data[imageSize + 2 + pOffset.getValue()]);
				templateHeader.put(ioBuffer.data[imageSize + 3 + pOffset.getValue()]);                    
				templateHeader.flip();

				templateLen = templateHeader.getInt(); // get size template data

				if((templateLen < 0) || ((long)pOffset.getValue() + imageSize + 4 + templateLen > ioBuffer.data.length))
				{
					pData.setData(null);
					ret.setValue(10);
					return ret;
				}

				blockSize = imageSize + 4 + templateLen;

				byte[] temp = new byte[blockSize];
				System.arraycopy(ioBuffer.data, 0 + pOffset.getValue(), temp, 0, blockSize);
				pData.setData(temp);
			}

			// On a failed read blockSize stays 0, so pOffset does not move.
			pOffset.setValue(pOffset.getValue() + blockSize);
		} 
		else
		{
			// Image mode reads a 10-byte header: a kind byte and a format byte, then either width
			// and height for format 2 or a data size and an unused int.
			if((0 != ret.getValue()) && (12296 != ret.getValue()) && (12295 != ret.getValue()))
			{
				pResultImages.setImageData(null);
				pResultImages.setImageWidth(0);
				pResultImages.setImageHeight(0);                        
			}
			else
			{
				if((pOffset.getValue() < 0) || ((long)pOffset.getValue() + headerSize > ioBuffer.data.length))
				{
					pResultImages.setImageData(null);
					pResultImages.setImageWidth(0);
					pResultImages.setImageHeight(0);
					ret.setValue(10);
					return ret;
				}

				ByteBuffer dataBuff = ByteBuffer.wrap(ioBuffer.data);
				dataBuff.order(ByteOrder.LITTLE_ENDIAN);                

				// Consuming pOffset bytes moves the read position to this eye's header.
				for(int i = 0; i < pOffset.getValue(); ++i) 
					dataBuff.get();

				pResultImages.setImageKind(dataBuff.get());                    

				imageFormat = dataBuff.get();
				// The format byte is read as signed, so 256 is added to negative values: byte -126
				// becomes 130.
				pResultImages.setImageFormat(imageFormat < 0 ? imageFormat + 256 : imageFormat);

				long dataSize = 0;
				if(pResultImages.getImageFormat().getValue() == 2) 
				{
					int imageWidth  = dataBuff.getInt();
					int imageHeight = dataBuff.getInt();
					pResultImages.setImageWidth(imageWidth);
					pResultImages.setImageHeight(imageHeight);
					// For format 2 the data size is width*height as a long; a negative dimension
					// makes it -1, so the check below returns 10.
					dataSize = (imageWidth < 0 || imageHeight < 0) ? -1 : (long)imageWidth * imageHeight;
				} 
				else 
				{
					pResultImages.setImageWidth(0);
					pResultImages.setImageHeight(0);
					dataSize = dataBuff.getInt();
					dataBuff.getInt(); // unused
				}

				if((dataSize < 0) || ((long)headerSize + pOffset.getValue() + dataSize > ioBuffer.data.length))
				{
					pResultImages.setImageData(null);
					pResultImages.setImageWidth(0);
					pResultImages.setImageHeight(0);
					ret.setValue(10);
					return ret;
				}
				imageDataSize = (int)dataSize;

				// allocate byte array for image data
				byte[] image = new byte[imageDataSize];
				System.arraycopy(ioBuffer.data, headerSize + pOffset.getValue(), image, 0, imageDataSize);
				pResultImages.setImageData(image);

				// update offset for multiple images
				pOffset.setValue(pOffset.getValue() + headerSize + imageDataSize);
			}
		}

		return ret; 
	}     

	/**
	 * Shared by getResultImage and getEncryptedResultImage. It validates kind, format and
	 * compression, writes the request into the command block, clears the per-eye outputs, reads
	 * the first eye with one command and, on a binocular device, the second eye from the same
	 * reply. Outputs reach the caller's lists as references to the shared per-eye objects.
	 */
	protected IddkResult internalGetResultImage(HIRICAMM hDevice,                                         
			IddkImageKind imageKind ,
			IddkImageFormat imageFormat,
			byte compressOption,
			byte compressValue,
			ArrayList<IddkImage> pResultImages,
			boolean getResultImageAsBlock,
			IddkDataBuffer pEncryptedData,
			ArrayList<IddkDataBuffer> pEncryptedBuffers,
			IddkInteger pValidCount)
	{
		IddkResult ret      = new IddkResult(0);
		IddkInteger offset  = new IddkInteger();

		if ((imageKind == null) || (imageFormat == null))
		{
			ret.setValue(15);
			return ret;
		}
		// Accepted kinds are 1, 2, 3 and 7; accepted formats are 2, 10, 130 and 138.
		if ((imageKind.getValue() != 1 &&
				imageKind.getValue() != 2 && 
				imageKind.getValue() != 3 &&
				imageKind.getValue() != 7) ||
				(imageFormat.getValue() != 2 && 
				imageFormat.getValue() != 10 && 
				imageFormat.getValue() != 130 && 
				imageFormat.getValue() != 138))
		{
			ret.setValue(15);
			return ret;
		}                

		if(getResultImageAsBlock)
		{
			if(null == pEncryptedBuffers || null == pValidCount) 
			{ 
				ret.setValue(15); 
				return ret;
			}
		}
		else
		{
			if(null == pResultImages || null == pValidCount) 
			{ 
				ret.setValue(15); 
				return ret;
			}
		}
		// Firmware at or below 131099 accepts only compress option 2.
		if (gFirmwareVersion <= 131099)
		{
			if (compressOption != 2)
			{
				ret.setValue(15);
				return ret;
			}
		}
		else 
		{
			// Newer firmware accepts options 1, 2 and 3 for formats 10 and 138.
			if ((imageFormat.getValue() == 10 || imageFormat.getValue() == 138) && 
					(compressOption != 2 && compressOption != 1 && compressOption != 3))
			{
				ret.setValue(15);
				return ret;
			}
		}
		if(imageFormat.getValue() == 10 || imageFormat.getValue() == 138)
		{
			// For formats 10 and 138, options 1 and 2 need a value from 1 to 100, and option 3
			// needs a value of at least 1536.
			if ((compressOption == 2 || compressOption == 1) && (compressValue < 1 || compressValue > 100))
			{
				ret.setValue(15);
				return ret;
			}                    
			if (compressOption == 3 && compressValue < 1536.0)
			{
				ret.setValue(15);
				return ret;
			}
		}

		int bytesTransferredBuffOffset = 0;            
		// preparing for send FirmwareData
		gIOBuffer.length = 0;  

		// In block mode, optional extra input of 1 to 64 bytes is copied into gIOBuffer, and its
		// length is sent after the request fields.
		if (getResultImageAsBlock && (null != pEncryptedData))
		{
			if (pEncryptedData.getData() == null || pEncryptedData.getData().length <= 0 || pEncryptedData.getData().length > 64)
			{
				ret.setValue(15);
				return ret;
			}
			System.arraycopy(pEncryptedData.getData(), 0, gIOBuffer.data, 0, pEncryptedData.getData().length);
			gIOBuffer.length = pEncryptedData.getData().length;
			bytesTransferredBuffOffset = pEncryptedData.getData().length;
		}

		FirmwareData.FWResultImageInput resultImageInput = new FirmwareData.FWResultImageInput();
		resultImageInput.setImageKind(imageKind.byteValue());
		resultImageInput.setImageFormat(imageFormat.byteValue());
		// The compress option is part of the request only for firmware above 131099.
		if (gFirmwareVersion > 131099)
		{
			resultImageInput.setCompressOption(compressOption);
		}

		resultImageInput.setCompressValue(compressValue);
		resultImageInput.setWhichEye((byte)0);

		// toByteArray writes the request at the start of the command block and returns its length;
		// the binocular flag is passed to it.
		int countOfBytes = resultImageInput.toByteArray(fwProtocol.getCommandBlkData(), mIsBinoDevice);

		// add ID Block and send it Firmware here
		ByteBuffer outputBuff = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		outputBuff.order(ByteOrder.LITTLE_ENDIAN);

		outputBuff.position(countOfBytes);
		// Block mode appends the input length as an int (0 without input), so the command length
		// becomes countOfBytes + 4.
		if (getResultImageAsBlock) 
			outputBuff.putInt(bytesTransferredBuffOffset);

		// reset result images
		for (int i = 0; i < MAX_OF_DEVICE_OPEN; ++i)
		{
			// Both slots are cleared, so a slot the device does not fill reads as empty.
			gResultImages[i].setImageData (null);
			gResultImages[i].setImageWidth(0);
			gResultImages[i].setImageHeight(0);
			gEncryptedBuffers[i].setData(null);
		}
		// Two results are reported for a binocular device, even when one slot stays empty.
		pValidCount.setValue((true == mIsBinoDevice ? 2 : 1));

		// get first eye images
		ret = internal_getResultImage(true,             // send command
				outputBuff.position(),               
				getResultImageAsBlock, 
				gResultBuffer[0], 
				offset, 
				(getResultImageAsBlock ? null : gResultImages[0]), 
				(getResultImageAsBlock ? gEncryptedBuffers[0] : null), 
				hDevice);

		// Any result other than 0, 12295 and 12296 ends the call with nothing copied to the
		// caller.
		if((0 != ret.getValue()) // only continue if first eye image come ok
				&& (ret.getValue() != 12296)
				&& (ret.getValue() != 12295))
			return ret;
		// On a binocular device, 12296 skips the second read, 12295 moves the single result to
		// slot 1, and any other accepted result reads the second eye from gResultBuffer[0] at the
		// advanced offset.
		if(mIsBinoDevice && (ret.getValue() != 12296))
		{
			// only one result was received: it belongs to the second eye
			if(ret.getValue() == 12295)
			{
				if(getResultImageAsBlock)
				{
					gEncryptedBuffers[1].setData(gEncryptedBuffers[0].getData());
					gEncryptedBuffers[0].setData(null);
				}
				else
				{
					gResultImages[1].setImageData(gResultImages[0].getImageData());
					gResultImages[1].setImageFormat(gResultImages[0].getImageFormat());
					gResultImages[1].setImageKind(gResultImages[0].getImageKind());
					gResultImages[1].setImageWidth(gResultImages[0].getImageWidth());
					gResultImages[1].setImageHeight(gResultImages[0].getImageHeight());
					gResultImages[0].setImageData (null);
					gResultImages[0].setImageWidth(0);
					gResultImages[0].setImageHeight(0);
				}
			}
			else
			{
				// get second eye images (reuse last result image sent because command just needed to be sent 1 time)
				ret = internal_getResultImage(false,                 // do not send command
						outputBuff.position(),                                    
						getResultImageAsBlock, 
						gResultBuffer[0], 
						offset, 
						(getResultImageAsBlock ? null : gResultImages[1]), 
						(getResultImageAsBlock ? gEncryptedBuffers[1] : null), 
						hDevice);
			}
		}

		// The caller's lists are cleared and refilled only on an accepted result.
		if((0 == ret.getValue()) 
				|| (ret.getValue() == 12296)
				|| (ret.getValue() == 12295))
		{
			// copy to user buffers
			if(getResultImageAsBlock)
			{
				pEncryptedBuffers.clear();
				if(true == mIsBinoDevice)
				{
					pEncryptedBuffers.add(gEncryptedBuffers[0]);
					pEncryptedBuffers.add(gEncryptedBuffers[1]);
				}
				else
					pEncryptedBuffers.add(gEncryptedBuffers[0]);
			}
			else
			{
				pResultImages.clear();
				if(true == mIsBinoDevice)
				{
					pResultImages.add(gResultImages[0]);
					pResultImages.add(gResultImages[1]);
				}
				else
					pResultImages.add(gResultImages[0]);
			}                
		}            
		return ret;
	}  

	/**
	 * Public entry for unencrypted result images; the images it adds are shared objects that the
	 * next result call overwrites.
	 */
	public synchronized IddkResult getResultImage(HIRICAMM hDevice, 
			IddkImageKind imageKind, 
			IddkImageFormat imageFormat, 
			byte compressValue,
			ArrayList<IddkImage> pResultImages,
			IddkInteger pValidCount)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

        // compress option 2 is sent by default
		return internalGetResultImage(hDevice, imageKind, imageFormat, (byte)2, compressValue, pResultImages, false, null, null, pValidCount);
	}    

	/**
	 * Reads quality scores with command 8209, one pair of bytes per eye: total score, then usable
	 * area. Results 0 and 12296 fill slot 0 first, 12295 fills slot 1 only, and a binocular
	 * success reads a second pair for slot 1.
	 */
	public synchronized IddkResult getResultQuality(HIRICAMM hDevice,
			ArrayList<IddkIrisQuality> pResultQualities, 
			IddkInteger pValidCount)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if((null == pResultQualities) || (null == pValidCount)) 
		{ 
			ret.setValue(15); 
			return ret; 
		}

		pResultQualities.clear();
		pValidCount.setValue((true == mIsBinoDevice ? 2 : 1));

		// Scores are zeroed first, so a slot the reply does not fill reports 0.
		gResultQualities[0].setTotalScore((byte)0);
		gResultQualities[0].setUsableArea((byte)0);
		gResultQualities[1].setTotalScore((byte)0);
		gResultQualities[1].setUsableArea((byte)0);

		ret = fwProtocol.executeSimple((short)8209, 1, 2, hDevice.getHandle());        

		ByteBuffer dataBuff = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
		dataBuff.order(ByteOrder.LITTLE_ENDIAN);

		if( (0 == ret.getValue()) || (12296 == ret.getValue()))
		{
			// left
			gResultQualities[0].setTotalScore(dataBuff.get());
			gResultQualities[0].setUsableArea(dataBuff.get());            
		}
		else if(12295 == ret.getValue())
		{
			// right only
			gResultQualities[1].setTotalScore(dataBuff.get());
			gResultQualities[1].setUsableArea(dataBuff.get());
		}

		if((0 == ret.getValue()) && mIsBinoDevice)
		{
			// The second pair is read only when the protocol reports at least 4 remaining status
			// bytes; otherwise the result is 10.
			if(4 > fwProtocol.getStatusBlkRemainLength())
			{
				ret.setValue(10);
				return ret;
			}            

			// right total score
			gResultQualities[1].setTotalScore(dataBuff.get());

			// right usable area
			gResultQualities[1].setUsableArea(dataBuff.get());
		}

		// A binocular device returns both slots for any accepted result; a monocular device
		// returns its slot only on 0.
		if(true == mIsBinoDevice)
		{
			if((0 == ret.getValue()) || (12296 == ret.getValue()) || (12295 == ret.getValue()))
			{
				pResultQualities.add(gResultQualities[0]);
				pResultQualities.add(gResultQualities[1]);
			}
		}
		else
		{
			if(0 == ret.getValue())
				pResultQualities.add(gResultQualities[0]);
		}                

		return ret;
	}

	/**
	 * Parses the image header at the start of dataBuffer and reports its length in pRawHeaderSize,
	 * which is set on every path that has data, even when 15 or 24577 is returned. A first byte of
	 * -1 marks the long form, which carries version, kind, format and a 32-byte reserved block;
	 * any other first byte is the eye side itself. The short form is 15 bytes plus the serial, and
	 * the long form is 56 bytes plus the serial.
	 */
	private IddkResult processEvbeFenHeader(IddkDataBuffer dataBuffer
			, IddkInteger pRawHeaderSize
			, EvbefenImageHeader pHeader)
	{
		IddkResult ret = new IddkResult();
		if(null != dataBuffer.getData())
		{
			ByteBuffer dataBuff = ByteBuffer.wrap(dataBuffer.getData());
			dataBuff.order(ByteOrder.LITTLE_ENDIAN);
                    
			pHeader.mark = dataBuff.get();
			// In the long form a 4-byte version and the eye side follow the marker; in the short
			// form the version stays 0 and passes the version check.
			if(-1 == pHeader.mark)
			{
				pHeader.version = dataBuff.getInt();
				pHeader.eyeSide = dataBuff.get();
			}
			else
				pHeader.eyeSide = pHeader.mark;
            
			if(pHeader.version > EVBEFEN_IMAGE_HEADER_VERSION)
			{
				UsbLog.writeToFile("The library cannot handle this image because of version incompatibility", 4);
				pRawHeaderSize.setValue(0 + dataBuff.position());
				ret.setValue(24577);
				return ret;
			}
			// The eye side must be 0, 1 or 2.
			if((2 != pHeader.eyeSide) && (1 != pHeader.eyeSide) && (0 != pHeader.eyeSide))
			{
				pRawHeaderSize.setValue(0 + dataBuff.position());
				ret.setValue(15);
				return ret;
			}
			pHeader.deviceID = dataBuff.getShort();
			pHeader.nSerialNum = dataBuff.getInt();
			// A serial length above 17 is rejected; a length of 0 or less leaves pSerialNum null.
			if(pHeader.nSerialNum > 17)
			{
				pRawHeaderSize.setValue(0 + dataBuff.position());
				ret.setValue(15);
				return ret;
			}

			if(pHeader.nSerialNum > 0)
			{
				pHeader.pSerialNum = new byte[pHeader.nSerialNum];
				System.arraycopy(dataBuff.array(), dataBuff.position(), pHeader.pSerialNum, 0, pHeader.nSerialNum);
				dataBuff.position(dataBuff.position()+pHeader.nSerialNum);
            }
			else
				pHeader.pSerialNum = null;
            
            if(dataBuff.position() > dataBuffer.getData().length)
            {
            	pRawHeaderSize.setValue(0 + dataBuff.position());
				ret.setValue(15);
				return ret;
            }            
            
            // Only the long form carries kind and format; the short form keeps format 0 and so
            // reads a data length and an unused int.
            if((-1 == pHeader.mark))
            {
            	pHeader.imageKind = dataBuff.getShort();
                pHeader.imageFormat = dataBuff.getShort();
            }
            
            if(pHeader.imageFormat == 2)
            {
                pHeader.imageWidth = dataBuff.getInt();
                pHeader.imageHeight = dataBuff.getInt();
            }
            else
            {
            	pHeader.imageDataLen = dataBuff.getInt();
            	pHeader.unused = dataBuff.getInt();
            }
            
            if(-1 == pHeader.mark)
            {
                pHeader.pReserved = new byte[EVBEFEN_IMAGE_RESERVED_SIZE];
                dataBuff.get(pHeader.pReserved);
            }

            // The pixel or data bytes must fit after the header: width*height bytes for format 2,
            // otherwise imageDataLen bytes.
            if(((pHeader.imageFormat == 2) 
            		&& ((dataBuff.position() + (pHeader.imageWidth * pHeader.imageHeight)) > dataBuffer.getData().length))
            		|| ((pHeader.imageFormat != 2)
            				&& (dataBuff.position() + pHeader.imageDataLen) > dataBuffer.getData().length))
            {
            	pRawHeaderSize.setValue(0 + dataBuff.position());
            	ret.setValue(15);
            	return ret;
            }
            // On success the header length tells getImageData where the image data starts.
            pRawHeaderSize.setValue(0 + dataBuff.position());
        }
        else
        	ret.setValue(15);
        
        return ret;
	}

	/**
	 * Shared by getResultIsoImage and getEncryptedResultIsoImage. It validates revision, format,
	 * kind and eye mode, builds the ISO request and sends it with command 8213 in block mode or
	 * 8212 otherwise. On an accepted result it copies gIOBuffer into pData; otherwise it sets
	 * pData to null.
	 */
	protected IddkResult internalGetResultIsoImage(HIRICAMM hDevice,
			IddkIsoRevision isoRevision,
			IddkImageFormat imageFormat, 
			IddkImageKind imageKind,
			byte compressOption,
			int compressValue,
			IddkEyeSubType selectedEyeMode,			
			byte[] dateTime,
			IddkDataBuffer pData,
			boolean getResultIsoImageAsBlock,
			IddkDataBuffer pEncryptedData)
	{
		IddkResult ret = new IddkResult();
		// The revision must be 1 or 2, the format 2 or 10, and the kind 1, 2, 3, 7 or 4103 to
		// 4106; revision 1 allows only kinds 1 and 2.
		if (isoRevision == null || imageFormat == null || imageKind == null || pData == null || selectedEyeMode == null || 
				(isoRevision.getValue() != 1 && isoRevision.getValue() != 2) || (imageFormat.getValue() != 2 && imageFormat.getValue() != 10) ||
				(imageKind.getValue() != 1 && imageKind.getValue() != 2 && imageKind.getValue() != 3 && imageKind.getValue() != 7 &&
				imageKind.getValue() != 4103 && imageKind.getValue() != 4104 && imageKind.getValue() != 4105 && imageKind.getValue() != 4106)
				||
				(isoRevision.getValue() == 1 && (imageKind.getValue() != 1 && imageKind.getValue() != 2))
				|| (pData == null))
		{
			ret.setValue(15);
			return ret;
		}

		// Eye modes 0 to 2 are always allowed; mode 3 only on a binocular device.
		if(selectedEyeMode.getValue() != 2 && selectedEyeMode.getValue() != 1 && selectedEyeMode.getValue() != 0 && (!mIsBinoDevice || selectedEyeMode.getValue() != 3))
		{
			ret.setValue(15);
			return ret;
		}

		// The compression rules match internalGetResultImage: older firmware needs option 2, and
		// newer firmware accepts options 1 to 3 for compressed formats, with values 1 to 100 for
		// options 1 and 2 and at least 1536 for option 3.
		if (gFirmwareVersion <= 131099)
		{
			if (compressOption != 2)
			{
				ret.setValue(15);
				return ret;
			}
		}
		else 
		{
			if ((imageFormat.getValue() == 138 || imageFormat.getValue() == 10) && 
					(compressOption != 2 && compressOption != 1 && compressOption != 3))
			{
				ret.setValue(15);
				return ret;
			}
		}

		if(imageFormat.getValue() == 10)
		{
			if ((compressOption == 2 || compressOption == 1) && (compressValue < 1 || compressValue > 100))
			{
				ret.setValue(15);
				return ret;
			}                    
			if (compressOption == 3 && compressValue < 1536.0)
			{
				ret.setValue(15);
				return ret;
			}
		}

		FirmwareData.FWResultIsoImageInput resultIsoImageInput = new FirmwareData.FWResultIsoImageInput();
		resultIsoImageInput.setIsoRevision((byte)isoRevision.getValue());
		// Kinds 4103 to 4106 are sent as kind 7; what tells them apart is the compression value
		// the public callers choose.
		if ((imageKind.getValue() == 4103) || 
				(imageKind.getValue() == 4104) || 
				(imageKind.getValue() == 4105) ||
				(imageKind.getValue() == 4106))
			resultIsoImageInput.setImageKind((byte)7);
		else
			resultIsoImageInput.setImageKind((byte)(imageKind.getValue() & 0xFF));

		resultIsoImageInput.setImageFormat((byte)imageFormat.getValue());
		// Firmware at or below 131099 receives only the compress value; newer firmware also gets
		// the eye subtype, the compress option and the capture date-time.
		if (gFirmwareVersion <= 131099)
		{
			resultIsoImageInput.setCompressValue(compressValue);
		}
		else
		{
			resultIsoImageInput.setEyeSubtypeValue((byte)selectedEyeMode.getValue());
			resultIsoImageInput.setCompressOption(compressOption);
			resultIsoImageInput.setCompressValue(compressValue);

			// Revision 1, or a missing date-time, sends nine 0xFF bytes instead of a date.
			if (isoRevision.getValue() == 1 || dateTime == null)
			{
				// Scrub date time out
				byte[] defaultDateTime = new byte[ISO_CAPTURE_TIME_LEN];
				for(int i = 0; i < ISO_CAPTURE_TIME_LEN; ++i)
					defaultDateTime[i] = (byte)0xFF;            
				resultIsoImageInput.setCaptureDateTime(defaultDateTime);
			}
			else
			{
				resultIsoImageInput.setCaptureDateTime(dateTime);
			}            
		}

		IddkResult retResult = new IddkResult();

		// Block mode appends the length of the optional input after the request fields, 0 without
		// input; with input, gIOBuffer carries the input out and the reply back.
		if (getResultIsoImageAsBlock) 
		{
			int bytesTransferredBuffOffset = 0;                    
      		int countOfBytes = resultIsoImageInput.toByteArray(fwProtocol.getCommandBlkData());
			ByteBuffer outputBuff = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
			outputBuff.order(ByteOrder.LITTLE_ENDIAN);
     		outputBuff.position(countOfBytes);
                       
			if(null != pEncryptedData)
            	bytesTransferredBuffOffset = pEncryptedData.getData().length;

            // total of sent bytes
            outputBuff.putInt((bytesTransferredBuffOffset));
                    
            if (pEncryptedData == null)
                retResult = fwProtocol.executeWithOutput((short)8213, outputBuff.position(), 4, gIOBuffer, hDevice.getHandle());
            else
            {
            	System.arraycopy(pEncryptedData.getData(), 0, gIOBuffer.data, 0, bytesTransferredBuffOffset);
                gIOBuffer.length = bytesTransferredBuffOffset;
                retResult = fwProtocol.executeWithInputOutput((short)8213, outputBuff.position(), 4, gIOBuffer, gIOBuffer, hDevice.getHandle());
            }
        }
        else
        {
       		int countOfBytes = resultIsoImageInput.toByteArray(fwProtocol.getCommandBlkData());
            retResult = fwProtocol.executeWithOutput((short)8212, countOfBytes, 4, gIOBuffer, hDevice.getHandle());
        }
        
        // Any accepted result copies exactly gIOBuffer.length bytes into a new array for the
        // caller.
        if ((0 == retResult.getValue()) || (12296 == retResult.getValue()) || (12295 == retResult.getValue()))
        {
        	byte[] data = new byte[gIOBuffer.length];
            System.arraycopy(gIOBuffer.data, 0, data, 0, gIOBuffer.length);

        	pData.setData(data);
        }
        else
        	pData.setData(null);
            
		return retResult;
	}

	/**
	 * Maps kinds 4103, 4104, 4105 and 4106 to compress option 3 with the fixed values 1536, 2560,
	 * 3584 and 5120; other kinds use option 2 with the caller's value. Option 3 requires format
	 * 10, otherwise 15 is returned.
	 */
	public synchronized IddkResult getResultIsoImage(HIRICAMM hDevice,
			IddkIsoRevision isoRevision,
			IddkImageFormat imageFormat,
			IddkImageKind imageKind,
			byte compressValue,
			IddkEyeSubType selectedEyeMode,
			IddkDataBuffer pData)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(null == imageKind || null == imageFormat ) 
		{ 
			ret.setValue(15); 
			return ret;
		}
		int compressOption = 0;
		int isoCompressValue = 0;
	   if(imageKind.getValue() == 4103){
            compressOption = 3;
            isoCompressValue = 1536;
        }
        else if(imageKind.getValue() == 4104){
            compressOption = 3;
            isoCompressValue = 2560;
        }
       else if(imageKind.getValue() == 4105){
            compressOption = 3;
            isoCompressValue = 3584;
        }
        else if(imageKind.getValue() == 4106){
            compressOption = 3;
            isoCompressValue = 5120;
        }
        else
        {
       		isoCompressValue = compressValue;
       		compressOption = 2;
        }

		if(3 == compressOption && imageFormat.getValue() != 10)
		{
			ret.setValue(15);
			return ret;
		}

		// A new zero-filled date-time array is passed, which is non-null, so the 0xFF substitute
		// is used only for revision 1.
		return internalGetResultIsoImage(hDevice, isoRevision, imageFormat, imageKind, (byte)compressOption, isoCompressValue, selectedEyeMode, new byte[ISO_CAPTURE_TIME_LEN], pData, false, null);
	}    

	/**
	 * Splits a stored image buffer into header fields and data: the header parser validates the
	 * header and gives its length, and the bytes that follow are copied into a new array in
	 * pResultImages. No command is sent, but the controller must exist.
	 */
	public synchronized IddkResult getImageData(IddkImage pInputImage,
			IddkImage pResultImages)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if((null == pInputImage) || (null == pInputImage.getImageData()) || (null == pResultImages)) 
		{
			ret.setValue(15);
			return ret;
		}

		EvbefenImageHeader header = new EvbefenImageHeader();   

        IddkDataBuffer rawBuff = new IddkDataBuffer();
        rawBuff.setData(pInputImage.getImageData());        
        
        IddkInteger rawBuffOffSize = new IddkInteger();
        ret = processEvbeFenHeader(rawBuff, rawBuffOffSize, header);
        int imageDataLen = 0;
        if(0 != ret.getValue())
        	return ret;
        else
        {
        	pResultImages.setImageKind(header.imageKind);
        	pResultImages.setImageFormat(header.imageFormat);
        	// Format 2 data is width*height bytes; other formats use the header's data length and
        	// report zero width and height. The short header form leaves kind and format at 0.
        	if(header.imageFormat == 2)
        	{
        		pResultImages.setImageWidth(header.imageWidth);
        		pResultImages.setImageHeight(header.imageHeight);
                imageDataLen = header.imageWidth * header.imageHeight;
        	}
        	else
        	{
        		pResultImages.setImageWidth(0);
        		pResultImages.setImageHeight(0);
        		imageDataLen = header.imageDataLen;
        	}
        	
        	// A negative length returns 21.
        	if(imageDataLen < 0)
        	{
        		ret.setValue(21);
        		return ret;
        	}

        	byte[] rawImage = new byte[imageDataLen];
        	// Example: a long-form 640x480 format-2 header with a 16-byte serial is 72 bytes long,
        	// so 307200 bytes are copied from offset 72.
        	System.arraycopy(rawBuff.getData(), rawBuffOffSize.getValue(), rawImage, 0, imageDataLen);
        	pResultImages.setImageData(rawImage);
        }

		return ret;
	}     

	/**
	 * Reads the current result template with command 12293 into gResultTemplate. On results 0,
	 * 12295 or 12296 it copies gResultTemplate.length bytes for the caller; other results set the
	 * data to null.
	 */
	public synchronized IddkResult getResultTemplate(HIRICAMM hDevice, IddkDataBuffer pTemplate)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(null == pTemplate) 
		{ 
			ret.setValue(15); 
			return ret;
		}

		ret = fwProtocol.executeWithOutput((short)12293, 0, 4, gResultTemplate, hDevice.getHandle());
		if(0 != ret.getValue() && 12296 != ret.getValue() && 12295 != ret.getValue()) 
		{
			pTemplate.setData(null);
		}
		else
		{
			byte[] data = new byte[gResultTemplate.length];
			System.arraycopy(gResultTemplate.data, 0, data, 0, gResultTemplate.length);
			pTemplate.setData(data);
		}

		return ret;
	}     

	/**
	 * Sends a template shorter than DEFAULT_DATA_BUFFER_SIZE through gIOBuffer with its length in
	 * the command block, then decodes the 12-byte reply of command 12295: a template version int,
	 * a creator version int, and the left, right, unknown and total counts, one byte each.
	 */
	public synchronized IddkResult getTemplateInfo(HIRICAMM hDevice, IddkDataBuffer pTemplate, IddkTemplateInfo pTemplateInfo)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if((null == pTemplate) ||(null == pTemplate.getData()) || (null == pTemplateInfo)) 
		{ 
			ret.setValue(15); 
			return ret; 
		}

		if(pTemplate.getData().length >= FirmwareData.DEFAULT_DATA_BUFFER_SIZE)
		{
			ret.setValue(15); 
			return ret; 
		}
		gIOBuffer.length = pTemplate.getData().length;
		System.arraycopy(pTemplate.getData(), 0, gIOBuffer.data, 0, gIOBuffer.length);        

		ByteBuffer bin4 = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		bin4.order(ByteOrder.LITTLE_ENDIAN);
		// The command block gets only the length; the template itself travels as input data.
		bin4.putInt(pTemplate.getData().length);

		ret = fwProtocol.executeWithInput((short)12295, 4, 12, gIOBuffer, hDevice.getHandle());

		if(0 != ret.getValue()) 
			return ret;

		if(ret.getValue() == 0)
		{
			ByteBuffer dataTemp = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			dataTemp.order(ByteOrder.LITTLE_ENDIAN);
            // get template infor
            pTemplateInfo.setTemplateVersion(dataTemp.getInt());
            pTemplateInfo.setCreatorVersion(dataTemp.getInt());
            pTemplateInfo.setLeftIrisCount(dataTemp.get());
            pTemplateInfo.setRightIrisCount(dataTemp.get());
            pTemplateInfo.setUnknownIrisCount(dataTemp.get());
            pTemplateInfo.setTotalIrisCount(dataTemp.get());
        }
        
		return ret;
	}

	/**
	 * Shared by loadGallery, getGalleryInfo and getAdminGalleryInfo. It optionally raises the
	 * receive timeout, sends the query command, decodes four ints from the 16-byte status (ID
	 * count, used slots, max slots, ID-list size) and, when IDs exist, reads the NUL-separated ID
	 * list into gGalleryInfo. Results 0 and 16387 are both decoded.
	 */
	protected IddkResult internalGetGalleryInfo(HIRICAMM hDevice, short command, short timeoutValue, ArrayList<String> pEnrollmentIds, IddkInteger pNumberOfIds, IddkInteger pUsedSlots, IddkInteger pMaxSlots)
	{
		IddkResult ret = new IddkResult(0);

        // A positive timeoutValue applies to this command only, and the default is restored
        // afterwards; loadGallery passes 59, while the other callers pass -1, which keeps the
        // current timeout.
        if (timeoutValue > 0)
        {
        	fwProtocol.setRxTimeout((byte)timeoutValue);          
        }
        
		if(gFirmwareVersion > 131099)
        {
			// Newer firmware takes a 1-byte flag telling it whether to send the ID list: 1 when
			// the caller wants the IDs.
			byte[] withIds = new byte[1];
			withIds[0] = (byte)(null == pEnrollmentIds ? 0 : 1);
            // Prepare the Query parameter before sending to Firmware
			fwProtocol.setCommandBlkData(withIds, 1);
			ret = fwProtocol.executeSimple(command, 1, 16, hDevice.getHandle());
        }
        else
        {
			ret = fwProtocol.executeSimple(command, 0, 16, hDevice.getHandle());
        }
        if (timeoutValue > 0)
        {
        	fwProtocol.setRxTimeout((byte)FirmwareData.DEFAULT_IO_TIMEOUT);          
        }
        
        if ((0 == ret.getValue()) || (16387 == ret.getValue()))
                {
            // The caller's list is emptied before any values are decoded.
            if (pEnrollmentIds != null)
            	pEnrollmentIds.clear();
            
            ByteBuffer dataBuff = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			dataBuff.order(ByteOrder.LITTLE_ENDIAN);
			// Get output 
			int numOfIds = dataBuff.getInt();

			if (null != pNumberOfIds) 
				pNumberOfIds.setValue(numOfIds);

			int usedSlots = dataBuff.getInt();
            if (null != pUsedSlots)  
            	pUsedSlots.setValue(usedSlots);// Get used slots

			int maxSlots = dataBuff.getInt();
            if (null != pMaxSlots) 
            	pMaxSlots.setValue(maxSlots);// Get Max slots

			int nIDsListSize = dataBuff.getInt();// Get nIDsListSize

			if (UsbLog.enableLog)
				UsbLog.writeToFile(String.format("internalGetGalleryInfo(cmd = %d). executeSimple() success: numOfIds=%d, usedSlots=%d, maxSlots=%d, nIDsListSize=%d",
						command, numOfIds, usedSlots, maxSlots, nIDsListSize), 4);

            // With no IDs, no list follows, so nothing is read.
            if (numOfIds == 0) 
            	return ret; // no IDs in gallery
            
			// newer firmware sends the IDs only when they were requested
            if (gFirmwareVersion > 131099 && null == pEnrollmentIds)
            	return ret;

			// First, receive data from device
			gGalleryInfo.length = nIDsListSize;
			// Older firmware reaches this read even when no list is wanted, so the list bytes are
			// consumed and left unparsed.
			int status = gUsbController.read(gGalleryInfo, hDevice.getHandle());
			if (status >= 0)
			{
				// A short read returns 10; a failed read returns 8.
				if (status != nIDsListSize)
				{
					ret.setValue(10);
					return ret;
				}

				// Initialize return values
                if (null != pEnrollmentIds) 
                {
                	pEnrollmentIds.clear();
							// split drops trailing empty strings, so the bytes A, 0, B, 0 yield
							// the two IDs A and B.
							String[] ids = new String(gGalleryInfo.data, 0, gGalleryInfo.length).split("\0");
							for (int i = 0; i < ids.length; ++i)
								pEnrollmentIds.add(ids[i]);                                                
                }
            }
			else
				ret.setValue(8);
        }
        else
        {
        	if (UsbLog.enableLog)
        		UsbLog.writeToFile(String.format("internalGetGalleryInfo: executeSimple(cmd = %d) return %s", command, ret.toString()), 4);
        }
        
		return ret;
	}

    /**
     * Loads the gallery with command -32765 and a timeout of 59; unlike getGalleryInfo, it accepts
     * all outputs being null.
     */
    public synchronized IddkResult loadGallery(HIRICAMM hDevice, ArrayList<String> pEnrolleeIds, IddkInteger pNumberOfIds, IddkInteger pUsedSlots, IddkInteger pMaxSlots)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
		ret = internalGetGalleryInfo(hDevice, (short)-32765, (short)59, pEnrolleeIds, pNumberOfIds, pUsedSlots, pMaxSlots);
		return ret;
	}     

	/**
	 * Queries the gallery with command 0x8004 at the current timeout; at least one output must be
	 * non-null, otherwise 15 is returned.
	 */
	public synchronized IddkResult getGalleryInfo(HIRICAMM hDevice,
			ArrayList<String> pEnrolleeIds, 
			IddkInteger pNumberOfIds, 
			IddkInteger pUsedSlots, 
			IddkInteger pMaxSlots)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if((null == pEnrolleeIds) && (null == pNumberOfIds) && (null == pUsedSlots) && (null == pMaxSlots)) 
		{ 
			ret.setValue(15); 
			return ret;
		}

		ret = internalGetGalleryInfo(hDevice, (short)0x8004, (short)-1, pEnrolleeIds, pNumberOfIds, pUsedSlots, pMaxSlots);
		return ret;
	}  

	// returns 0 if the ID is valid
	protected int validateID(String ID)
	{
		// An ID must have 1 to 31 characters, leaving room for the terminating zero in a 32-byte
		// slot; "user01" passes, while an empty or 32-character ID returns 15.
		if( (null == ID)  || (ID.isEmpty()) || (ID.length() > (IRIC_ID_SIZE - 1)))
		{
			UsbLog.writeToFile(String.format("Exceed maximum of %d of length of ID: '%s'", IRIC_ID_SIZE, ID), 4);
			return 15;
		}
		else if(false == Pattern.compile("^[A-Za-z0-9]*$").matcher(ID).matches())
		{   
			// Only ASCII letters and digits are allowed, so "user_01" returns 15, and each
			// character takes one byte in the command block.
			UsbLog.writeToFile(String.format("ID must only contain alphanumeric characters: '%s'", ID), 4);
			return 15;
		}
		return 0;
	}

    /**
     * Enrolls a caller-supplied template under ID with command 12312. The command block holds the
     * template length, the ID bytes and a zero byte, and the template is sent by pointing
     * gIOBuffer at the caller's array for the transfer.
     */
    public synchronized IddkResult enrollTemplate(HIRICAMM hDevice, String ID, IddkDataBuffer pTemplate)
    {
		IddkResult ret      = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(null == pTemplate || null == pTemplate.getData()) 
		{
			ret.setValue(15); 
			return ret;
		}
		ret.setValue(validateID(ID));
		if(0 != ret.getValue())
		{
			UsbLog.writeToFile(String.format("enrollTemplate(). Validate ID failed: '%s'", ID), 4);
			return ret;
		}

		// The original array is saved and restored after the transfer, so later calls get the
		// full-size buffer back; gIOBuffer.length keeps the template length.
		byte[] data = gIOBuffer.data;
		gIOBuffer.data = pTemplate.getData();
		gIOBuffer.length = pTemplate.getData().length;

		ByteBuffer bin4 = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		bin4.order(ByteOrder.LITTLE_ENDIAN);
		bin4.putInt(gIOBuffer.length);
		bin4.put(ID.getBytes());        
		bin4.put((byte) 0);
		fwProtocol.setCommandBlkData(bin4.array(), bin4.position());

		ret = fwProtocol.executeWithInput((short)12312, bin4.position(), 4, gIOBuffer, hDevice.getHandle());
		if(ret.getValue() != 0)
		{        
			UsbLog.writeToFile("executeWithInput failed: " + ret.toString(), 4);
		}

		gIOBuffer.data = data;
		return ret;
    }    
    /**
     * Sends command -32761 with the zero-terminated ID as the command block; no template is
     * transferred.
     */
    public synchronized IddkResult enrollCapture(HIRICAMM hDevice, String ID)
    {
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{
			ret.setValue(14);
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
        
        ret.setValue(validateID(ID));
        if(0 != ret.getValue()) 
        {
			UsbLog.writeToFile(String.format("enrollCapture. Validate Id failed: '%s'", ID), 4);
			return ret;
        }      
        
		ByteBuffer bin4 = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		bin4.put(ID.getBytes());        
		bin4.put((byte) 0);
        
		return fwProtocol.executeSimple((short)-32761, bin4.position(), 0, hDevice.getHandle());        
    }    
    
	/**
	 * A null ID sends command -32747 with no data; otherwise the validated, zero-terminated ID is
	 * sent with command -32748.
	 */
	public synchronized IddkResult unenrollTemplate(HIRICAMM hDevice, String ID)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
		if(null == ID)
			return fwProtocol.executeSimple((short)-32747, 0, 0, hDevice.getHandle());

        
        ret.setValue(validateID(ID));
        if(0 != ret.getValue()) 
                return ret;

		ByteBuffer bin4 = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		bin4.put(ID.getBytes());        
		bin4.put((byte) 0);

		return fwProtocol.executeSimple((short)-32748, bin4.position(), 0, hDevice.getHandle());               
	}     

	/**
	 * Sends the zero-terminated ID with command 12321 and decodes the 12-byte reply in the same
	 * layout getTemplateInfo uses.
	 */
	public synchronized IddkResult getEnrolleeInfo(HIRICAMM hDevice, String ID, IddkTemplateInfo pTemplateInfo)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(null == pTemplateInfo)
		{
			ret.setValue(15); 
			return ret;
		}

        ret.setValue(validateID(ID));
        if(0 != ret.getValue()) 
                return ret;

		ByteBuffer bin4 = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		bin4.put(ID.getBytes());        
		bin4.put((byte) 0);
        
		ret = fwProtocol.executeSimple((short)12321, bin4.position(), 12, hDevice.getHandle());
		if(ret.getValue() != 0) 
		{
			return ret;
		}
		else
		{
            // get template infor
			ByteBuffer dataBuff = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			dataBuff.order(ByteOrder.LITTLE_ENDIAN);
			pTemplateInfo.setTemplateVersion(dataBuff.getInt());
			pTemplateInfo.setCreatorVersion(dataBuff.getInt());
			pTemplateInfo.setLeftIrisCount(dataBuff.get());
			pTemplateInfo.setRightIrisCount(dataBuff.get());
			pTemplateInfo.setUnknownIrisCount(dataBuff.get());
			pTemplateInfo.setTotalIrisCount(dataBuff.get());
		}

		return ret;
	}

	/**
	 * Fetches the enrolled template for ID with command 12313 into gResultTemplate and copies it
	 * only on result 0; any other result sets the data to null.
	 */
	public synchronized IddkResult getEnrolleeTemplate(HIRICAMM hDevice, String ID, IddkDataBuffer pData)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(null == pData )
		{ 
			ret.setValue(15); 
			return ret;
		}
        ret.setValue(validateID(ID));
        if(0 != ret.getValue()) 
                return ret;

        
		ByteBuffer bin4 = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		bin4.put(ID.getBytes());        
		bin4.put((byte) 0);
        
		ret = fwProtocol.executeWithOutput((short)12313, bin4.position(), 4, gResultTemplate, hDevice.getHandle());        

		if(0 == ret.getValue())
		{
			byte[] data = new byte[gResultTemplate.length];
			System.arraycopy(gResultTemplate.data, 0, data, 0, gResultTemplate.length);
			pData.setData(data);
		}
		else
			pData.setData(null);         

		return ret;
	}

	/**
	 * Commits the gallery with command -32746, raising the receive timeout to 100 for this command
	 * and restoring the default afterwards.
	 */
	public synchronized IddkResult commitGallery(HIRICAMM hDevice)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

        fwProtocol.setRxTimeout((byte)100);          
		ret = fwProtocol.executeSimple((short)-32746, 0, 0, hDevice.getHandle());
        fwProtocol.setRxTimeout((byte)FirmwareData.DEFAULT_IO_TIMEOUT);          
		return ret;        
	}    

	/**
	 * Compares with the enrolled ID using command 12314 and reads the distance as a little-endian
	 * float from the 4-byte reply. The ID is validated before pDistance is checked.
	 */
	public synchronized IddkResult compare11(HIRICAMM hDevice, String enrolleeId, IddkFloat pDistance)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
        ret.setValue(validateID(enrolleeId));
        if(0 != ret.getValue()) 
                return ret;
        
		if(null == pDistance) 
		{ 
			ret.setValue(15); 
			return ret;
		}        

		ByteBuffer bin4 = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		bin4.put(enrolleeId.getBytes());        
		bin4.put((byte) 0);
        
		ret = fwProtocol.executeSimple((short)12314, bin4.position(), 4, hDevice.getHandle());   
		if(ret.getValue() == 0)
		{
            ByteBuffer dataBuff = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			dataBuff.order(ByteOrder.LITTLE_ENDIAN);
			pDistance.setValue(dataBuff.getFloat());
		}                
		return ret;    
	}
	/**
	 * Compares against a caller template of at most DEFAULT_DATA_BUFFER_SIZE bytes with command
	 * 12315. The template length goes in the command block, and gIOBuffer's array is swapped for
	 * the caller's during the transfer and restored afterwards.
	 */
	public synchronized IddkResult compare11WithTemplate(HIRICAMM hDevice, IddkDataBuffer pTemplate, IddkFloat pDistance)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
        
		if((null == pTemplate) || (null == pTemplate.getData()) || (null == pDistance) || (pTemplate.getData().length > FirmwareData.DEFAULT_DATA_BUFFER_SIZE))
		{
			ret.setValue(15); 
			return ret;
		}

		ByteBuffer bin4 = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		bin4.order(ByteOrder.LITTLE_ENDIAN);
		bin4.putInt(pTemplate.getData().length);
                
		int nNumOfExtrabyte  = 4;
		byte[] data = gIOBuffer.data;
		gIOBuffer.data = pTemplate.getData();
		gIOBuffer.length = pTemplate.getData().length;

		ret = fwProtocol.executeWithInput((short)12315, nNumOfExtrabyte, 4, gIOBuffer, hDevice.getHandle());

		gIOBuffer.data = data;

		if(ret.getValue() == 0)
		{
            ByteBuffer dataBuff = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			dataBuff.order(ByteOrder.LITTLE_ENDIAN);
			pDistance.setValue(dataBuff.getFloat());
		}                
		return ret;    
	}     
	/**
	 * Searches the gallery with command 12311 under a receive timeout of 0x3b, which is restored
	 * on every exit after it is set. The 8-byte reply gives the result count and the byte length
	 * of the result list; the list is then read into gIOBuffer and decoded into ID and distance
	 * pairs.
	 */
	public synchronized IddkResult compare1N(HIRICAMM hDevice,  float threshold, ArrayList<IddkComparisonResult> pResults)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;   
		}

		if(null == pResults) 
		{
			ret.setValue(15); 
			return ret;
		}          
		pResults.clear();
        
        fwProtocol.setRxTimeout((byte)0x3b);          
		// Newer firmware also takes the threshold as a little-endian float in the command block.
		if(gFirmwareVersion > 131099)
        {
			ByteBuffer bin4 = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
			bin4.order(ByteOrder.LITTLE_ENDIAN);
			bin4.putFloat(threshold);
            
			ret = fwProtocol.executeSimple((short)12311, 4, 8, hDevice.getHandle());        
        }
        else
        {
			ret = fwProtocol.executeSimple((short)12311, 0, 8, hDevice.getHandle());        
        }
        
		if(ret.getValue() == 0)
		{            
			ByteBuffer bin4 = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			bin4.order(ByteOrder.LITTLE_ENDIAN);
            
			// Get output 
			int nCountResults = bin4.getInt();
			if(UsbLog.enableLog)
				UsbLog.writeToFile("nCountResults =  "+nCountResults, 4);            
            // read size of byte array
			gIOBuffer.length = bin4.getInt();
			if(UsbLog.enableLog)
				UsbLog.writeToFile("gIOBuffer.length =  "+gIOBuffer.length, 4);            
			// With no results nothing follows the reply, and the list stays empty.
			if(nCountResults > 0)
			{ 
                int status = gUsbController.read(gIOBuffer, hDevice.getHandle());
                if (status >= 0)
                {
                	// A short read returns 10; a failed read returns 8.
                	if(status != gIOBuffer.length)
                    {
						ret.setValue(10);
						fwProtocol.setRxTimeout((byte)FirmwareData.DEFAULT_IO_TIMEOUT);
						return ret;
                    }

                    // Each record is a 32-byte zero-padded ID followed by a float distance, 36
                    // bytes in all, so two results span 72 bytes.
                    byte[] id = new byte[IRIC_ID_SIZE];
					ByteBuffer dataBuff = ByteBuffer.wrap(gIOBuffer.data);            
					dataBuff.order(ByteOrder.LITTLE_ENDIAN);
					for(int j = 0; j < nCountResults; ++j)
                    {
                        dataBuff.get(id);
                        float f = 0;
                        try {
								if(UsbLog.enableLog)
									UsbLog.writeToFile("ID = "+new String(id,"UTF-8"), 4);
                                f = dataBuff.getFloat();
								if(UsbLog.enableLog)
									UsbLog.writeToFile("Dist = "+f, 4);
                                // The ID string ends at the first zero byte, so the padding is
                                // dropped: the bytes of "user01" followed by zeros give "user01".
                                int i = 0;
                                while (id[i] != 0)
                                	i++;

								pResults.add(new IddkComparisonResult(new String(id,0 ,i,"UTF-8"), f));
						} 
						catch (UnsupportedEncodingException e) 
						{
							e.printStackTrace();
						}                        
                    }                    
                }
                else
                	ret.setValue(8);
            }
		}     
        fwProtocol.setRxTimeout((byte)FirmwareData.DEFAULT_IO_TIMEOUT);
		return ret;

	}     

	/**
	 * Sends a customer certificate of at most DEFAULT_DATA_BUFFER_SIZE bytes with command 4109:
	 * its length in the command block, the bytes through gIOBuffer's swapped-in array, and a
	 * receive timeout of 0x0A that is restored afterwards.
	 */
	public synchronized IddkResult updateCustomerCertificate(HIRICAMM hDevice, IddkDataBuffer pData)
	{
		IddkResult ret = new IddkResult(0);
        
		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
        
		if((null == pData) || (null == pData.getData()) || (pData.getData().length > FirmwareData.DEFAULT_DATA_BUFFER_SIZE))
        {
			ret.setValue(15); 
			return ret;
        }
        
		ByteBuffer bin4 = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		bin4.order(ByteOrder.LITTLE_ENDIAN);
		bin4.putInt(pData.getData().length);
        
        int nNumOfExtrabyte  = 4;
        byte[] data = gIOBuffer.data;
        gIOBuffer.data = pData.getData();
        gIOBuffer.length = gIOBuffer.data.length;
        fwProtocol.setRxTimeout((byte)0x0A);                         
        ret = fwProtocol.executeWithInput((short)4109, nNumOfExtrabyte, 0, gIOBuffer, hDevice.getHandle());
        gIOBuffer.data = data;        
        fwProtocol.setRxTimeout((byte)FirmwareData.DEFAULT_IO_TIMEOUT);
        
		return ret;                
	}     

	/**
	 * Sends a camera certificate and key with command 4108. The command block holds both lengths
	 * as ints, and gIOBuffer holds the certificate followed directly by the key; 1000 and 256
	 * bytes give a 1256-byte payload.
	 */
	public synchronized IddkResult updateCameraCertificate(HIRICAMM hDevice, IddkDataBuffer pCert, IddkDataBuffer pKey)
	{
		IddkResult ret = new IddkResult(0);        
		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
        
		if((null == pCert) || (null == pKey) || (null == pKey.getData()) || (null == pCert.getData()))
        {
			ret.setValue(15); 
			return ret;
        }        

		ByteBuffer bin4 = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		bin4.order(ByteOrder.LITTLE_ENDIAN);
		bin4.putInt(pCert.getData().length);        
		bin4.putInt(pKey.getData().length);
        
		System.arraycopy(pCert.getData(), 0, gIOBuffer.data, 0, pCert.getData().length);
		System.arraycopy(pKey.getData(), 0, gIOBuffer.data, pCert.getData().length, pKey.getData().length);
		gIOBuffer.length = pCert.getData().length + pKey.getData().length;

        fwProtocol.setRxTimeout((byte)0x0A);  
		ret = fwProtocol.executeWithInput((short)4108, bin4.position(), 0, gIOBuffer, hDevice.getHandle());
        fwProtocol.setRxTimeout((byte)FirmwareData.DEFAULT_IO_TIMEOUT);
		return ret;        
	}     

    /**
     * Reads the camera certificate with command 4111 and copies gIOBuffer.length bytes into pData
     * on result 0; on failure pData is left unchanged.
     */
    public synchronized IddkResult getCameraCertificate(HIRICAMM hDevice, IddkDataBuffer pData)
    {
		IddkResult ret = new IddkResult(0);        
		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
        
		if(null == pData) 
		{
			ret.setValue(15); 
			return ret;
		}        
        
		ret = fwProtocol.executeWithOutput((short)4111, 0, 4, gIOBuffer, hDevice.getHandle());      
        if(0 == ret.getValue())
        {
        	byte[] data = new byte[gIOBuffer.length];
			System.arraycopy(gIOBuffer.data, 0, data, 0, gIOBuffer.length);
			pData.setData(data);
        }
        
		return ret;               
    }    
	/**
	 * Writes non-volatile data with command 4110. A null pData sends a length of 0 and no payload;
	 * otherwise the length and the data bytes are sent.
	 */
	public synchronized IddkResult updateNonvolatileInfo(HIRICAMM hDevice, IddkDataBuffer pData)
	{
		IddkResult ret = new IddkResult(0);    
        
		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
        
        // A non-null pData must hold 1 to DEFAULT_DATA_BUFFER_SIZE bytes.
        if((null != pData) && ((null == pData.getData())  || (pData.getData().length > FirmwareData.DEFAULT_DATA_BUFFER_SIZE) || (pData.getData().length <= 0)))
        {
			ret.setValue(15); 
			return ret;
        }              
        
         if(null == pData) 
         {
			byte[] zerobyte = new byte[4];
			fwProtocol.setCommandBlkData(zerobyte, 4);
             ret = fwProtocol.executeSimple((short)4110, 4, 0, hDevice.getHandle());
         }
         else
         {
			ByteBuffer bin4 = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
			bin4.order(ByteOrder.LITTLE_ENDIAN);
			bin4.putInt(pData.getData().length);
            // appended all bytes to gIOBuffer
            if(pData.getData().length > 0)
            {
                System.arraycopy(pData.getData(), 0, gIOBuffer.data, 0, pData.getData().length);
                gIOBuffer.length = pData.getData().length;
            }
             ret = fwProtocol.executeWithInput((short)4110, 4, 0, gIOBuffer, hDevice.getHandle());     
         }
        
		return ret;                
	}

	/**
	 * Block-mode counterpart of getResultImage. pEncryptedData, when given, is optional input of 1
	 * to 64 bytes, and each eye's image and template block is returned as one buffer in
	 * pEncryptedBuffers.
	 */
	public synchronized IddkResult getEncryptedResultImage
	(
			HIRICAMM hDevice, // @in
			IddkImageKind imageKind, // @in
			IddkImageFormat imageFormat, // @in
			byte compressValue, // @in
			IddkDataBuffer pEncryptedData, // @in [appKeyId]
			ArrayList<IddkDataBuffer> pEncryptedBuffers, // @out
			IddkInteger pValidCount // @out
	)
	{
		IddkResult ret = new IddkResult(0);        

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if((null != pEncryptedData && null == pEncryptedData.getData()) || (null == pEncryptedBuffers) || (null == pValidCount))
		{
			ret.setValue(15); 
			return ret;
		}
                
        // compress option 2 is sent by default
		ret = internalGetResultImage(hDevice, imageKind, imageFormat, (byte)2, compressValue, null, true, pEncryptedData, pEncryptedBuffers, pValidCount);
		return ret;    
	}

	/**
	 * Block-mode counterpart of getResultIsoImage with the same kind-to-compression mapping;
	 * pEncryptedData, when given, must be non-empty and is sent as input with the request.
	 */
	public synchronized IddkResult getEncryptedResultIsoImage
	(
			HIRICAMM hDevice, // @in
			IddkIsoRevision isoRevision, // @in
			IddkImageFormat imageFormat, // @in
			IddkImageKind imageKind, // @in
			byte compressValue, // @in
			IddkEyeSubType selectedEyeMode, // @in
			IddkDataBuffer pEncryptedData, // @in [appKeyId]
			IddkDataBuffer pEncryptedImage // @out
	)
	{
		IddkResult ret = new IddkResult(0);        

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if((null != pEncryptedData) && (null == pEncryptedData.getData() || pEncryptedData.getData().length <= 0) || (null == pEncryptedImage) || (null == imageKind) || (null == imageFormat))
		{
			ret.setValue(15); 
			return ret;
		}

		int compressOption = 0;
		int isoCompressValue = 0;
		if(imageKind.getValue() == 4103){
			compressOption = 3;
			isoCompressValue = 1536;
		}
		else if(imageKind.getValue() == 4104){
			compressOption = 3;
			isoCompressValue = 2560;
		}
		else if(imageKind.getValue() == 4105){
			compressOption = 3;
			isoCompressValue = 3584;
		}
		else if(imageKind.getValue() == 4106){
			compressOption = 3;
			isoCompressValue = 5120;
		}
		else
		{
			isoCompressValue = compressValue;
			compressOption = 2;
		}

		if(3 == compressOption && imageFormat.getValue() != 10)
		{
			ret.setValue(15);
			return ret;
		}
                
        // [true] for getEncryptedResultIsoImageAsBlock
		ret = internalGetResultIsoImage(hDevice, isoRevision, imageFormat, imageKind, (byte)compressOption, isoCompressValue, selectedEyeMode, new byte[ISO_CAPTURE_TIME_LEN], pEncryptedImage, true, pEncryptedData);
		return ret;    
	}

	/**
	 * With an input of 1 to 64 bytes, sends it with command 12294, reads the reply length from the
	 * status, and then reads that many bytes into gResultTemplateBuffer. Without input, it sends a
	 * zero length and receives the output directly. pEncryptedData is cleared first, so it stays
	 * null on any failure.
	 */
	public synchronized IddkResult getEncryptedResultTemplate
	(
			HIRICAMM hDevice, // @in
			IddkDataBuffer pInputTemplate, // @in
			IddkDataBuffer pEncryptedData // @out
	)
	{
		IddkResult ret = new IddkResult(0);        

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(null != pInputTemplate && (null == pInputTemplate.getData() || pInputTemplate.getData().length == 0))
		{
			ret.setValue(15);
			return ret;
		}

		// The input length must be 1 to 64 bytes.
		if(null == pEncryptedData || (null != pInputTemplate && 
				(pInputTemplate.getData().length < 1 || pInputTemplate.getData().length > 64)))
		{
			ret.setValue(15);                    
			return ret;
		}
        // Default: Clear output buffer
        pEncryptedData.setData(null);
        
        if(null != pInputTemplate)
        {
            // Prepare data to code
			ByteBuffer dataBuff = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
			dataBuff.order(ByteOrder.LITTLE_ENDIAN); 
			dataBuff.putInt(pInputTemplate.getData().length);

			System.arraycopy(pInputTemplate.getData(), 0, gIOBuffer.data, 0, pInputTemplate.getData().length);
			gIOBuffer.length = pInputTemplate.getData().length;

			ret = fwProtocol.executeWithInput((short)12294, 4, 4, gIOBuffer, hDevice.getHandle());
            
            if ((ret.getValue() != 0) && (ret.getValue() != 12296) && (ret.getValue() != 12295))
            {
            	return ret;
            }

            // Extract data
			ByteBuffer dataBuff1 = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			dataBuff1.order(ByteOrder.LITTLE_ENDIAN);
			gResultTemplateBuffer.length = dataBuff1.getInt();
            if (gResultTemplateBuffer.length > 0)
            {            
				// A read of 0 bytes or a failed read returns 8; the copied size is what the read
				// returned.
				int status = gUsbController.read(gResultTemplateBuffer, hDevice.getHandle());
                if (status > 0)
                {                	
                	byte[] data = new byte[status];
					System.arraycopy(gResultTemplateBuffer.data, 0, data, 0, status);
					pEncryptedData.setData(data);
                }
                else
                	ret.setValue(8);
            }
        }
        else
        {
            // Prepare data to code
			byte[] data = new byte[4];
			// Four zero bytes give a zero input length.
			fwProtocol.setCommandBlkData(data, 4);
			ret = fwProtocol.executeWithOutput((short)12294, 4, 4, gResultTemplateBuffer, hDevice.getHandle());
			if(0 == ret.getValue() || 12296 == ret.getValue() || 12295 == ret.getValue())
			{
				data = new byte[gResultTemplateBuffer.length];
				System.arraycopy(gResultTemplateBuffer.data, 0, data, 0, gResultTemplateBuffer.length);
				pEncryptedData.setData(data);
			}
        }           
		return ret;    

	}

	/**
	 * Enrolls an encrypted template with command 12317. The command block holds its length, the ID
	 * and a zero byte, and the template bytes are copied into gIOBuffer.
	 */
	public synchronized IddkResult enrollEncryptedTemplate
	(
			HIRICAMM hDevice, // @in
			String enrolleeId, // @in
			IddkDataBuffer pInputEncryptedTemplate // @in
	)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if((null == pInputEncryptedTemplate) || (null == pInputEncryptedTemplate.getData()))
		{
			ret.setValue(15);        
			return ret;
		}
        
        ret.setValue(validateID(enrolleeId));
        if(0 != ret.getValue()) 
                return ret;   
        
        // Prepare data to code
		ByteBuffer dataBuff = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		dataBuff.order(ByteOrder.LITTLE_ENDIAN); 		
		dataBuff.putInt(pInputEncryptedTemplate.getData().length);
		dataBuff.put(enrolleeId.getBytes());  
		dataBuff.put((byte) 0);
        
		System.arraycopy(pInputEncryptedTemplate.getData(), 0, gIOBuffer.data, 0, pInputEncryptedTemplate.getData().length);
		gIOBuffer.length = pInputEncryptedTemplate.getData().length;
		return fwProtocol.executeWithInput((short)12317, dataBuff.position(), 4, gIOBuffer, hDevice.getHandle());                
	}

	/**
	 * Fetches an enrolled template with command 12318. The command block starts with a length
	 * placeholder, followed by the zero-terminated ID. With extra input of 1 to 64 bytes, the
	 * placeholder gets that length and the template is read separately; otherwise the output
	 * arrives directly in gResultTemplate.
	 */
	public synchronized IddkResult getEncryptedEnrolleeTemplate
	(
			HIRICAMM hDevice, // @in
			IddkDataBuffer pEncryptedData, // @in [appKeyId]
			String enrolleeId, // @in
			IddkDataBuffer pOutputEncryptedTemplate // @out
	)
	{
		IddkResult ret = new IddkResult(0);        

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if((null != pEncryptedData) && (null == pEncryptedData.getData() || (pEncryptedData.getData().length <= 0) || (pEncryptedData.getData().length > 64)))
		{
			ret.setValue(15);
			return ret;
		}
        
        if (null == pOutputEncryptedTemplate)
		{
			ret.setValue(15); 
			return ret;
		}
        ret.setValue(validateID(enrolleeId));
        if(0 != ret.getValue()) 
                return ret;
        
        
		ByteBuffer dataBuff = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		dataBuff.order(ByteOrder.LITTLE_ENDIAN); 		
		dataBuff.putInt(0);
		dataBuff.put(enrolleeId.getBytes());  
		dataBuff.put((byte) 0);

        if(null != pEncryptedData)
        {
			// The end of the ID is saved because writing the length moves the position back to 0.
			int endPos = dataBuff.position();
			dataBuff.position(0);
			dataBuff.putInt(pEncryptedData.getData().length);
            // appended all bytes to gIOBuffer
			System.arraycopy(pEncryptedData.getData(), 0, gIOBuffer.data, 0, pEncryptedData.getData().length);
			gIOBuffer.length = pEncryptedData.getData().length;
			ret = fwProtocol.executeWithInput((short)12318, endPos, 4, gIOBuffer, hDevice.getHandle());
            
            if ( (0 == ret.getValue()))
            {
				ByteBuffer dataBuff1 = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
				dataBuff1.order(ByteOrder.LITTLE_ENDIAN);
				// The status gives the template length; a failed or empty read returns 8 and a
				// short read returns 10.
				gResultTemplate.length = dataBuff1.getInt();
                if (gResultTemplate.length > 0)
                {
					int status = gUsbController.read(gResultTemplate, hDevice.getHandle());
                    if (status <= 0)
                    {
						ret.setValue(8);
						return ret;
                    }
					if(status != gResultTemplate.length)
                    {
						ret.setValue(10);
						return ret;
                    }
                }
            }
        }
        else
        	ret = fwProtocol.executeWithOutput((short)12318, dataBuff.position(), 4, gResultTemplate, hDevice.getHandle());
        
		// Only result 0 copies the template; anything else sets the output to null.
		if(0 == ret.getValue())
		{
			byte[] data = new byte[gResultTemplate.length];
			System.arraycopy(gResultTemplate.data, 0, data, 0, gResultTemplate.length);
			pOutputEncryptedTemplate.setData(data);
		}
		else
			pOutputEncryptedTemplate.setData(null);      

       	return ret; 
	}    

	/**
	 * Compares against an encrypted template with command 12319. It sends the template length in
	 * the command block and the bytes through gIOBuffer's swapped-in array, then reads the float
	 * distance.
	 */
	public synchronized IddkResult compare11WithEncryptedTemplate
	(
			HIRICAMM hDevice, // @in
			IddkDataBuffer pInputTemplate, // @in
			IddkFloat pDistance // @out
	)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
        
		if((null == pInputTemplate) || (null == pInputTemplate.getData()) || (null == pDistance))
		{
			ret.setValue(15); 
			return ret;
		}
        
        // Prepare data to code
        
		ByteBuffer bin1 = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		bin1.order(ByteOrder.LITTLE_ENDIAN);
		bin1.putInt(pInputTemplate.getData().length);        
        
        byte[] data = gIOBuffer.data;
        gIOBuffer.data = pInputTemplate.getData();
        gIOBuffer.length = gIOBuffer.data.length;
        
		ret = fwProtocol.executeWithInput((short)12319, 
				4, 
				4, 
				gIOBuffer, 
				hDevice.getHandle());        
        gIOBuffer.data = data;
		if(ret.getValue() == 0)
		{            
            // Extract information
			ByteBuffer dataBuff1 = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			dataBuff1.order(ByteOrder.LITTLE_ENDIAN);
			pDistance.setValue(dataBuff1.getFloat());            
		}      
		return ret;    
	}     

	/**
	 * Switches an LED with command 20481. LED ids 3, 4, 6 and 10 are accepted, and when switching
	 * on, the duration must be 0 to MAX_LED_DURATION.
	 */
	public synchronized IddkResult controlLed(HIRICAMM hDevice, IddkLedId ledID, boolean bOn, int duration)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(null == ledID) 
		{ 
			ret.setValue(15); 
			return ret; 
		}

		if((ledID.intValue() != 3) && (ledID.intValue() != 6) 
				&& (ledID.intValue() != 4) && (ledID.intValue() != 10)
				|| (bOn) && ((duration > MAX_LED_DURATION) || (duration < 0)))
		{
			ret.setValue(15); 
			return ret; 
		}

        int led         = (ledID.getValue() - 2); // to get correct the ID bit in Firmware (D0 - D4)

		// The 6-byte block holds the LED byte, the on/off byte and the little-endian duration; LED
		// id 4 is sent as 2.
		ByteBuffer dataBuff = ByteBuffer.allocate(6);
		dataBuff.order(ByteOrder.LITTLE_ENDIAN);

		dataBuff.put((byte)led); // LedId
		dataBuff.put((byte)(bOn ? 1:0));// OnOff (boolean)
		dataBuff.putInt(duration); // Duration

		dataBuff.flip();
		fwProtocol.setCommandBlkData(dataBuff.array(), dataBuff.limit());

		ret = fwProtocol.executeSimple((short)20481, dataBuff.limit(), 0, hDevice.getHandle());

		return ret;
	}

	/**
	 * Starts or stops blinking with command 20482; switching on also needs a blinking time from 20
	 * to 1000.
	 */
	public synchronized IddkResult controlBlinkingLed(HIRICAMM hDevice, IddkLedId ledID, boolean bOn, int blinkingTime, int duration)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if(null == ledID) 
		{ 
			ret.setValue(15); 
			return ret; 
		}

		if((ledID.intValue() != 3) && (ledID.intValue() != 6) 
				&& (ledID.intValue() != 4) && (ledID.intValue() != 10)
				|| ((bOn) && ((duration > MAX_LED_DURATION) || (duration < 0) || (blinkingTime > 1000) || (blinkingTime < 20))))
		{
			ret.setValue(15); 
			return ret; 
		}   

        int led         = (ledID.getValue() - 2); // to get correct the ID bit in Firmware (D0 - D4)

		// The 10-byte block holds the LED byte, the on/off byte, and the blinking time and
		// duration as little-endian ints.
		ByteBuffer dataBuff = ByteBuffer.allocate(10);
		dataBuff.order(ByteOrder.LITTLE_ENDIAN);

		dataBuff.put((byte)led); // LedId
		dataBuff.put((byte)(bOn ? 1:0));// OnOff (boolean)
		dataBuff.putInt(blinkingTime); // BlinkingTime
		dataBuff.putInt(duration); // Duration
        
		dataBuff.flip();

		fwProtocol.setCommandBlkData(dataBuff.array(), dataBuff.limit());
        
		ret = fwProtocol.executeSimple((short)20482, dataBuff.limit(), 0, hDevice.getHandle());        
		return ret;
	}

	/**
	 * Validates the ID and sends it, zero-terminated, as the command block of the given command;
	 * enrollAsAdmin and unenrollAdmin use it.
	 */
	protected IddkResult sendCommandWithEnrollId(HIRICAMM hDevice, int command, String enrolleeId)
	{
		IddkResult ret = new IddkResult(0);
        ret.setValue(validateID(enrolleeId));
        if(0 != ret.getValue())
        {
			UsbLog.writeToFile(String.format("sendCommandWithEnrollId. Validate Id failed: '%s'", enrolleeId), 4);
			return ret;
        }      
        
		// gIOBuffer.length only carries the block length here. Validated IDs are ASCII, so
		// length() equals the byte count; "admin1" gives 7.
		gIOBuffer.length = enrolleeId.length() + 1;
		byte[] command_data = new byte[enrolleeId.length() + 1];
		System.arraycopy(enrolleeId.getBytes(), 0, command_data, 0, enrolleeId.length());
		command_data[enrolleeId.length()] = 0;
		fwProtocol.setCommandBlkData(command_data, command_data.length);
		ret = fwProtocol.executeSimple((short)command, gIOBuffer.length, 0, hDevice.getHandle());        

        if (ret.getValue() != 0 && UsbLog.enableLog)
        {
		UsbLog.writeToFile(String.format("sendCommandWithEnrollId(cmd = %d, id = '%s')", command, enrolleeId), 4);	
        }
				

		return ret;
	}

	/**
	 * Enrolls the ID as an administrator with command 36866.
	 */
	public synchronized IddkResult enrollAsAdmin(HIRICAMM hDevice, String enrolleeId)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
        
		ret = sendCommandWithEnrollId(hDevice, 36866, enrolleeId);            
		return ret;
	}     

	/**
	 * Removes the ID's administrator enrollment with command 36867.
	 */
	public synchronized IddkResult unenrollAdmin(HIRICAMM hDevice, String enrolleeId)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
        
		ret = sendCommandWithEnrollId(hDevice, 36867, enrolleeId);            
		return ret;        
	}

	/**
	 * Queries the administrator gallery with command -28664 at the current timeout, with the same
	 * outputs as getGalleryInfo.
	 */
	public synchronized IddkResult getAdminGalleryInfo(HIRICAMM hDevice, ArrayList<String> pEnrolleeIds, IddkInteger pNumberOfIds, IddkInteger pUsedSlots, IddkInteger pMaxSlots)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if((null == pEnrolleeIds) && (null == pNumberOfIds) && (null == pUsedSlots) && (null == pMaxSlots)) 
		{ 
			ret.setValue(15); 
			return ret; 
		}

        ret = internalGetGalleryInfo(hDevice, (short)-28664, (short)-1, pEnrolleeIds, pNumberOfIds, pUsedSlots, pMaxSlots);

		return ret;
	}     

	/**
	 * Logs in with command -28668; the command block holds the role byte, the ID bytes and a zero
	 * byte.
	 */
	public synchronized IddkResult login(HIRICAMM hDevice, String enrolleeId, IddkSystemRole role)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}        
        
		if((null == enrolleeId) || (null == role))
        {
			ret.setValue(15); 
			return ret; 
        }
        ret.setValue(validateID(enrolleeId));
        if(0 != ret.getValue()) 
        {
			UsbLog.writeToFile(String.format("login(). Validate ID failed: '%s'", enrolleeId), 4);
			return ret;
        }
        
		ByteBuffer dataBuff = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		dataBuff.order(ByteOrder.LITTLE_ENDIAN); 
		dataBuff.put(role.byteValue());
		dataBuff.put(enrolleeId.getBytes());        
		dataBuff.put((byte) 0);
        
		ret = fwProtocol.executeSimple((short)-28668, dataBuff.position(), 0, hDevice.getHandle()); 

        return ret;
	}     

	/**
	 * Logs out with command -28667, the same command setOpeningDev sends on reset.
	 */
	public synchronized IddkResult logout(HIRICAMM hDevice)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
        
		ret = fwProtocol.executeSimple((short)-28667, 0, 0, hDevice.getHandle());        
		return ret;
	}

	/**
	 * Sends command -28666 with no data after the usual checks.
	 */
	public synchronized IddkResult lockDevice(HIRICAMM hDevice)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
		ret = fwProtocol.executeSimple((short)-28666, 0, 0, hDevice.getHandle());        
		return ret;
	} 

	/**
	 * Sends command -28665 with no data after the usual checks.
	 */
	public synchronized IddkResult unlockDevice(HIRICAMM hDevice)
    {
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
		ret = fwProtocol.executeSimple((short)-28665, 0, 0, hDevice.getHandle());        
		return ret;
    }

	/**
	 * Sends command -28671 with the role byte, the ID bytes and a zero byte; for "user01" that is
	 * 8 bytes.
	 */
	public synchronized IddkResult setUserRole(HIRICAMM hDevice, String enrolleeId, IddkSystemRole role)
    {
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}

		if((null == enrolleeId) || (null == role)) 
        {
			ret.setValue(15); 
			return ret;
        }   
        
        ret.setValue(validateID(enrolleeId));
        if(0 != ret.getValue()) 
        {
			UsbLog.writeToFile(String.format("setUserRole(). Validate ID failed: '%s'", enrolleeId), 4);
			return ret;
        }
        int commandBlkLen = enrolleeId.length() + 2; // 2 bytes for admin role and \0
		gIOBuffer.length = commandBlkLen;
		ByteBuffer dataBuff = ByteBuffer.allocate(commandBlkLen);
		dataBuff.order(ByteOrder.LITTLE_ENDIAN); 
		dataBuff.put(role.byteValue());
		dataBuff.put(enrolleeId.getBytes());
		dataBuff.put((byte) 0);
		dataBuff.flip();
		fwProtocol.setCommandBlkData(dataBuff.array(), dataBuff.limit());
		ret = fwProtocol.executeSimple((short)-28671, gIOBuffer.length, 0, hDevice.getHandle());        
		return ret;
	} 
        
	/**
	 * Sends command 4112 with two flag bytes, customer first and camera second, each set to 1 when
	 * that reset is requested, under a receive timeout of 0xC8 that is restored afterwards.
	 */
	public synchronized IddkResult resetCertificates(HIRICAMM hDevice, boolean resetCustomerCer, boolean resetCameraCert)
    {
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0) 
		{ 
			ret.setValue(14); 
			return ret;
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}
        
        // Special timeout for reseting certificate (takes longer)
        fwProtocol.setRxTimeout((byte)0xC8);
        
		byte[] data = new byte[2];
        data[1]     = (byte)0;
        data[0]     = (byte)0;
        if(resetCustomerCer)
            data[0] = (byte)0x01;
        if(resetCameraCert)
            data[1] = (byte)0x01;
        
		fwProtocol.setCommandBlkData(data, 2);
        
		ret = fwProtocol.executeSimple((short)4112, 2, 0, hDevice.getHandle());        
        fwProtocol.setRxTimeout((byte)FirmwareData.DEFAULT_IO_TIMEOUT);
		return ret;
    }

	/**
	 * Turns the LED off, then sends command 16389 with the sleep-mode byte and the duration int.
	 * On success it waits 1500 ms, and mode 4 also closes the device locally.
	 */
	public synchronized IddkResult sleepDevice(HIRICAMM  hDevice, IddkSleepCode sleepMode, int duration)
    {
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0)
		{
			ret.setValue(14);
			return ret;            
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}      
        
		if(null == sleepMode)
		{
			ret.setValue(15);
			return ret; 
		}     
        
   		// Only modes 1, 2 and 4 are sent; other modes return 20.
   		if((sleepMode.getValue() != 1) && (sleepMode.getValue() != 2) && (sleepMode.getValue() != 4))
		{            
   			ret.setValue(20);
			return ret; 
}
		controlLed(hDevice, new IddkLedId(4), false, 1000);
        
      ByteBuffer dataBuff = ByteBuffer.allocate(5);
        dataBuff.order(ByteOrder.LITTLE_ENDIAN);
        
        dataBuff.put(sleepMode.byteValue());
        dataBuff.putInt(duration);
		dataBuff.flip();        
        
		// All 5 bytes are written, so the array length equals the limit.
		fwProtocol.setCommandBlkData(dataBuff.array(), dataBuff.array().length);        
		ret = fwProtocol.executeSimple((short)16389, dataBuff.limit(), 0, hDevice.getHandle());        
        
        if(ret.getValue() == 0)
        {
        	try 
        	{
				Thread.sleep(1500);
			} 
        	catch (InterruptedException e) 
        	{
				e.printStackTrace();
			}
            
            if(sleepMode.getValue() == 4)
            {
            	// Closing removes the handle from the open lists, so the caller must reopen the
            	// device afterwards.
            	closeDevice(hDevice);
            }
        }
        
		return ret;
    } 
    
	/**
	 * Handles only recovery mode 4, through ioctl 18, returning 8 on failure; other modes return
	 * 20. Unlike most device methods, it is not synchronized.
	 */
	public IddkResult recovery(HIRICAMM hDevice, IddkRecoveryCode recoveryMode)
	{
		IddkResult ret = new IddkResult(0);

		if(null == gUsbController)
		{
			ret.setValue(1);
			return ret;
		}

		if(findDeviceHandle(hDevice) < 0)
		{
			ret.setValue(14);
			return ret;            
		}

		if(false == gUsbController.checkIfDeviceOpened())
		{
			ret.setValue(4);
			return ret;
		}      
        
		if(null == recoveryMode)
		{
			ret.setValue(15);
			return ret; 
		}        
		if(recoveryMode.getValue() == 4)
		{
            int status = gUsbController.ioctl(18, new UsbDataObject(), hDevice.getHandle());
            if(status < 0) 
            	ret.setValue(8);            
        }
		else
			ret.setValue(20);
        
        return ret;
    }
    /**
     * Get the version of the toolkit
     * @return the version packed as one byte each for major, minor, build and revision
     */
	public static int getSdkVersion() 
	{
		return 50528256;
	}

	/**
	 * Holds the fields the header parser reads, in read order; fields absent from the short form
	 * keep their zero defaults, which the constructor sets again.
	 */
	private class EvbefenImageHeader
	{
		byte mark           = 0;
		int version         = 0;
		byte eyeSide        = 0;
		short deviceID      = 0;
		int nSerialNum      = 0;
		byte[] pSerialNum   = null;
		int unused          = 0;
		int imageWidth      = 0;
		int imageHeight     = 0;
        int imageDataLen    = 0;
		short imageKind     = 0;
		short imageFormat   = 0;
		byte[] pReserved    = null;

		public EvbefenImageHeader()
		{
			mark                = 0;
			version             = 0;
			eyeSide             = 0;
			deviceID            = 0;
			nSerialNum          = 0;
			pSerialNum          = null;
			imageWidth          = 0;
			imageDataLen        = 0;
			imageHeight         = 0;
			unused              = 0;
			imageKind           = 0;
			imageFormat         = 0;
			pReserved           = null;
		}
	}

	/**
	 * Per-instance camera and capture state shared by the capture calls and the callback thread.
	 */
	private class IddkCaptureInfo
	{
		/**
		 * initCamera replaces 640x480 with the size the camera reports.
		 */
		int imageWidth          = 640;
		int imageHeight         = 480;
		boolean enableStream    = false; 
		int  captureMode        = 1;
		int operationMode       = 1;
		/**
		 * Updated in place by captureProcess and by stream reads; its value ends the capture loop
		 * and becomes 5 on a stop.
		 */
		IddkCaptureStatus captureStatus = new IddkCaptureStatus(0);
		boolean isDeviceInit    = false;
		boolean isCaptureStarted= false;        
		IddkCaptureProc captureProc = null;
		Object pParam = null;   
		byte   enableAutoLed = 0;
		/**
		 * Set to 0 to 3 by startCapture; getStreamImage_ex uses 1 and 2 to return a single eye.
		 */
		byte   selectEyeMode = 0;
	}
}
