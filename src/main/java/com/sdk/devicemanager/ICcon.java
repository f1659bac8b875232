/*
 * Wraps a binder service, found by name through reflection, and forwards power, GPIO, serial-port
 * and pass-through command requests to it, plus reads and writes two sysfs LED files. getInstance
 * must run first: it creates the singleton and fills the shared static service proxy that every
 * other call goes through. Nearly every wrapper turns a RemoteException into -1. Serial data goes
 * out through PCI_CommandWrite and comes in through PCI_CommandRead, both built on
 * Original_ICC_Command. A background ReadThread polls the read path and hands each chunk to the
 * listener stored by openSerialPort, while GPIO levels set here are cached in static fields that
 * getExGpioStatus reports.
 */
package com.sdk.devicemanager;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelrilia.androidipc.aidl.MyAidlInterface;
import com.pelrilia.androidipc.aidl.TestDataCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public class ICcon  {
    /**
     * Name passed to ServiceManager.getService when getInstance looks up the binder.
     */
    public static final String PCIE_PSAM_SERVICE = "pcie_psam_service";
    private static ICcon instance = null;
    /**
     * Gates most verbose logging; debugMode flips it, and it starts enabled.
     */
    private static boolean debugEnabled = true;
    /**
     * Volatile so the reader thread sees closeReadThead clear it; the ReadThread loop stops once
     * it is false.
     */
    public volatile boolean isReadTheadRun = false;
    /**
     * Shared proxy used by every wrapper; getInstance replaces it whenever it is null or its
     * binder has died.
     */
    public static MyAidlInterface mICconService;
    /**
     * Set by openSerialPort and called from the reader thread, so it must be set before
     * openReadThead starts delivering data.
     */
    public OnSerialPortDataListener mserialPortListener;

    /**
     * Command codes passed to icconIoctl; the callers treat a service result of 1 as success.
     */
    public static int IOCTRL_PCIE_POWERON1 = -2146942204;
    public static int IOCTRL_PCIE_POWEROFF1 = -2146942203;
    public static int IOCTRL_PCIE_3V3_POWERON1 = -2146942202;
    public static int IOCTRL_PCIE_3V3_POWEROFF1 = -2146942201;
    public static int IOCTRL_SWITCHER_GET_STATUS1 = -2146942200;
    public static int IOCTRL_PCIE_8V4_POWERON1 = -2146942199;
    public static int IOCTRL_PCIE_8V4_POWEROFF1 = -2146942198;
    public static int IOCTRL_PCIE_UART_PORT_ON1 = -2146942197;
    public static int IOCTRL_PCIE_UART_PORT_OFF1 = -2146942196;
    public static int IOCTRL_PCIE_SETGPIO_STATUS11_GPIO68LOW = -2146941951;
    public static int IOCTRL_PCIE_SETGPIO_STATUS12_GPIO68HIGH = -2146941950;
    public static int IOCTRL_PCIE_SETGPIO_STATUS13_GPIO93LOW = -2146941949;
    public static int IOCTRL_PCIE_SETGPIO_STATUS14_GPIO93HIGH = -2146941948;
    public static int IOCTRL_PCIE_SETGPIO_STATUS15_GPIO94LOW = -2146941947;
    public static int IOCTRL_PCIE_SETGPIO_STATUS16_GPIO94HIGH = -2146941946;
    public static int IOCTRL_PCIE_SETGPIO_STATUS17_GPIO68_INPUT = -2146941945;
    public static int IOCTRL_PCIE_SETGPIO_STATUS18_GPIO93_INPUT = -2146941944;
    public static int IOCTRL_PCIE_SETGPIO_STATUS19_GPIO94_INPUT = -2146941943;

    public static int IOCTRL_PCIE_GETGPIO_STATUS11_GPIO68 = -2146941695;
    public static int IOCTRL_PCIE_GETGPIO_STATUS12_GPIO93 = -2146941694;
    public static int IOCTRL_PCIE_GETGPIO_STATUS13_GPIO94 = -2146941693;

    public static int IOCTRL_PCIE_PWR_EN_ON = -2146942195;
    public static int IOCTRL_PCIE_PWR_EN_OFF = -2146942194;

    /**
     * Last level successfully set through setExGpio, 0 or 1; they change only when the matching
     * set command returns 1 and are never read back from hardware.
     */
    public static int isGpio68startus=0;
    public static int isGpio93startus=0;
    public static int isGpio94startus=0;

    private ICcon(){

    }

    /**
     * Creates the singleton on first use, then checks the cached proxy on every call, so a dead
     * service is fetched again on the next getInstance. The hidden ServiceManager class is reached
     * by reflection and the binder is wrapped with Stub.asInterface. Any exception is only logged,
     * and the instance is still returned, so later calls may run against a null or stale proxy.
     */
    public static ICcon getInstance(){
        if(instance == null){
            instance = new ICcon();
        }

        if(debugEnabled) Log.d("iccard","get mICconService ="+mICconService);
        try {
            // The liveness check lets a restarted service be picked up without recreating the
            // instance.
            if (mICconService == null ||!mICconService.asBinder().isBinderAlive()) {
                Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                Method getService = serviceManagerClass.getMethod("getService", String.class);
                IBinder binder = (IBinder) getService.invoke(serviceManagerClass.newInstance(), PCIE_PSAM_SERVICE);
                mICconService = MyAidlInterface.Stub.asInterface(binder);
                if (mICconService == null) {
                    Log.d("iccard","get pos service null!");
                }else{
                    Log.d("iccard","get  "+PCIE_PSAM_SERVICE+" service success!");
                }
            }

        } catch (Exception e) {
            Log.e("iccard","get pos service Exception!");
            e.printStackTrace();
        }
        return  instance;
    }

    /**
     * Forwards the callback to the service; only RemoteException is caught, so a missing proxy is
     * not handled here.
     */
    public void registerListener(TestDataCallback cback) {
        try {
            Log.e("iccard","registerListener!");
            mICconService.registerListener( cback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void unregisterListener(TestDataCallback cback) {
        try {
            Log.e("iccard","unregisterListener!");
            mICconService.unregisterListener( cback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole array with a 200 ms timeout and maps a full write to 0; a short or failed
     * write gives -1, e.g. 5 bytes with 3 reported written returns -1.
     */
    public  int onDataSent(byte[] bytes){
        int ret=PCI_CommandWrite(bytes.length,bytes,200);
        if(ret==bytes.length){
            return 0;
        }else{
            return -1;
        }
    }

    /**
     * Interrupts the reader, clears the run flag and drops the reference, then sleeps 200 ms. The
     * sleep lets a read already in progress, 20 ms per pass, finish before a new reader may start.
     * If this thread is interrupted during the sleep, its interrupt flag is restored.
     */
    public void closeReadThead(){
        if(readThread!=null){
            readThread.interrupt();
            isReadTheadRun=false;
            readThread = null;
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }
    /**
     * Static so one reader is tracked; openReadThead always closes the previous one before
     * starting another.
     */
    private static ReadThread readThread;
    /**
     * Closing first keeps at most one reader started through this method; the run flag is set
     * before start so the new thread's loop condition passes at once.
     */
    public void openReadThead(){
        closeReadThead();
        isReadTheadRun=true;
        readThread = new ReadThread();
        readThread.start();
        try {
            Thread.sleep(10);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
    /**
     * Stores the data listener, then powers up and opens the port through
     * mcu_powerAndoPenOrCloseSerialPort. Success or failure is reported through the callback, and
     * the raw 0 or -1 is returned. No reader is started here; data arrives only after
     * openReadThead.
     */
    public int openSerialPort(OnOpenSerialPortListener onOpenSerialPortListener, OnSerialPortDataListener onSerialPortDataListener) {
        mserialPortListener=onSerialPortDataListener;
        int ret = mcu_powerAndoPenOrCloseSerialPort(1);
        if(ret == 0) {
            onOpenSerialPortListener.onSuccess("/dev/ttyS1");
        }else{
            onOpenSerialPortListener.onFail("/dev/ttyS1", OnOpenSerialPortListener.Status.OPEN_FAIL);
        }
        return ret;
    }

    /**
     * Closes the port and removes power before stopping the reader.
     */
    public int closeSerialPort() {
        int ret = mcu_powerAndoPenOrCloseSerialPort(0);
        closeReadThead();
        return ret;
    }

    /**
     * Sends flush flag 6 to enable or 7 to disable before switching local logging; the service
     * result is ignored and true is always returned.
     */
    public boolean debugMode(boolean debugMode){
        if(debugMode){
            iccontcflush(6);
            debugEnabled = true;
        }else{
            iccontcflush(7);
            debugEnabled = false;
        }
        return true;
    }

    public int oPenOrCloseSerialPort(int flag,int state) {
        try {
            return mICconService.oPenOrCloseSerialPort(flag,state);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    // Sends an ioctl command to the service; the value argument is ignored and 0 is always passed.
    private static long icconIoctl(int cmd, long value) {
        if(debugEnabled) Log.v("iccard", "a===" + cmd);
        if(debugEnabled) Log.v("iccard", "b===" + 0);
        try {
            return mICconService.icconioctl(cmd,0);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * True only when the service returns exactly 1; -1 from a remote failure gives false.
     */
    public  boolean setPciePwr_EnOn(){
        long ret=icconIoctl(IOCTRL_PCIE_PWR_EN_ON,0);
        if(ret==1){
            return true;
        }else{
            return false;
        }
    }
    public  boolean setPciePwr_EnOff(){
        long ret=icconIoctl(IOCTRL_PCIE_PWR_EN_OFF,0);
        if(ret==1){
            return true;
        }else{
            return false;
        }
    }

    public int iccontcflush(int flag){
        try {
            return mICconService.iccontcflush(flag);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Synchronized on the instance, like most wrappers, so these service calls from different
     * threads of this class run one at a time.
     */
    public synchronized int MCU_interface_power(int flag){
        try {
            return mICconService.MCU_interface_power(flag);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Maps the ioctl convention of 1 meaning success to 0 meaning success; any other result,
     * including -1 from a remote failure, gives -1.
     */
    public int exPowerOn(){
        long ret=icconIoctl(IOCTRL_PCIE_8V4_POWERON1,0);
        if(debugEnabled) Log.v("iccard", "exPowerOn result="+ret);
        if(ret==1){
            return 0;
        }else{
            return -1;
        }
    }

    public int exPowerOff(){
        long ret=icconIoctl(IOCTRL_PCIE_8V4_POWEROFF1,0);
        if(debugEnabled) Log.v("iccard", "exPowerOff result="+ret);
        if(ret==1){
            return 0;
        }else{
            return -1;
        }
    }

    /**
     * Returns the raw PCI_interface_power result without remapping, unlike exPowerOn.
     */
    public int ex3PowerOn(){
        int ret=PCI_interface_power(1);
        if(debugEnabled) Log.v("iccard", "ex3PowerOn result="+ret);
        return ret;
    }

    public int ex3PowerOff(){
        int ret=PCI_interface_power(0);
        if(debugEnabled) Log.v("iccard", "ex3PowerOffresult="+ret);
        return ret;
    }

    /**
     * Enforces the power order. With flag 1 the interface is powered before the port is opened,
     * and a power failure skips the open. With flag 0 the port is closed before power is removed,
     * and a close failure leaves power on. A port result of -789 counts as success. Any flag other
     * than 0 or 1 returns -1 without calling the service.
     */
    public int mcu_powerAndoPenOrCloseSerialPort(int flag){
        int ret = -1;
        if(flag == 1) {
            ret = MCU_interface_power(flag);
            if (ret != 0) {
                if (debugEnabled) Log.v("iccard", "==MCU_interface_power==上电失败=");
                ret = -1;
            } else {
                ret = oPenOrCloseSerialPort(1, flag);
                if (ret != 0&&ret != -789) {
                    if (debugEnabled) Log.v("iccard", "====oPenOrCloseSerialPort==操作串口失败=");
                    ret = -1;
                } else {
                    ret = 0;
                }
            }

        }else if(flag == 0){
            ret = oPenOrCloseSerialPort(1, flag);
                if (ret != 0&&ret != -789) {
                    if (debugEnabled) Log.v("iccard", "====oPenOrCloseSerialPort==操作串口失败=");
                    ret = -1;
                } else {
                    ret = MCU_interface_power(flag);
                    if (ret != 0) {
                        if (debugEnabled) Log.v("iccard", "==MCU_interface_power==下电失败=");
                        ret = -1;
                    }
                }
        }
        return ret;
    }

    /**
     * Sends the rate as four little-endian bytes, e.g. 115200 (0x1C200) becomes 00 C2 01 00.
     * Success needs a result of at least 3 and the byte at index 2 of the same array, read after
     * the call, equal to 0x1b.
     */
    public boolean setPCIBandrate(int rate){
        // little-endian encoding of the baud rate
        byte[] bandrate = new byte[4] ;
        bandrate[0] = (byte)rate;
        bandrate[1] = (byte) (rate>>8);
        bandrate[2] = (byte) (rate>>16);
        bandrate[3] = (byte) (rate>>(24));

        if(debugEnabled) Log.v("iccard", "setbandrate==="+bytesToHex(bandrate));
        int ret=pciSwitchingState(bandrate,26);
        if(debugEnabled) Log.v("iccard", "setbandrate=ret=="+ret);
        if(ret<3){
            if(debugEnabled) Log.v("iccard", "setbandrate=error==");
            return false;
        }
        // byteToHex yields uppercase digits, so the comparison lowercases first.
        String status=byteToHex(bandrate[2]);
        if(debugEnabled) Log.v("iccard", "status==="+status);
        if(status!=null&&status.toLowerCase().equals("1b")){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Passes a zeroed 9-byte buffer with command 28. A result below 9 fails. Otherwise index 2
     * must be 0x1d, and bytes 5 to 8 are then read as a little-endian rate, e.g. 00 C2 01 00 gives
     * 115200.
     */
    public int getPCIBandrate(){
        byte[] cmd = new byte[9] ;
        if(debugEnabled) Log.v("iccard", "getbandrate==="+bytesToHex(cmd));
        int ret=pciSwitchingState(cmd,28);
        if(debugEnabled) Log.v("iccard", "ret=="+ret);
        if(ret<9){
            return -1;
        }
        String status=byteToHex(cmd[2]);
        if(debugEnabled) Log.v("iccard", "getbandrate status==="+status.toLowerCase());
        if(debugEnabled) Log.v("iccard", "ret==="+ret);

        if(status!=null&&status.toLowerCase().equals("1d")){
            byte[] bandrateByte = new byte[4] ;
            bandrateByte[0]=cmd[5];
            bandrateByte[1]=cmd[6];
            bandrateByte[2]=cmd[7];
            bandrateByte[3]=cmd[8];
            int bandrate=bytesToInt(bandrateByte);
            if(debugEnabled) Log.v("iccard", "bandrate==="+bandrate);

            return bandrate;
        }else{
            return -1;
        }
    }


    /**
     * Rebuilds a little-endian int from bytes 0 to 3; each byte is masked so sign extension of
     * negative bytes cannot spill into higher bits.
     */
    private static int bytesToInt(byte[] bytes) {
        int value = bytes[0] & 0xFF;
        value |= ((bytes[1] << 8) & 0xFF00);
        value |= ((bytes[2] << 16) & 0xFF0000);
        value |= ((bytes[3] << 24) & 0xFF000000);
        return value;
    }

    /**
     * Gives two lowercase hex digits per byte, padding single digits with a leading 0, e.g. {0x0A,
     * 0xFF} gives "0aff".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder(bytes.length);
        for (byte byteChar : bytes) {
            String hex = Integer.toHexString(byteChar & 0xFF);
            if (hex.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hex);
        }
        return stringBuilder.toString();
    }

    /**
     * Sends the bytes with command 6 and an 80-byte output buffer, returning the service's count
     * unchanged; a zero or negative count is only logged.
     */
    public int PCI_CommandWrite(int length, byte[] cmd,  int timeout) {
        byte[] out_buf = new byte[80] ;
        if(debugEnabled) Log.v("iccard", "length=="+ length);
        int ret=Original_ICC_Command(6, length, timeout, 0, 0, 0xFF, cmd, out_buf);
        if(debugEnabled) Log.v("iccard", "ret=="+ ret);

        if (ret <= 0){
            if(debugEnabled) Log.v("iccard", "write data error");
        }
        return ret;
    }

    /**
     * Returns bt1 itself, not a copy, when bt2 is null; otherwise a new array of bt1 followed by
     * bt2. bt1 must not be null.
     */
    public byte[] byteMerger(byte[] bt1, byte[] bt2) {
        if(bt2 == null){
            return bt1;
        }
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * Waits up to timeout1 for a first chunk; if none arrives, null is returned. Each further
     * chunk asks only for the bytes still missing, using the per-chunk timeout. Reading stops when
     * exactly len bytes have been gathered or a follow-up read returns nothing. The elapsed-time
     * check only logs and does not end the loop.
     */
    public byte[] PCI_CommandRead(int len, int  timeout1, int timeout) {
        long start = System.currentTimeMillis();
        int index = 0;
        byte[] bytes = null;
        byte[] firstChunk = PCI_CommandRead(1,timeout1);

        while(true){
            if(firstChunk != null){
                if(debugEnabled) Log.v("iccard", firstChunk.length + "  111CLA_2vvvvvvvvvvvvvv==" + (System.currentTimeMillis() - start));
            }else{
                if(debugEnabled) Log.v("iccard", "on data");
                break;
            }
            // Only the first pass takes the first chunk; later passes keep the merged array.
            if(index == 0){
                bytes = firstChunk;
            }

            if(bytes.length == len){
                break;
            }
            byte[] nextChunk = PCI_CommandRead(len-bytes.length,timeout);
            index++;
            if(nextChunk != null){
                bytes = byteMerger(bytes, nextChunk);
                if(debugEnabled) Log.v("iccard", bytes.length + "  222CLA_2vvvvvvvvvvvvvv==" + (System.currentTimeMillis() - start));
                if((System.currentTimeMillis()-start)>=timeout1){
                    if(debugEnabled) Log.v("iccard", bytes.length + "   33333 CLA_2vvvvvvvvvvvvvv==" + (System.currentTimeMillis() - start));
                }
            }else{
                if(debugEnabled) Log.v("iccard", bytes.length + "   44444444444  CLA_2vvvvvvvvvvvvvv==" + (System.currentTimeMillis() - start));
                break;
            }

        }
        return bytes;
    }
        /**
         * Splits the timeout into 100 ms slices plus a remainder, e.g. 250 gives two 100 ms reads
         * and then one 50 ms read if still short, while 20 gives a single 20 ms read. Each read
         * asks only for the bytes still missing. An empty result is returned as null, never as an
         * empty array.
         */
        public byte[] PCI_CommandRead(int n, int timeout) {
        byte[] buf = null;

        int ssWait = timeout / 100;
        int msWait = timeout % 100;

        int taskWait = 0;
        byte[] buf1 = new byte[0];
        while(taskWait<ssWait){
            buf = readChunk(n-buf1.length,100);
            // A null chunk leaves buf1 unchanged, since byteMerger returns it as is.
            buf1 = byteMerger(buf1, buf);
            if (buf1.length >= n) {
                break;
            }
            taskWait++;
        }
        if (msWait > 0 && buf1.length < n) {
            buf = readChunk(n-buf1.length,msWait);
            buf1 = byteMerger(buf1, buf);
        }

        if(buf1!=null&&buf1.length==0){
            return null;
        }
        return buf1;
    }

    /**
     * Issues read command 7 with a one-byte placeholder input and a 512-byte reply buffer; a
     * positive count is trimmed to that many bytes, and zero or an error gives null.
     */
    private byte[] readChunk(int nLength, int nTimeOut){
        byte[] response = new byte[512] ;
        if(debugEnabled) Log.v("iccard", "timeout==" + nTimeOut);
        int ret=Original_ICC_Command(7, nLength, nTimeOut, 0, 0, 0xFF, new byte[1] , response);
        if(debugEnabled) Log.v("iccard", "ret==" + ret);
        if (ret > 0)
        {
            return copyRange(response, 0, ret);
        }
        else
        {
            if(debugEnabled) Log.v("iccard", "no data resp" );
        }

        return null;
    }

    // Copies the first length bytes of original; the from argument is not used.
    private static byte[] copyRange(byte[] original, int from, int length) {
        byte[] copy = new byte[length];
        for (int i = 0; i < length; i++) {
            copy[i] = original[i];
        }
        return copy;
    }

    /**
     * Formats one byte as two uppercase hex digits by indexing HEX_CHAR with the high and low
     * nibbles.
     */
    private static String byteToHex(byte b) {
        StringBuffer buf = new StringBuffer();
        buf.append(HEX_CHAR.charAt((b >> 4) & 0x0000000F));
        buf.append(HEX_CHAR.charAt(b & 0x0000000F));
        return buf.toString();
    }

    private final static String HEX_CHAR = "0123456789ABCDEF";

    /**
     * @param gpio 68 93 94
     */
    public int setExGpio(int gpio,int status) {
        int ret=-1;
        long ret1=-1;
        if(status==2){
            return ret;
        }
        if(gpio==68){
            if(status==0){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS11_GPIO68LOW,0);
                if(ret1==1){
                    isGpio68startus=0;
                }
            }else if(status==1){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS12_GPIO68HIGH,0);
                if(ret1==1){
                    isGpio68startus=1;
                }
            } else if(status==2){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS17_GPIO68_INPUT,0);
            }
        }else if(gpio==93){

            if(status==0){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS13_GPIO93LOW,0);
                if(ret1==1){
                    isGpio93startus=0;
                }
            }else if(status==1){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS14_GPIO93HIGH,0);
                if(ret1==1){
                    isGpio93startus=1;
                }
            } else if(status==2){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS18_GPIO93_INPUT,0);
            }
        }else if(gpio==94){
            if(status==0){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS15_GPIO94LOW,0);
                if(ret1==1){
                    isGpio94startus=0;
                }
            }else if(status==1){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS16_GPIO94HIGH,0);
                if(ret1==1){
                    isGpio94startus=1;
                }
            } else if(status==2){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS19_GPIO94_INPUT,0);
            }
        }else if(gpio==2){
            if(status==0){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS15_GPIO94LOW,0);
                if(ret1==1){
                    isGpio94startus=0;
                }
            }else if(status==1){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS16_GPIO94HIGH,0);
                if(ret1==1){
                    isGpio94startus=1;
                }
            } else if(status==2){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS19_GPIO94_INPUT,0);
            }
            if(ret1==1){
                return 0;
            }else{
                return ret;
            }
        }else if(gpio==1){
            if(status==0){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS13_GPIO93LOW,0);
                if(ret1==1){
                    isGpio93startus=0;
                }
            }else if(status==1){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS14_GPIO93HIGH,0);
                if(ret1==1){
                    isGpio93startus=1;
                }
            } else if(status==2){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS18_GPIO93_INPUT,0);
            }
            if(ret1==1){
                return 0;
            }else{
                return ret;
            }
        }else if(gpio==3){
            if(status==0){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS11_GPIO68LOW,0);
                if(ret1==1){
                    isGpio68startus=0;
                }
            }else if(status==1){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS12_GPIO68HIGH,0);
                if(ret1==1){
                    isGpio68startus=1;
                }
            } else if(status==2){
                ret1=icconIoctl(IOCTRL_PCIE_SETGPIO_STATUS17_GPIO68_INPUT,0);
            }
            if(ret1==1){
                return 0;
            }else{
                return ret;
            }
        }
        // Reached only for pins 68, 93 and 94, since the aliases return inside their branches.
        if(ret1==1){
            ret=1;
        }
        return ret;
    }

    /**
     * Reports the cached level for 68, 93 or 94 only; the aliases 1 to 3 are not accepted here and
     * give -1.
     */
    public int getExGpioStatus(int gpio){
        if(gpio==68){
              return isGpio68startus;
        }else if(gpio==93){
            return isGpio93startus;
        }else if(gpio==94){
            return isGpio94startus;
        }
        return -1;
    }

    /**
     * The raw ioctl result is narrowed to int; -1 also stands for a remote failure.
     */
    public int get_switchStatus(){
        return (int) icconIoctl(IOCTRL_SWITCHER_GET_STATUS1, 0);
    }


    public static String getManufacture(){
        return null;
    }

    public static String getChipCode(){
        return  null;
    }

    /**
     * Status 0 to 3 acts as two bits: led3 is lit for 2 and 3, and blue is lit for 1 and 3. The
     * blue file is written only if the led3 write succeeded. Any other status writes nothing and
     * returns false.
     */
    public boolean set_LEDStatus(int status){
        boolean result=false;
        if(status==0) {
            result=writeFile("/sys/class/leds/mt6370_pmu_led3/brightness", "0");
            if(result){
                result=writeFile("/sys/class/leds/blue/brightness", "0");
            }
        }else if(status==1){
            result=writeFile("/sys/class/leds/mt6370_pmu_led3/brightness", "0");
            if(result){
                result=writeFile("/sys/class/leds/blue/brightness", "255");
            }

        } else if(status==2){
            result=writeFile("/sys/class/leds/mt6370_pmu_led3/brightness", "255");
            if(result){
                result=writeFile("/sys/class/leds/blue/brightness", "0");
            }
        }else if(status==3){
            result=writeFile("/sys/class/leds/mt6370_pmu_led3/brightness", "255");
            if(result) {
                result = writeFile("/sys/class/leds/blue/brightness", "255");
            }
        }
        return result;
    }

    /**
     * Reverses set_LEDStatus: any value other than "0" counts as lit, e.g. led3 "255" and blue "0"
     * give 2. An unreadable or empty file on either side gives -1.
     */
    public int get_LEDStatus(){
        String result=readFirstLine("/sys/class/leds/mt6370_pmu_led3/brightness");
        String blue=readFirstLine("/sys/class/leds/blue/brightness");
        Log.v("iccard", "led3result==" + result);
        Log.v("iccard", "led3blue==" + blue);

        if(result!=null&&result.equals("0")
                &&blue!=null&&blue.equals("0")){
            return 0;
        }else if(result!=null&&result.equals("0")
                &&blue!=null&&!blue.equals("0")){
            return 1;
        }else if(result!=null&&!result.equals("0")
                &&blue!=null&&blue.equals("0")){
            return 2;
        }else if(result!=null&&!result.equals("0")
                &&blue!=null&&!blue.equals("0")){
            return 3;
        }else{
            return  -1;
        }

    }

    public int writeAuditRecord(String x){
        return 0;
    }


    /**
     * Polls for up to 256 bytes in 20 ms passes until interrupted or the run flag is cleared. Each
     * non-empty chunk is handed to the listener on this thread, so the listener must cope with
     * calls off the main thread.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            while (!isInterrupted() && isReadTheadRun) {
                int timeout = 20;// 分片读取，每次累计时间
                byte[] data = PCI_CommandRead(256,  timeout);
                 if(debugEnabled) Log.v("iccard", "data===" + data);
                if(data!=null){
                   mserialPortListener.onDataReceived(data);
                }
            }
        }
    }
    public interface OnSerialPortDataListener {
        void onDataReceived(byte[] bytes);
    }
    public interface OnOpenSerialPortListener {
        void onSuccess(String paramString);
        void onFail(String paramString, OnOpenSerialPortListener.Status paramStatus);
        enum Status{
            NO_READ_WRITE_PERMISSION,OPEN_FAIL
        }
    }
    /**
     * Writes the text with the platform default charset, closing the stream through
     * try-with-resources; an IOException gives false.
     */
    private static boolean writeFile(String address, String message) {
        try (FileOutputStream os = new FileOutputStream(new File(address))) {
            os.write(message.getBytes());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Returns the first line without its line terminator, or null for an empty file or an
     * IOException.
     */
    private static String readFirstLine(String address){
        String line = null;
        try {
            try (BufferedReader br = new BufferedReader(new FileReader(address))) {
                line = br.readLine();
                if(line != null && debugEnabled) Log.v("iccard", "line==" + line);
                return line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return line;
    }

    public synchronized int PCI_interface_power(int flag){
        try {
            return mICconService.PCI_interface_power(flag);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Forwards the socket number to the service; only a remote failure maps to -1.
     */
    public int ICC_select_sock(int sock){
        try {
            return mICconService.ICC_select_sock(sock);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Pass-through to the service; array contents and the meaning of the int arguments are defined
     * by the service.
     */
    public synchronized int Original_ICC_cpucard_ATR(byte[] cmd, byte[] response, int arg1, int arg2, int arg3, int arg4){
        try {
            return mICconService.Original_ICC_cpucard_ATR(cmd, response, arg1, arg2, arg3, arg4);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Shared entry point for the serial read and write paths, which pass command 7 or 6. Not
     * synchronized, so the reader thread and writers can call it at the same time.
     */
    public int Original_ICC_Command(int command, int length, int timeout, int arg1, int arg2, int arg3, byte[] input, byte[] output){
        try {
            return mICconService.Original_ICC_Command(command, length, timeout, arg1, arg2, arg3, input, output);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public synchronized int ICC_get_version(byte[] version){
        try {
            return mICconService.ICC_get_version(version);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Used by the baud-rate getter and setter, with command codes 28 and 26.
     */
    private synchronized int pciSwitchingState(byte[] data, int command){
        try {
            return mICconService.PCI_Switching_State(data, command);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public synchronized int ICC_Mcuupdate(){
        try {
            return mICconService.ICC_Mcuupdate();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The service result is narrowed to short; a remote failure gives -1.
     */
    public synchronized short SAM_Reset(byte[] buf1, byte[] buf2, byte[] buf3){
        try {
            return (short) mICconService.SAM_Reset(buf1, buf2, buf3);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public synchronized short SAM_Write_Info(byte[] info, int length){
        try {
            return (short) mICconService.SAM_Write_Info(info, length);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * outputLength is an array so the service side can fill in a length; the result is narrowed to
     * short.
     */
    public synchronized short SAM_Encrypt_Data(byte[] input, long inputLength, byte[] output, long[] outputLength){
        try {
            return (short) mICconService.SAM_Encrypt_Data(input, inputLength, output, outputLength);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public synchronized short SAM_Decrypt_Data(byte[] input, long inputLength, byte[] output, long[] outputLength){
        try {
            return (short) mICconService.SAM_Decrypt_Data(input, inputLength, output, outputLength);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public synchronized short SAM_Decrypt_ThrData(byte[] input, long inputLength, byte[] output, long[] outputLength){
        try {
            return (short) mICconService.SAM_Decrypt_ThrData(input, inputLength, output, outputLength);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Narrowed to short like the other SAM and IC wrappers; -1 on remote failure.
     */
    public synchronized short IC_Close(){
        try {
            return (short) mICconService.IC_Close();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public synchronized short IC_ModuleOpen(){
        try {
            return (short) mICconService.IC_ModuleOpen();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Forwards the values to the service and returns nothing; a RemoteException is only printed.
     */
    public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble){
        try {
            mICconService.basicTypes(anInt, aLong, aBoolean, aFloat, aDouble);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
