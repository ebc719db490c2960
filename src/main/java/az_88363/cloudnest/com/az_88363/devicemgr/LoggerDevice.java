/*
 * Models one Bluetooth data logger. Adverts passed to onScanResult are decoded into fields, and
 * DeviceMgr is told of each update. Each command method registers this object with DeviceMgr,
 * sends a byte command through it, and blocks until onRecvData stores a reply in lastRecvData.
 * download() runs a multi-step exchange: while isDownloadMode is set, onRecvData turns buffered
 * block bytes into DataRecords, and download() then timestamps them backwards from the device's
 * last record time. Command methods call DeviceMgr.getInstance() directly. download() spaces the
 * timestamps by sampleRate, which only loadSetting fills.
 */
package az_88363.cloudnest.com.az_88363.devicemgr;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import az_88363.cloudnest.com.az_88363.utils.FileLoggerUtil;
import az_88363.cloudnest.com.az_88363.utils.db.DataRecord;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LoggerDevice {
    static final String TAG = "LoggerDevice";
    /**
     * Shared formatter for local times. Each method that needs it parses the base time 2000-01-01
     * 00:00:00 with it, so that base follows the default time zone.
     */
    static SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Codes for the setMeter arguments and for the fields loadSetting decodes. Each pair is a
     * one-bit choice of 0 or 1.
     */
    public static final byte LoggingStartMethod_btn = 0;
    public static final byte LoggingStartMethod_timer = 1;

    public static final byte LoggingStopMethod_btn = 0;
    public static final byte LoggingStopMethod_timer = 1;

    public static final byte LoggingType_Loop = 0;
    public static final byte LoggingType_NoLoop = 1;

    public static final byte AlarmType_Now = 0;
    public static final byte AlarmType_Count = 1;

    public static final byte StartOnBtnClick_NoDelay = 0;
    public static final byte StartOnBtnClick_Delay = 1;

    /**
     * Unit codes held in degUnit and pressureUnit. onScanResult maps advert bits 0x20 and 0x10
     * onto them, and setPasswordAndUnit sends them shifted to bits 7 and 6.
     */
    public static final byte UnitDeg_F = 0;
    public static final byte UnitDeg_C = 1;

    public static final byte UnitPressure_hpa = 0;
    public static final byte UnitPressure_inHg = 1;


    /**
     * Values for the newPasswordStatus argument of setPasswordAndUnit, which sends it at bit 3 and
     * stores it in usePassword on reply.
     */
    public static final byte PasswordStatus_Disable = 0;
    public static final byte PasswordStatus_Enable = 1;

    String deviceName;
    /**
     * Decoded from bits 7-6 of advert byte 17 outside the skip window, and changed by
     * startStopLogging after a reply.
     */
    byte mode = 0; // 0: log to save record, 1: wait start log ble command, 2: wait someone to read record, 3: saving data to flash memory
    byte loggingStartMethod = LoggingStartMethod_btn;
    byte loggingStopMethod = LoggingStopMethod_btn;
    byte loggingMethod = LoggingType_Loop;
    byte isDelayLogging = 0;
    byte isSettingLogging = 0;
    int battery;
    byte alarmMode = AlarmType_Now;
    byte usePassword = 0;   //  01: enable password,  0: disable password,
    /**
     * Read from advert byte 16 on every accepted advert, even inside the skip window. onRecvData
     * picks the frame layout by it: types 0 and 3 use 20-byte frames, types 1 and 2 use 18-byte
     * frames.
     */
    byte meterType =0;  //0: PressMan , 1: PressTemp,  2: FrostMan , 3:FrostTemp
    byte degUnit = UnitDeg_F;                 //  0: F, 1: C
    byte pressureUnit = UnitPressure_hpa;        //  0: hPa, 1: inHg
    byte alarmFlag; //00,01,10,11
    /**
     * Signed 16-bit big-endian readings from advert bytes 19-20, 21-22 and 23-24, refreshed on
     * every accepted advert.
     */
    short val1;   // Hpa or C
    short val2;   // Hpa or F
    short val3;   // F
    /**
     * Decoded big-endian from advert bytes 25-26, so up to 65535 can arrive. setPasswordAndUnit
     * replaces anything above 9999 with 0 before sending.
     */
    int password;  //0 ~ 9999
    byte delayStartTime; // 0~144h
    byte alarmCountTime; //0~144h

    /**
     * Only loadSetting assigns this in this class. download() uses it to space record times, so a
     * download without a prior loadSetting steps by the zero case.
     */
    int sampleRate;   //0~7200 => 0:10msec  ,  1:1sec  ,  10:10sec  , 30:30sec  ,  60:1min  , 600:10min  ,3600:1hour,  7200:2hour  2byte
    byte ver;
    /**
     * Unsigned 16-bit count from advert bytes 28-29. download() skips the exchange when it is 0,
     * and fails when fewer than logPoint-1 records arrive.
     */
    int logPoint = 0; // record count
    /**
     * Number of blocks of up to six frames that download() requests. nowDlTimes is the zero-based
     * block in progress and equals dlTimes after success, so the pair reads as progress.
     */
    int dlTimes; //how many times when download.
    int nowDlTimes;
    boolean _isAzDevice = true;


    // alarm settings
    public boolean Hi1Enable;
    /**
     * Filled by loadAlarm and sent by alarmSetting in the order Hi1, Lo1, Hi2, Lo2, Hi3, Lo3. Each
     * value is a signed 16-bit number sent big-endian.
     */
    public boolean Lo1Enable;
    public boolean Hi2Enable;
    public boolean Lo2Enable;
    public boolean Hi3Enable;
    public boolean Lo3Enable;
    public short Hi1Value;
    public short Lo1Value;
    public short Hi2Value;
    public short Lo2Value;
    public short Hi3Value;
    public short Lo3Value;


    /**
     * Seconds since 2000-01-01 00:00:00 local time. loadSetting decodes them from reply bytes 6-9
     * and 10-13.
     */
    long logStartTime;
    long logStopTime;

    BluetoothDevice dev;

    String mac;
    /**
     * Unsigned 32-bit serial from advert bytes 5-8, or the value last accepted by setSn.
     */
    long sn;
    /**
     * Set on each accepted advert. setTime also keeps it current while it waits for a reply.
     */
    long lastUpdateTime;
    /**
     * Adverts arriving before this time update only readings, meter type, alarm flag, version,
     * logPoint and battery. Serial, name, mode, units, password flag and setting flag are left
     * alone.
     */
    long skipTime;

    /**
     * Both times start at creation, so the first advert is already past skipTime and fills every
     * field.
     */
    public LoggerDevice(String mac, BluetoothDevice dev) {
        this.dev = dev;
        this.mac = mac;
        lastUpdateTime= System.currentTimeMillis();
        skipTime = lastUpdateTime;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Needs exactly 8 bytes: more would overflow the buffer on put, and fewer leave getLong
     * without enough data, and both cases throw. The read is big-endian, so
     * {0,0,0,0,0x12,0x34,0x56,0x78} gives 0x12345678.
     */
    public long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(bytes);
        ((Buffer) buffer).flip();//need flip
        return buffer.getLong();
    }

    /**
     * Holds off decoding of identity and settings from adverts for 10 seconds, so adverts in that
     * window cannot replace fields a caller has just set.
     */
    public void setSkipTime(){
        skipTime = System.currentTimeMillis() + 10000;
    }

    /**
     * Adverts shorter than 31 bytes are ignored entirely and leave lastUpdateTime untouched; index
     * 30 is the highest byte read.
     */
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length < 31) {
            return;
        }
        lastUpdateTime= System.currentTimeMillis();
        meterType = scanRecord[16];
        

        // Inside the skip window this whole block is passed over, while the readings below still
        // update.
        if(System.currentTimeMillis() >= skipTime) {
            byte[] snBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            // The 4 serial bytes go into the low half of an 8-byte array, so the result is
            // unsigned. Bytes 12 34 56 78 give 0x12345678, and getSnString returns "12345678".
            System.arraycopy(scanRecord, 5, snBytes, 4, 4);
            sn = bytesToLong(snBytes);

            byte[] name = new byte[7];
            System.arraycopy(scanRecord, 9, name, 0, 7);
            // Seven bytes decoded with the platform default charset. Trailing bytes such as spaces
            // are not trimmed and stay part of the name.
            deviceName = new String(name);


            // The byte is sign-extended, then shifted and masked to two bits, so 0xC0 gives mode 3
            // and 0x40 gives mode 1.
            mode = (byte) ((scanRecord[17] >> 6) & 0x3);
            // A clear bit means F or hPa. These advert positions (0x20, 0x10) differ from bits 7
            // and 6 that setPasswordAndUnit sends.
            degUnit = (scanRecord[17] & 0x20) == 0 ? UnitDeg_F: UnitDeg_C;
            pressureUnit = (scanRecord[17] & 0x10) == 0 ? UnitPressure_hpa: UnitPressure_inHg;
            usePassword = ((scanRecord[17] & 0x2) != 0) ? (byte) 1 : 0;
            isSettingLogging = (byte) ((scanRecord[17]) & 0x1);
            // Masking each byte keeps the value unsigned: 0x27 0x0F gives 9999.
            password = ((scanRecord[25] << 8) & 0xFF00) | ((scanRecord[26]) & 0xFF);

        }
        alarmFlag = scanRecord[18];
        // The low byte is masked to stop sign extension, and the cast makes the pair signed: 0xFF
        // 0x38 gives -200.
        val1 = (short) (((scanRecord[19] << 8) & 0xFF00) | ((scanRecord[20]) & 0xFF));
        val2 = (short) (((scanRecord[21] << 8) & 0xFF00) | ((scanRecord[22]) & 0xFF));
        val3 = (short) (((scanRecord[23] << 8) & 0xFF00) | ((scanRecord[24]) & 0xFF));
        ver = scanRecord[27];
        // Unsigned: 0x01 0x2C gives 300.
        logPoint = ((scanRecord[28] << 8) & 0xFF00) | ((scanRecord[29]) & 0xFF);
        // A signed byte widened to int, so raw values above 0x7F come out negative.
        battery = scanRecord[30];

        // Listeners are notified only when a DeviceMgr instance exists.
        if(DeviceMgr.getInstance() != null){
            DeviceMgr.getInstance().notifyDataUpdate(this);
        }

    }

    public boolean isAzDevice() {
        return _isAzDevice;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public long getSn() {
        return sn;
    }

    /**
     * Lower-case hex without leading zeros, so serial 0x00AB12CD prints as ab12cd.
     */
    public String getSnString() {
        return Long.toHexString(sn);
    }

    public short getVal1() {
        return val1;
    }

    public short getVal2() {
        return val2;
    }

    public short getVal3() {
        return val3;
    }

    public byte getMode() {
        return mode;
    }

    public byte getLoggingStartMethod() {
        return loggingStartMethod;
    }

    public byte getLoggingStopMethod() {
        return loggingStopMethod;
    }

    public byte getLoggingMethod() {
        return loggingMethod;
    }

    public byte getIsDelayLogging() {
        return isDelayLogging;
    }

    public byte getIsSettingLogging() {
        return isSettingLogging;
    }

    public int getBattery() {
        return battery;
    }

    public byte getAlarmMode() {
        return alarmMode;
    }

    public byte getUsePassword() {
        return usePassword;
    }

    public byte getMeterType() {
        return meterType;
    }

    public byte getDegUnit() {
        return degUnit;
    }

    public byte getPressureUnit() {
        return pressureUnit;
    }

    public long getLogStartTime() {
        return logStartTime;
    }

    public long getLogStopTime() {
        return logStopTime;
    }

    public byte getAlarmFlag() {
        return alarmFlag;
    }

    public int getPassword() {
        return password;
    }

    public byte getDelayStartTime() {
        return delayStartTime;
    }

    public byte getAlarmCountTime() {
        return alarmCountTime;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public byte getVer() {
        return ver;
    }

    public int getLogPoint() {
        return logPoint;
    }

    // Written on the Bluetooth thread, read by the command methods' wait loops.
    volatile byte[] lastRecvData = null;

    /**
     * True only while download() runs its block loop; onRecvData parses frames only then.
     */
    boolean isDownloadMode = false;

    /**
     * Sized for six 20-byte frames, the largest block. Types with 18-byte frames fill 108 bytes of
     * it.
     */
    byte[] downloadBuffer = new byte[120];
    int downloadBufferindex = 0;
    /**
     * Counts full blocks parsed in onRecvData; download() resets it before each block.
     */
    int parsedFrame = 0;
    boolean isRecvData = false;

    /**
     * Frames requested per block, and the number of frames onRecvData expects before it parses a
     * full block.
     */
    static final int framesPerDownload = 6;
    /**
     * Filled in arrival order by onRecvData and cleared at the start of each download();
     * getDownloadedRecords returns this same list.
     */
    List<DataRecord> downloadedRecords = new ArrayList<>();
    /**
     * Start of the current wait in download(). onRecvData resets it on every chunk in download
     * mode, so arriving data keeps extending the wait.
     */
    long startDownloadTime = 0;
    /**
     * download() clears this before each block request and waits for onRecvData to set it after
     * parsing.
     */
    boolean isParseFrame = false;
    Date recordTime;
    /**
     * First and last frame numbers of the current block, 1-based and inclusive. onRecvData reads
     * them to size a short last block.
     */
    int startIndex =0;
    int endIndex =0;


    /**
     * Every chunk is stored as the latest reply. In download mode, chunks are also gathered into
     * downloadBuffer and parsed into records whenever a full block, or the final partial block, is
     * present.
     */
    public void onRecvData(byte[] data) {
        // Stored before any parsing, so download chunks also show up in lastRecvData.
        lastRecvData = data;
        if(isDownloadMode) {

            Log.d("LoggerDevice", "onRecvData Parse " + DeviceMgr.bytes2Str(data));
            startDownloadTime = System.currentTimeMillis();
            isRecvData = true;
            // Bytes are appended one by one. The index bound stops a chunk from writing past the
            // 120-byte buffer.
            for (int x = 0; x < data.length && downloadBufferindex < downloadBuffer.length; x++) {
                downloadBuffer[downloadBufferindex] = data[x];
                downloadBufferindex++;
                // A full block is 6 frames: 120 bytes for types 0 and 3 (20-byte frames), and 108
                // bytes for types 1 and 2 (18-byte frames). No other meterType reaches this
                // branch.
                if (( downloadBufferindex == 120 && ( meterType == 0 || meterType == 3 )) ||
                        ( downloadBufferindex == 108 && (  meterType== 1 || meterType == 2   ))  ){
                    isParseFrame =true;
                    // Each 20-byte frame holds nine 2-byte values in bytes 0-17, and bytes 18-19
                    // are not read. One block gives 54 single-value records.
                    if (meterType == 0) {
                        for (int j = 0; j < framesPerDownload; j++) {
                            for (int i = 0; i < 18; i += 2) {
                                DataRecord record = new DataRecord();
                                short val = (short) (((downloadBuffer[j * 20 + i] << 8) & 0xFF00) | ((downloadBuffer[j * 20 + i + 1]) & 0xFF));
                                record.setVal(0, val);
                                downloadedRecords.add(record);
                            }
                        }
                    } else if (meterType == 1 || meterType == 2 ) {
                        // Each 18-byte frame holds four 4-byte records in bytes 0-15 with two
                        // values each; bytes 16-17 are not read. One block yields 24 records.
                        for (int j = 0; j < framesPerDownload; j++) {
                            for (int i = 0; i < 16; i += 4) {
                                DataRecord record = new DataRecord();
                                short val = (short) (((downloadBuffer[j * 18 + i] << 8) & 0xFF00) | ((downloadBuffer[j * 18 + i + 1]) & 0xFF));
                                record.setVal(0, val);
                                val = (short) (((downloadBuffer[j * 18 + i + 2] << 8) & 0xFF00) | ((downloadBuffer[j * 18 + i + 3]) & 0xFF));
                                record.setVal(1, val);
                                downloadedRecords.add(record);
                            }
                        }
                    } else if (meterType == 3) {
                        // Each 20-byte frame holds three 6-byte records in bytes 0-17 with three
                        // values each. One block yields 18 records.
                        for (int j = 0; j < framesPerDownload; j++) {
                            for (int i = 0; i < 18; i += 6) {
                                DataRecord record = new DataRecord();
                                short val = (short) (((downloadBuffer[j * 20 + i] << 8) & 0xFF00) | ((downloadBuffer[j * 20 + i + 1]) & 0xFF));
                                record.setVal(0, val);
                                val = (short) (((downloadBuffer[j * 20 + i + 2] << 8) & 0xFF00) | ((downloadBuffer[j * 20 + i + 3]) & 0xFF));
                                record.setVal(1, val);
                                val = (short) (((downloadBuffer[j * 20 + i + 4] << 8) & 0xFF00) | ((downloadBuffer[j * 20 + i + 5]) & 0xFF));
                                record.setVal(2, val);
                                downloadedRecords.add(record);
                            }
                        }

                    }
                    // Resetting the index lets the rest of the chunk start the next block at the
                    // head of the buffer.
                    parsedFrame++;
                    downloadBufferindex=0;

                }


            }

            // A final block shorter than six frames never reaches the full-block size, so on the
            // last block (dlTimes == nowDlTimes+1) it is parsed once enough bytes are in. For
            // 20-byte types the threshold is (endIndex-startIndex) full frames plus 4 bytes:
            // frames 7 to 9 need 2*20+4 = 44 bytes. For 18-byte types it is full frames plus 6
            // bytes. The isParseFrame check keeps a block from being parsed twice.
            if( isParseFrame == false  && dlTimes == nowDlTimes+1 && (
                      (downloadBufferindex >=(endIndex-startIndex)*20+4 && ( meterType == 0 || meterType == 3 ) ) ||
                              ( downloadBufferindex >=(endIndex-startIndex)*18 +6) && ( meterType== 1 || meterType == 2 )    ) ){
                //  parse last frame
                Log.d("LoggerDevice", "onRecvData Parse Last Frame");
                if (meterType == 0) {
                    // Whole frames first: 44 buffered bytes give cnt 2.
                    int cnt = downloadBufferindex/20;
                    for (int j = 0; j < cnt; j++) {
                        for (int i = 0; i < 18; i += 2) {
                            DataRecord record = new DataRecord();
                            short val = (short) (((downloadBuffer[j * 20 + i] << 8) & 0xFF00) | ((downloadBuffer[j * 20 + i + 1]) & 0xFF));
                            record.setVal(0, val);
                            downloadedRecords.add(record);
                        }
                    }
                    // The last 2 bytes of the partial frame are not decoded. With 44 bytes, 44 %
                    // 20 = 4, so tailRecordBytes is 2 and one more value is read from bytes 40-41.
                    if( downloadBufferindex %20 != 0 ){
                        int tailRecordBytes = (downloadBufferindex % 20) -2 ;
                        for (int i = 0; i < tailRecordBytes; i += 2) {
                            DataRecord record = new DataRecord();
                            short val = (short) (((downloadBuffer[cnt * 20 + i] << 8) & 0xFF00) | ((downloadBuffer[cnt * 20 + i + 1]) & 0xFF));
                            record.setVal(0, val);
                            downloadedRecords.add(record);
                        }
                    }
                } else if (meterType == 1 || meterType == 2 ) {
                    // With frames 7 to 9 the threshold is 2*18+6 = 42 bytes, which gives cnt 2.
                    int cnt = downloadBufferindex/18;
                    for (int j = 0; j < cnt; j++) {
                        for (int i = 0; i < 16; i += 4) {
                            DataRecord record = new DataRecord();
                            short val = (short) (((downloadBuffer[j * 18 + i] << 8) & 0xFF00) | ((downloadBuffer[j * 18 + i + 1]) & 0xFF));
                            record.setVal(0, val);
                            val = (short) (((downloadBuffer[j * 18 + i + 2] << 8) & 0xFF00) | ((downloadBuffer[j * 18 + i + 3]) & 0xFF));
                            record.setVal(1, val);
                            downloadedRecords.add(record);
                        }
                    }
                    if( downloadBufferindex %18 != 0 ){
                        // 42 % 18 = 6, so tailRecordBytes is 4 and one more two-value record is
                        // read from bytes 36-39.
                        int tailRecordBytes = (downloadBufferindex % 18) -2 ;
                        for (int i = 0; i < tailRecordBytes; i += 4) {
                            DataRecord record = new DataRecord();
                            short val = (short) (((downloadBuffer[cnt * 18 + i] << 8) & 0xFF00) | ((downloadBuffer[cnt * 18 + i + 1]) & 0xFF));
                            record.setVal(0, val);
                            val = (short) (((downloadBuffer[cnt * 18 + i + 2] << 8) & 0xFF00) | ((downloadBuffer[cnt * 18 + i + 3]) & 0xFF));
                            record.setVal(1, val);
                            downloadedRecords.add(record);
                        }
                    }
                } else if (meterType == 3) {
                    int cnt = downloadBufferindex /20 ;
                    for (int j = 0; j < cnt; j++) {
                        for (int i = 0; i < 18; i += 6) {
                            DataRecord record = new DataRecord();
                            short val = (short) (((downloadBuffer[j * 20 + i] << 8) & 0xFF00) | ((downloadBuffer[j * 20 + i + 1]) & 0xFF));
                            record.setVal(0, val);
                            val = (short) (((downloadBuffer[j * 20 + i + 2] << 8) & 0xFF00) | ((downloadBuffer[j * 20 + i + 3]) & 0xFF));
                            record.setVal(1, val);
                            val = (short) (((downloadBuffer[j * 20 + i + 4] << 8) & 0xFF00) | ((downloadBuffer[j * 20 + i + 5]) & 0xFF));
                            record.setVal(2, val);
                            downloadedRecords.add(record);
                        }
                    }
                    // The tail of a three-value frame is decoded in 6-byte steps while i stays
                    // below the tail length less 2.
                    if( downloadBufferindex % 20 != 0 ){
                        int tailRecordBytes = (downloadBufferindex %20) -2 ;
                        for (int i = 0; i < tailRecordBytes; i += 6) {
                            DataRecord record = new DataRecord();
                            short val = (short) (((downloadBuffer[cnt * 20 + i] << 8) & 0xFF00) | ((downloadBuffer[cnt * 20 + i + 1]) & 0xFF));
                            record.setVal(0, val);
                            val = (short) (((downloadBuffer[cnt * 20 + i + 2] << 8) & 0xFF00) | ((downloadBuffer[cnt * 20 + i + 3]) & 0xFF));
                            record.setVal(1, val);
                            val = (short) (((downloadBuffer[cnt * 20 + i + 4] << 8) & 0xFF00) | ((downloadBuffer[cnt * 20 + i + 5]) & 0xFF));
                            record.setVal(2, val);
                            downloadedRecords.add(record);
                        }
                    }
                }
                // Clearing the index and setting isParseFrame ends download()'s wait for this
                // block.
                downloadBufferindex=0;
                isParseFrame =true;

            }
        }

    }

    /**
     * Both methods delegate to the DeviceMgr singleton; disconnect passes no device.
     */
    public void connect() {
        DeviceMgr.getInstance().connect(dev);
    }

    public void disconnect() {
        DeviceMgr.getInstance().disconnect();
    }

    /**
     * Returns 1 for a null name or one longer than 7 characters, -2 when no reply comes within 7
     * s, and 0 on a reply.
     */
    public int setName(String name) {
        int ret = 0;
        DeviceMgr.getInstance().setCallbackDevice(this);
        if(name != null && name.length() <= 7 ){
            // 0x49 is followed by seven bytes preset to 0x20 (ASCII space), so a shorter name is
            // space-padded: "AB" sends 49 41 42 20 20 20 20 20.
            byte[] bs = new byte[]{0x49 , 0x20 , 0x20 , 0x20 ,0x20 ,0x20 , 0x20, 0x20  };
            for (int idx =  0 ; idx < name.length() ; idx ++ ){
                // Each char is narrowed to its low 8 bits.
                bs[idx+1] = (byte)name.charAt(idx);
            }
            // Cleared before sending, so only a reply arriving after this command ends the wait.
            lastRecvData = null;
            DeviceMgr.getInstance().sendData(bs);
            long startTime = System.currentTimeMillis();
            // Spins without sleeping for up to 7 s. Any reply counts as success, and its content
            // is not checked. The reply arrives through onRecvData, so this must not run on the
            // thread that delivers it.
            while (System.currentTimeMillis() - startTime < 7000) {
                if (lastRecvData != null)
                    break;
            }
            if (lastRecvData != null) {
                Log.d(TAG, "[setName] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData) );
                ret = 0;
                // The local name changes only after a reply.
                deviceName = name;
            } else {
                ret = -2;
                Log.d(TAG, "[setName] no Response ");
            }
        }else{
            ret = 1;
        }
        return ret;
    }
    /**
     * Returns 1 for null or unparsable input, -2 when no reply comes within 7 s, and 0 on a reply.
     */
    public int setSn(String snHex) { // hex string, 4 bytes
        int ret = 1;
        DeviceMgr.getInstance().setCallbackDevice(this);
        if(snHex != null) {
            long newSn = 0;
            try{
                // Parsed as base 16 with an optional sign, so "1A2B3C4D" gives 0x1A2B3C4D.
                newSn = Long.parseLong(snHex,16);
            }catch (Exception ex){
                return ret;
            }

            // 0x4E is followed by the low 32 bits of the value, big-endian: 4E 1A 2B 3C 4D.
            byte[] bs = new byte[]{0x4e, 0x0, 0x0, 0x0, 0x0};
            bs[1] = (byte) ((newSn >> 24) & 0xFF);
            bs[2] = (byte) ((newSn >> 16) & 0xFF);
            bs[3] = (byte) ((newSn >> 8) & 0xFF);
            bs[4] = (byte) (newSn & 0xFF);
            lastRecvData = null;
            DeviceMgr.getInstance().sendData(bs);
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < 7000) {
                if (lastRecvData != null)
                    break;
            }

            if (lastRecvData != null) {
                Log.d(TAG, "[setSn] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData) );
                ret = 0;
                sn = newSn;
            } else {
                ret = -2;
                Log.d(TAG, "[setSn] no Response ");
            }
        }
        return ret;
    }

    /**
     * Packs logging options, sample rate, delay, alarm count and start/stop times into a 15-byte
     * 0x53 command and waits up to 15 s. startAt and stopAt must be non-null.
     */
    public int setMeter(  byte AlarmType ,
                          byte LoggingStartMethod,
                          byte LoggingStopMethod,
                          byte LoggingType ,
                          byte StartOnBtnClick,
                          int SampleRate,
                          int StartDelayTime,
                          int AlarmCountTime,
                          Date startAt,
                          Date stopAt  ) {
        int ret = 0;
        // Only values above each limit are rejected, checked in this order. Sample rate or start
        // delay gives 1, alarm count gives 2, no reply gives 4, and a reply gives 0.
        if (SampleRate > 7200) { //0~7200 => 0:10msec  ,  1:1sec  ,  10:10sec  , 30:30sec  ,  60:1min  , 600:10min  ,3600:1hour,  7200:2hour
            ret = 1;
        }else if (StartDelayTime > 144) {
            ret = 1;
        }else if (AlarmCountTime > 144) {
            ret = 2;
        }else{
            DeviceMgr.getInstance().setCallbackDevice(this);
            byte[] bs = new byte[]{0x53, 0x0,0x0 , 0x0 , 0x0 , 0x0 , 0x0 , 0x0 ,0x0 , 0x0 ,0x0 , 0x0 ,0x0 , 0x0 ,0x0 };
            // AlarmType goes to bit 4, start method to bit 3, stop method to bit 2, logging type
            // to bit 1, and start-on-button to bit 0. Count alarm, timer start, button stop,
            // no-loop and no delay give 0x1A.
            bs[1] = (byte)( ((AlarmType << 4 )&0xFF |
                    (LoggingStartMethod << 3 )&0xFF |
                    (LoggingStopMethod << 2 )&0xFF |
                    (LoggingType << 1 )&0xFF |
                    (StartOnBtnClick )) & 0xFF);

            String logData = "setMeter  ["+ bs[1] +"]   ";
            logData +=   "alarmType["+AlarmType+"]  ";
            logData +=   "loggingStartMethod["+LoggingStartMethod+"]  ";
            logData +=   "loggingStopMethod["+LoggingStopMethod+"]  ";
            logData +=   "loggingType["+LoggingType+"]  ";
            logData +=   "startOnBtnClick["+StartOnBtnClick+"]";
            Log.d(TAG, logData);
            // Big-endian in bytes 3-4: 600 goes as 02 58. Byte 2 stays 0.
            bs[3] = (byte)((SampleRate>>8)&0xFF);
            bs[4] = (byte)(SampleRate&0xFF);

            // Delay and alarm count are single bytes, limited to 144 above.
            bs[5] = (byte)((StartDelayTime)&0xFF);
            bs[6] = (byte)((AlarmCountTime)&0xFF);

            Date basetime=null;
            try
            {
                basetime=sdf.parse("2000-01-01 00:00:00");
            }catch(ParseException e)
            {
                e.printStackTrace();
            }
            // Seconds since the base, big-endian in bytes 7-10: 2000-01-02 00:00:00 gives 86400,
            // sent as 00 01 51 80.
            long diff = (startAt.getTime() - basetime.getTime())/1000;
            Log.d(TAG, "startAt ["+ diff+"] " + sdf.format(startAt));
            FileLoggerUtil.saveToFile("startAt ["+ diff+"] " + sdf.format(startAt), DeviceMgr.getInstance().ctx);
            bs[7] = (byte) ((diff >> 24) & 0xFF);
            bs[8] = (byte) ((diff >> 16) & 0xFF);
            bs[9] = (byte) ((diff >> 8) & 0xFF);
            bs[10] = (byte) (diff & 0xFF);

            diff = (stopAt.getTime() - basetime.getTime())/1000;
            Log.d(TAG, "stopAt ["+ diff+"] " + sdf.format(stopAt));
            FileLoggerUtil.saveToFile("stopAt ["+ diff+"] " + sdf.format(stopAt), DeviceMgr.getInstance().ctx);

            // The stop time uses the same encoding in bytes 11-14.
            bs[11] = (byte) ((diff >> 24) & 0xFF);
            bs[12] = (byte) ((diff >> 16) & 0xFF);
            bs[13] = (byte) ((diff >> 8) & 0xFF);
            bs[14] = (byte) (diff & 0xFF);


            lastRecvData = null;
            DeviceMgr.getInstance().sendData(bs);
            long startTime = System.currentTimeMillis();
            // Any reply within 15 s is accepted, and isSettingLogging becomes 1.
            while (System.currentTimeMillis() - startTime < 15000) {
                if (lastRecvData != null)
                    break;
            }

            if (lastRecvData != null) {
                Log.d(TAG, "[setMeter] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData) );
                ret = 0;
                isSettingLogging = 1;
            } else {
                ret = 4;
                Log.d(TAG, "[setMeter] no Response ");
            }

        }
        return ret;
    }

    /**
     * Sends the public alarm fields as they stand, so set them or call loadAlarm first. Returns 0
     * on any reply within 15 s and 4 otherwise.
     */
    public int alarmSetting(  ) {
        int ret = 0;

        String logData = "alarmSetting  ";
        logData += "Hi1Enable ["+ Hi1Enable +"]  ";
        logData += "Hi1Value ["+ Hi1Value +"]  ";
        logData += "Lo1Enable ["+ Lo1Enable +"]  ";
        logData += "Lo1Value ["+ Lo1Value +"]  ";
        logData += "Hi2Enable ["+ Hi2Enable +"]  ";
        logData += "Hi2Value ["+ Hi2Value +"]  ";
        logData += "Lo2Enable ["+ Lo2Enable +"]  ";
        logData += "Lo2Value ["+ Lo2Value +"]  ";
        logData += "Hi3Enable ["+ Hi3Enable +"]  ";
        logData += "Hi3Value ["+ Hi3Value +"]  ";
        logData += "Lo3Enable ["+ Lo3Enable +"]  ";
        logData += "Lo3Value ["+ Lo3Value +"]  ";
        FileLoggerUtil.saveToFile(logData, DeviceMgr.getInstance().ctx);
        Log.d(TAG, logData);


        DeviceMgr.getInstance().setCallbackDevice(this);
        // 0x41 followed by six 3-byte groups: an enable flag, then the value high and low.
        byte[] bs = new byte[]{0x41, 0x0,0x0 , 0x0 , 0x0 , 0x0 , 0x0 , 0x0 ,0x0 , 0x0 ,0x0 , 0x0 ,0x0 , 0x0 ,0x0 , 0x0 ,0x0 , 0x0 ,0x0  };

        // Enable flags go as ASCII '1' (0x31) or '0' (0x30), unlike the bit flags that loadAlarm
        // reads.
        bs[1] = (byte) (Hi1Enable ? 0x31 : 0x30);
        // A value of -200 (0xFF38) goes as FF 38.
        bs[2] = (byte) ((Hi1Value >> 8) & 0xFF);
        bs[3] = (byte) (Hi1Value & 0xFF);
        bs[4] = (byte) (Lo1Enable ? 0x31 : 0x30);
        bs[5] = (byte) ((Lo1Value >> 8) & 0xFF);
        bs[6] = (byte) (Lo1Value & 0xFF);
        bs[7] = (byte) (Hi2Enable ? 0x31 : 0x30);
        bs[8] = (byte) ((Hi2Value >> 8) & 0xFF);
        bs[9] = (byte) (Hi2Value & 0xFF);
        bs[10] = (byte) (Lo2Enable ? 0x31 : 0x30);
        bs[11] = (byte) ((Lo2Value >> 8) & 0xFF);
        bs[12] = (byte) (Lo2Value & 0xFF);
        bs[13] = (byte) (Hi3Enable ? 0x31 : 0x30);
        bs[14] = (byte) ((Hi3Value >> 8) & 0xFF);
        bs[15] = (byte) (Hi3Value & 0xFF);
        bs[16] = (byte) (Lo3Enable ? 0x31 : 0x30);
        bs[17] = (byte) ((Lo3Value >> 8) & 0xFF);
        bs[18] = (byte) (Lo3Value & 0xFF);

        lastRecvData = null;
        DeviceMgr.getInstance().sendData(bs);
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < 15000) {
            if (lastRecvData != null)
                break;
        }

        if (lastRecvData != null) {
            Log.d(TAG, "[alarmSetting] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData) );
            ret = 0;
        } else {
            ret = 4;
            Log.d(TAG, "[alarmSetting] no Response ");
        }


        return ret;
    }


    /**
     * Sends 0x58 followed by 0 to start or 1 to stop, and waits up to 5 s. Returns true on any
     * reply.
     */
    public boolean startStopLogging( boolean isEnable ) {
        boolean ret = true;
        DeviceMgr.getInstance().setCallbackDevice(this);
        byte[] bs = new byte[2];
        bs[0] = 0x58;
        bs[1] = (isEnable ? (byte) 0x0 : (byte) 0x1);
        lastRecvData = null;
        DeviceMgr.getInstance().sendData(bs);
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < 5000) {
            if (lastRecvData != null)
                break;
        }
        if (lastRecvData != null) {
            Log.d(TAG, "[startStopLogging] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData) );
            ret = true;
            // Local state changes only after a reply: starting sets mode 1.
            if (isEnable) {
                mode = 1;
            } else {
                // Stopping from mode 0 sets isSettingLogging to 1, and stopping from any other
                // mode clears it. Either way, mode then becomes 2.
                if (mode == 0) {
                    isSettingLogging = 1;
                } else {
                    isSettingLogging = 0;
                }
                mode = 2;
            }
        } else {
            Log.d(TAG, "[startStopLogging] no Response ");
            ret = false;
        }
        return ret;
    }

    /**
     * Sends the phone's current time as 0x43 plus seconds since the base. Returns 0 on reply, 1
     * when none comes in 15 s, and 2 if the base time failed to parse.
     */
    public int setTime( ) {
        int ret = 0;
        DeviceMgr.getInstance().setCallbackDevice(this);

        byte[] bs = new byte[]{0x43, 0x0,0x0 , 0x0 , 0x0};
        Date now = new Date();
        Date basetime=null;
        try
        {
            basetime=sdf.parse("2000-01-01 00:00:00");
        }catch(ParseException e)
        {
            e.printStackTrace();
        }
        if (basetime != null ){
            // Big-endian seconds: 86400 goes as 00 01 51 80.
            long diff = (now.getTime() - basetime.getTime())/1000;
            Log.d(TAG, "setTime ["+ diff+"] " + sdf.format(now));
            FileLoggerUtil.saveToFile("setTime ["+ diff+"] " + sdf.format(now), DeviceMgr.getInstance().ctx);
            bs[1] = (byte) ((diff >> 24) & 0xFF);
            bs[2] = (byte) ((diff >> 16) & 0xFF);
            bs[3] = (byte) ((diff >> 8) & 0xFF);
            bs[4] = (byte) (diff & 0xFF);
            Log.d(TAG, "setTime() Send " + DeviceMgr.bytes2Str(bs) );
            FileLoggerUtil.saveToFile("setTime() Send " +DeviceMgr.bytes2Str(bs), DeviceMgr.getInstance().ctx);

            lastRecvData = null;
            lastUpdateTime = System.currentTimeMillis();
            DeviceMgr.getInstance().sendData(bs);
            long startTime = System.currentTimeMillis();

            // Unlike the other waits, this one sleeps 500 ms per round and refreshes
            // lastUpdateTime, as onScanResult does on each advert.
            while (System.currentTimeMillis() - startTime < 15000 && lastRecvData == null) {

                try {
                    Thread.sleep(500);
                }catch (Exception ex){

                }
                lastUpdateTime = System.currentTimeMillis();
            }

            if (lastRecvData != null) {
                Log.d(TAG, "[setTime] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData) );
                ret = 0;
            } else {
                ret = 1;
                Log.d(TAG, "[setTime] no Response ");
            }
        }else{
            ret = 2;
        }

        return ret;
    }
    public int getDlTimes() {
        return dlTimes;
    }

    /**
     * Zeroes only the block count; nowDlTimes keeps its value.
     */
    public void resetDlTimes() {
        this.dlTimes = 0;
    }

    public int getNowDlTimes() {
        return nowDlTimes;
    }

    /**
     * Runs three steps. It asks for the record count, then the last record's time, then fetches
     * frames in blocks of six while onRecvData parses them. Returns true with an empty list when
     * logPoint is 0, and false on any missing reply, lost link or short result.
     */
    public boolean download() {
        // Zeroed so progress shows nothing until the block count is known.
        dlTimes = 0;
        DeviceMgr.getInstance().setCallbackDevice(this);
        boolean ret = true;
        // Cleared even when logPoint is 0.
        downloadedRecords.clear();
        if (logPoint != 0) {
            // 0x64 with 00 00 00 00 asks for the record count.
            byte[] bs = new byte[]{0x64, 0x0, 0x0, 0x0, 0x0};
            Log.d(TAG, "[download] Send Command " + DeviceMgr.bytes2Str(bs) );
            lastRecvData = null;
            DeviceMgr.getInstance().sendData(bs);

            startDownloadTime = System.currentTimeMillis();
            // Waits up to 2 s, polling every 500 ms.
            while (System.currentTimeMillis() - startDownloadTime < 2000) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (lastRecvData != null)
                    break;
            }

            // Byte 2 (records per frame) must be nonzero, because it is the divisor below.
            if (lastRecvData == null || lastRecvData.length < 3 || lastRecvData[2] == 0) {
                return  false;
            } else {
                // Unsigned 16-bit total from bytes 0-1. Frames round up: 100 records at 9 per
                // frame give 11 + 1 = 12 frames.
                int   totalRecord = ((lastRecvData[0] << 8) & 0xFF00) | ((lastRecvData[1]) & 0xFF);
                int totalFrames = totalRecord / lastRecvData[2] + ((totalRecord % lastRecvData[2] ==0 )?0:1);
                Log.d(TAG,"[download] totalRecords: "+totalRecord+"    Records Pre Frame: "+lastRecvData[2]+"  totalFrames:"+totalFrames);
                FileLoggerUtil.saveToFile("[download] totalRecords: "+totalRecord+"    Records Pre Frame: "+lastRecvData[2]+"  totalFrames:"+totalFrames, DeviceMgr.getInstance().ctx);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The same opcode with FF FF FF FF. Reply bytes 0-3 carry the last record's time
                // in seconds since the base.
                bs[1] = (byte) 0xFF;
                bs[2] = (byte) 0xFF;
                bs[3] = (byte) 0xFF;
                bs[4] = (byte) 0xFF;
                lastRecvData = null;
                DeviceMgr.getInstance().sendData(bs);
                startDownloadTime = System.currentTimeMillis();
                // Waits up to 20 s, polling every 700 ms.
                while (System.currentTimeMillis() - startDownloadTime < 20000) {
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (lastRecvData != null)
                        break;
                }
                long lastRecordTime = 0 ;
                if(lastRecvData == null){
                    return  false;
                }else{
                    if(lastRecvData.length >= 4){
                        lastRecordTime = (lastRecvData[0]<<24)& 0xFF000000 | (lastRecvData[1]<<16)&0xFF0000 |  (lastRecvData[2]<<8)&0xFF00 | (lastRecvData[3])&0xFF;
                    }else{
                        return  false;
                    }

                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // From here onRecvData parses incoming chunks as frame data.
                isDownloadMode =true;
                downloadedRecords.clear();
                downloadBufferindex=0;
                startIndex =0;
                endIndex =0;

                 // Blocks round up: 12 frames give 2 blocks (1-6 and 7-12), and 13 frames give 3,
                 // the last covering frame 13 only.
                 dlTimes = (totalFrames / framesPerDownload) + (totalFrames % framesPerDownload == 0 ? 0 : 1);
                 // Counts reconnects in a row and resets whenever a block starts while connected.
                 // Because the check comes before the increment, up to 7 reconnects of 10 s each
                 // are tried before giving up.
                 int reconnectTries = 0;
                for (int i = 0; i < dlTimes; i++) {
                       if (DeviceMgr.getInstance().isConnected()){
                           reconnectTries = 0;
                       }else{
                           if( reconnectTries > 6 ){
                           isDownloadMode = false;
                           return false;
                           }
                           reconnectTries++;
                           connect();
                           try {
                               Thread.sleep(10000);
                           }catch (Exception ex){

                           }
                           // The link was lost before block i: fetch the same block after the reconnect.
                           i--;
                           continue;
                       }
                    isRecvData = false;
                    nowDlTimes = i;
                    // Block i covers frames 6i+1 to 6i+6, cut to totalFrames.
                    startIndex = i * framesPerDownload + 1;
                    endIndex = (i + 1) * framesPerDownload;
                    if (endIndex > totalFrames) {
                        endIndex = totalFrames;
                    }
                    Log.d("LoggerDevice", "[download] :  dlTimes :  " + dlTimes + "     nowDlTimes : "+ nowDlTimes+ "  Frame:" + startIndex + " ~ " + endIndex);
                    // Frame numbers go big-endian into bytes 1-4 of the reused command array.
                    bs[1] = (byte) ((startIndex >> 8) & 0xFF);
                    bs[2] = (byte) ((startIndex) & 0xFF);
                    bs[3] = (byte) ((endIndex >> 8) & 0xFF);
                    bs[4] = (byte) ((endIndex) & 0xFF);
                    boolean isDisconnect = false;
                    parsedFrame=0;
                    // Up to four sends per block. Attempt 0 sends at once. Later attempts
                    // reconnect when the link is down, and attempt 2 also forces one disconnect
                    // and reconnect, which isDisconnect keeps to once per block. Each retry waits
                    // 20 s and drops any partial bytes.
                    for(int k=0;k<4;k++){

                        if (k != 0) {
                            Log.d("LoggerDevice", "[download] :Not  Recv Data, Wait Retry");
                            if(!DeviceMgr.getInstance().isConnected() || k == 2 ) {
                                if( !isDisconnect) {
                                    Log.d("LoggerDevice", "[download] : disconnect");
                                    disconnect();
                                    isDisconnect = true;
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Log.d("LoggerDevice", "[download] : connect");
                                connect();
                            }
                            try {
                                Thread.sleep(20000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            downloadBufferindex=0;
                        }
                        // Cleared before each send, so only data parsed for this request ends the
                        // wait.
                        isParseFrame =false;
                        DeviceMgr.getInstance().sendData(bs);

                        startDownloadTime = System.currentTimeMillis();

                        // Each attempt waits 3 s from the last chunk received, because onRecvData
                        // resets startDownloadTime.
                        while (System.currentTimeMillis() - startDownloadTime < 3000) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (isParseFrame)
                                break;
                        }
                        if(isParseFrame)
                            break;
                    }
                    // A block that fails all four attempts ends the download.
                    if(!isParseFrame){
                        isDownloadMode = false;
                        return  false;
                    }
                }
        isDownloadMode=false;
        // Marks progress as complete.
        nowDlTimes = dlTimes;
        Log.d(TAG,"[download] logPoint : " + logPoint + "      Total Records : "+ totalRecord+"    Download Records : " + downloadedRecords.size() +"  sampleRate:"+sampleRate);
        FileLoggerUtil.saveToFile("[download] logPoint : " + logPoint + "      Total Records : "+ totalRecord+"    Download Records : " + downloadedRecords.size() +"  sampleRate:"+sampleRate, DeviceMgr.getInstance().ctx);
        // Succeeds only with at least logPoint-1 records: logPoint 300 needs 299.
        if(logPoint-1 > downloadedRecords.size() ){
            return false;
        }

        try
        {
            recordTime =sdf.parse("2000-01-01 00:00:00");
        }catch(ParseException e)
        {
            e.printStackTrace();
        }
        // lastRecordTime is in seconds, hence the factor of 1000.
        recordTime = new Date(recordTime.getTime()+1000*lastRecordTime);
        Log.d("LoggerDevice","[" + lastRecordTime +"]  Last Record Time " + sdf.format(recordTime));
        // records are timestamped backwards from the last record time
        for (int i = downloadedRecords.size()-1 ; i >= 0 ; i-- ){
            // The newest record gets the device's last record time. Each step builds a new Date
            // rather than changing the one just passed to setTime.
            downloadedRecords.get(i).setTime(recordTime);
            // Steps back sampleRate seconds, or 10 ms when sampleRate is 0. With sampleRate 60 and
            // a last time of 12:00:00, the record before gets 11:59:00.
            recordTime = new Date( recordTime.getTime() - (sampleRate == 0 ? 10 : sampleRate*1000));
        }

        Log.d(TAG, "[download] Success ");
        ret = true;
            }
    }else{
        // With no logged points there is nothing to fetch, and this counts as success.
        ret = true;
    }
        return ret;
    }

    /**
     * Returns the live list, which the next download() clears.
     */
    public List<DataRecord> getDownloadedRecords() {
        return downloadedRecords;
    }

    /**
     * Sends 0x73 and accepts only a reply of at least 14 bytes that starts with 0x73. Other
     * replies are dropped and the wait continues, for up to 5 s in total. Returns false when none
     * fits.
     */
    public boolean loadSetting() {
        boolean ret = true;
        DeviceMgr.getInstance().setCallbackDevice(this);

        byte[] bs = new byte[]{ 0x73 };
        Log.d(TAG, "[loadSetting] Send Command " + DeviceMgr.bytes2Str(bs) );
        lastRecvData = null;
        DeviceMgr.getInstance().sendData(bs);
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < 5000) {
            if (lastRecvData != null){
                if( lastRecvData.length >= 14 && lastRecvData[0] == 0x73 ){
                    break;
                }else{
                    lastRecvData = null;
                }
            }
        }
        if (lastRecvData != null && lastRecvData.length >= 14) {
            Log.d(TAG, "[loadSetting] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData) );
            // Byte 1 bits: start method 0x80, stop method 0x40, loop type 0x20, delay 0x10, alarm
            // mode 0x08.
            loggingStartMethod = (lastRecvData[1] & 0x80) == 0 ? LoggingStartMethod_btn : LoggingStartMethod_timer;
            loggingStopMethod = (lastRecvData[1] & 0x40) == 0 ? LoggingStopMethod_btn : LoggingStopMethod_timer;
            loggingMethod = (lastRecvData[1] & 0x20) == 0 ? LoggingType_Loop : LoggingType_NoLoop;
            isDelayLogging = (lastRecvData[1] & 0x10) == 0 ? StartOnBtnClick_NoDelay : StartOnBtnClick_Delay;
            alarmMode = (lastRecvData[1] & 0x8) == 0 ? AlarmType_Now : AlarmType_Count;
            // Unsigned 16-bit big-endian from bytes 2-3.
            sampleRate =((lastRecvData[2]<<8)&0xFF00) | (lastRecvData[3]&0xFF);
            // Single signed bytes, so values above 127 would read negative.
            delayStartTime =lastRecvData[4];
            alarmCountTime=lastRecvData[5];
            // Big-endian seconds since the base, from bytes 6-9 and 10-13.
            logStartTime = (lastRecvData[6]<<24)& 0xFF000000 | (lastRecvData[7]<<16)&0xFF0000 |  (lastRecvData[8]<<8)&0xFF00 | (lastRecvData[9])&0xFF;
            logStopTime = (lastRecvData[10]<<24)& 0xFF000000 | (lastRecvData[11]<<16)&0xFF0000 |  (lastRecvData[12]<<8)&0xFF00 | (lastRecvData[13])&0xFF;
        } else {
            Log.d(TAG, "[loadSetting] no Response ");
            ret = false;
        }
        return ret;
    }

    /**
     * Sends 0x61 and accepts only a reply of at least 14 bytes that starts with 0x61. Other
     * replies are dropped and the wait continues, for up to 5 s in total. Returns false when none
     * fits.
     */
    public boolean loadAlarm() {
        boolean ret = true;
        DeviceMgr.getInstance().setCallbackDevice(this);

        byte[] bs = new byte[]{ 0x61 };
        Log.d(TAG, "[loadAlarm] Send Command " + DeviceMgr.bytes2Str(bs) );
        lastRecvData = null;
        DeviceMgr.getInstance().sendData(bs);
        long startTime = System.currentTimeMillis();

        while (System.currentTimeMillis() - startTime < 5000) {
            if (lastRecvData != null){
                if( lastRecvData.length >= 14 && lastRecvData[0] == 0x61 ){
                    break;
                }else{
                    lastRecvData = null;
                }
            }
        }
        if (lastRecvData != null && lastRecvData.length >= 14) {
            Log.d(TAG, "[loadAlarm] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData) );
            // Enable flags come from byte 1, bits 7 down to 2, in the order Hi1, Lo1, Hi2, Lo2,
            // Hi3, Lo3.
            Hi1Enable =  (( (lastRecvData[1] & 0x80) != 0));
            Lo1Enable =  (( (lastRecvData[1] & 0x40) != 0)) ;
            Hi2Enable = (( (lastRecvData[1] & 0x20) != 0)) ;
            Lo2Enable = (( (lastRecvData[1] & 0x10) != 0)) ;
            Hi3Enable = (( (lastRecvData[1] & 0x8) != 0)) ;
            Lo3Enable = (( (lastRecvData[1] & 0x4) != 0)) ;

            // Six signed 16-bit big-endian values from bytes 2-13, in the same order as the flags.
            Hi1Value =  (short) (((lastRecvData[2] << 8) & 0xFF00) | ((lastRecvData[3]) & 0xFF));
            Lo1Value = (short) (((lastRecvData[4] << 8) & 0xFF00) | ((lastRecvData[5]) & 0xFF));
            Hi2Value =  (short) (((lastRecvData[6] << 8) & 0xFF00) | ((lastRecvData[7]) & 0xFF));
            Lo2Value =  (short) (((lastRecvData[8] << 8) & 0xFF00) | ((lastRecvData[9]) & 0xFF));
            Hi3Value =  (short) (((lastRecvData[10] << 8) & 0xFF00) | ((lastRecvData[11]) & 0xFF));
            Lo3Value = (short) (((lastRecvData[12] << 8) & 0xFF00) | ((lastRecvData[13]) & 0xFF));
        } else {
            Log.d(TAG, "[loadAlarm] no Response ");
            ret = false;
        }
        return ret;
    }

    /**
     * Sends units and password as a 4-byte 0x50 command and waits up to 5 s. Returns 0 on a reply
     * and 1 otherwise.
     */
    public int setPasswordAndUnit(byte newDegUnit, byte newPressureUnit,byte newPasswordStatus , int newPassword ) {
        int ret = 1;

        // Passwords above 9999 are sent as 0.
        if( newPassword > 9999){
            newPassword = 0;
        }

        DeviceMgr.getInstance().setCallbackDevice(this);

        byte[] bs = new byte[]{0x50,0x0, 0x0 , 0x0 ,};
        // Degree unit goes to bit 7, pressure unit to bit 6, and password status to bit 3: C (1),
        // hPa (0) and enabled (1) give 0x88.
        bs[1] = (byte)( ((newDegUnit << 7 )&0xFF |
                (newPressureUnit << 6 )&0xFF |
                (newPasswordStatus << 3 )&0xFF));

        // Big-endian: 1234 goes as 04 D2.
        bs[2] = (byte)((newPassword>>8)&0xFF);
        bs[3] = (byte)(newPassword&0xFF);

        Log.d(TAG, "setPasswordAndUnit  [" + bs[1] + "]   unitDeg[" +newDegUnit+"]  UnitPressure["+newPressureUnit+"]  password"+"[" +newPassword+"] ");
        lastRecvData = null;
        DeviceMgr.getInstance().sendData(bs);
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < 5000) {
            if (lastRecvData != null)
                break;
        }
        if (lastRecvData != null) {
            Log.d(TAG, "[setPasswordAndUnit] lastRecvData " + DeviceMgr.bytes2Str(lastRecvData) );
            ret = 0;
            // Local fields change only after a reply.
            password = newPassword;
            usePassword = newPasswordStatus;
            degUnit = newDegUnit;
            pressureUnit = newPressureUnit;
        } else {
            Log.d(TAG, "[setPasswordAndUnit] no Response ");
        }
        return ret;
    }


}
