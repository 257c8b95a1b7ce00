/*
 * Builds the byte frames the Android side sends to the firmware board, and defines the one-byte
 * head codes that name each kind of frame. Each make*Cmd method creates a new frame object for one
 * head code and fills in body bytes if the command has any. It then sets checksum from the frame
 * contents, sets RsvSum from the serial number where one is passed, and serializes the frame with
 * toByteArray. Both check values are encoded as a single printable character, either a digit or an
 * uppercase letter.
 */
package com.renbenix.plugin.substitute.common;

//通信框架，主板到安卓的帧定义
public class InteractionWithFirmware {
	public static final byte XFDZ = 0x45;
	public static final byte MAIN_BOARD = 'F';
	public static final byte QMUB_VK = 'G';
	public static final byte YXKZ_VK = 'K';

	/**
	 * Request and reply heads come in pairs of consecutive ASCII characters: '0' asks for the
	 * serial and '1' carries it back.
	 */
	public static final byte A2F_AskSerial = '0';
	public static final byte F2A_SendSerial = '1';

	public static final byte A2F_AdjAng = '2';	
	public static final byte F2A_AdjAngAck = '3';	

	public static final byte A2F_AskManIrStatus = '4';
	public static final byte F2A_SendManIrStatus = '5';
	public static final byte A2F_AskKeyStatus = '6';	
	public static final byte F2A_SendKeyStatus = '7';	
	public static final byte A2F_PowerCmd = '8';
	public static final byte F2A_PowerCmdAck = '9';
	public static final byte A2F_LedModeCmd = ':';	
	public static final byte F2A_LedModeCmdAck = ';';
	public static final byte A2F_IrdaKeyCmd = '<';
	public static final byte F2A_IrdaKeyCmdAck = '=';

	/**
	 * This pair runs the other way: the reply '?' is one below the request '@'.
	 */
	public static final byte A2F_433M = '@';
	public static final byte F2A_433M = '?';

	public static final byte F2A_COMPLETE = 'A'; //信号完成标志

	public static final byte A2F_HEARTBEAT = '>';	
	public static final int MAX_FM_BODY_LEN = 16;
	public static final int MAX_SERIAL_LEN = 12;
    /**
     * makeRsvSum applies these moduli one after the other, so the reserve value before encoding
     * lies between 0 and 12.
     */
    public static final int CHECK_MODULUS_FIRST = 97;
    public static final int CHECK_MODULUS_SECOND = 13;
    public static final int STATUS_MAN_IR_OFF = 0;
    public static final int STATUS_MAN_IR_ON = 1;
    public static final int CONNECT_OFF = 0;
    public static final int CONNECT_ON = 1;
    public static final int STATUS_PWR_OFF = 0;
    public static final int STATUS_PWR_ON = 1;
   
	// android to firmware SN length MAX 12
	public static byte[] makeAskSerialCmd() {
		// No serial is passed here, so RsvSum is not set on this frame.
		str_fm_t ffw = new str_fm_t(A2F_AskSerial);
		ffw.checksum = makeCheckSum(ffw);
		return ffw.toByteArray();
	}


	public static byte[] makeAdjAngCmd(str_ang_t caf, byte[] txSerialNumber){
		str_fm_t ffw = new str_fm_t(A2F_AdjAng);
		byte[] byte_caf = caf.toByteArray();
		// The body is filled from index 0 with the angle bytes; more bytes than the body holds
		// would throw ArrayIndexOutOfBoundsException.
		for( int i=0;i<byte_caf.length;i++)
		{
			ffw.body[i] = byte_caf[i];
		}
		ffw.checksum = makeCheckSum(ffw);
		ffw.RsvSum = makeRsvSum(txSerialNumber);
		return ffw.toByteArray();
	}

	public static byte[] makeAskManIrStatusCmd(byte[] txSerialNumber){
		str_fm_t ffw = new str_fm_t(A2F_AskManIrStatus);
		ffw.checksum = makeCheckSum(ffw);
		ffw.RsvSum = makeRsvSum(txSerialNumber);
		return ffw.toByteArray();
	}

	public static byte[] makeAskKeyStatusCmd(byte[] txSerialNumber){
		str_fm_t ffw = new str_fm_t(A2F_AskKeyStatus);
		ffw.checksum = makeCheckSum(ffw);
		ffw.RsvSum = makeRsvSum(txSerialNumber);
		return ffw.toByteArray();
	}

	public static byte[] makePowerCmd(int onOrOff, byte[] txSerialNumber){
		// An empty serial returns null instead of a frame; a null serial throws
		// NullPointerException on .length before any frame is built.
		if (txSerialNumber.length <= 0)
			return null;
		str_fm_t ffw = new str_fm_t(A2F_PowerCmd);	
		// onOrOff becomes an ASCII digit: 0 gives '0' and 1 gives '1'.
		ffw.body[0] = (byte) ('0'+ onOrOff);
		ffw.checksum = makeCheckSum(ffw);
		ffw.RsvSum = makeRsvSum(txSerialNumber);
		
		return ffw.toByteArray();
	}

	public static byte[] makeYXPowerCmd(int onOrOff, byte[] txSerialNumber){
		if (txSerialNumber.length <= 0)
			return null;
		str_fm_t ffw = new str_fm_t(YXKZ_VK);
		ffw.body[0] = (byte) ('0' + onOrOff);
		ffw.checksum = makeCheckSum(ffw);
		ffw.RsvSum = makeRsvSum(txSerialNumber);
		
		return ffw.toByteArray();
	}

	public static byte[] makeUsbPowerCmd(int onOrOff){
		// Unlike the other power commands, this one takes no serial and leaves RsvSum unset.
		str_fm_t ffw = new str_fm_t(QMUB_VK);
		ffw.body[0] = (byte) ('0' + onOrOff);
		ffw.checksum = makeCheckSum(ffw);
		
		return ffw.toByteArray();
	}

	public static byte[] makeLedModeCmd(byte Status1, byte Status2, byte Status3, byte Status4, byte Status5, byte Status6, byte[] txSerialNumber){
		str_fm_t ffw = new str_fm_t(A2F_LedModeCmd);	
		ffw.body[0] = (byte) (Status1+'0');
		ffw.body[1] = (byte) (Status2+'0');
		ffw.body[2] = (byte) (Status3+'0');
		ffw.body[3] = (byte) (Status4+'0');
		ffw.body[4] = (byte) (Status5+'0');
		ffw.body[5] = (byte) (Status6+'0');
		ffw.checksum = makeCheckSum(ffw);
		ffw.RsvSum = makeRsvSum(txSerialNumber);
		return ffw.toByteArray();
	}

	public static byte[] makeIrdaKeyCmd(byte[] txSerialNumber)
	{
		str_fm_t ffw = new str_fm_t(A2F_IrdaKeyCmd);	
		ffw.checksum = makeCheckSum(ffw);
		ffw.RsvSum = makeRsvSum(txSerialNumber);		
		return ffw.toByteArray();
	}
	
	// Heart beat, reserve sum taken from the serial number
	public static byte[] makeHeartBeatCmd(byte[] txSerialNumber)
	{
		str_fm_t ffw = new str_fm_t(A2F_HEARTBEAT);
		ffw.checksum = makeCheckSum(ffw);
		ffw.RsvSum = makeRsvSum(txSerialNumber);		
		return ffw.toByteArray();
	}

	public static byte makeCheckSum(str_fm_t ffw)
	{
		// Returns 0, not a character, if anything in the try block throws, such as a null body.
		byte cksum = 0;	
		try {
			//1. sum flags, head, rsv and body, overflow allowed
			short bsum=0;
			bsum += ffw.flag1;
			bsum += ffw.flag2;
			bsum += ffw.flag3;
			bsum += ffw.flag4;
			bsum += ffw.head;
			bsum += ffw.rsv;
			for( int i = 0; i < ffw.body.length; i++ ) {
				bsum += ffw.body[i];
			}
			//2. & 0x0f, ascii table convert
			cksum = (byte) (bsum&0x0f);
			// Only the low four bits survive. Values 0 to 9 map to '0' to '9'; 10 to 15 first land
			// past '9' and get +7 to reach 'A' to 'F'. For example, 11 gives 59, then 66, which is
			// 'B'. RsvSum is never read here, so it is not covered by the checksum.
			cksum = (byte) (cksum + '0');
			if( cksum > '9') {
				cksum = (byte) (cksum + 7);
			}
		} catch(Exception e) {
		}
		return cksum;
	}

	public static byte makeRsvSum(byte[] txSerialNumber)
	{
		// A serial shorter than 12 bytes, or null, throws inside the try block and the method
		// returns 0.
		byte rsvsum = 0;	
		try {
			//serial digits 5-7 and 9-11 read as two three-digit numbers
			int highNumber32 = (txSerialNumber[5]-'0')*100 + (txSerialNumber[6]-'0')*10 + (txSerialNumber[7]-'0')*1;
			int lowNumber32  = (txSerialNumber[9]-'0')*100 + (txSerialNumber[10]-'0')*10 + (txSerialNumber[11]-'0')*1;

			// Example: serial digits 123 and 456 give 56088; mod 97 that is 22, and mod 13 it is
			// 9, encoded as '9'. Results of 10 to 12 become 'A' to 'C'.
			rsvsum = (byte)(highNumber32 * lowNumber32 % CHECK_MODULUS_FIRST % CHECK_MODULUS_SECOND);
			
			rsvsum = (byte)(rsvsum + '0');
			if( rsvsum > '9') {
				rsvsum = (byte)(rsvsum + 7);
			}
		} catch(Exception e) {
		}
		return rsvsum;
	}
}
