package com.sdk.devicemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelrilia.androidipc.aidl.TestDataCallback;
import com.sdk.devicemanager.stubs.PsamService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ICconTest {
    private PsamService service;
    private ICcon ic;

    @Before
    public void setUp() {
        ICcon.mICconService = null;
        // The three GPIO levels are static, so a level set in an earlier test would otherwise show
        // up in getExGpioStatus here.
        ICcon.isGpio68startus = ICcon.isGpio93startus = ICcon.isGpio94startus = 0;
        service = PsamService.install();
        ic = ICcon.getInstance();
    }

    @Test
    public void connectsToServiceAndTellsListenersAndDebugSwitch() {
        assertSame(service, ICcon.mICconService);
        List<Integer> states = new CopyOnWriteArrayList<>();
        TestDataCallback callback = new TestDataCallback.Stub() {
            @Override
            public void onCallback(int state) {
                states.add(state);
            }
        };
        // Registration reaches the service. Switching MCU power to 1 calls the listener with 1,
        // while the switch back to 0 after unregistering reaches nobody, so only [1] is recorded.
        ic.registerListener(callback);
        assertEquals(0, ic.MCU_interface_power(1));
        ic.unregisterListener(callback);
        assertEquals(0, ic.MCU_interface_power(0));
        assertEquals(Arrays.asList(1), states);

        assertTrue(ic.debugMode(false));
        assertFalse(service.isDebug());
        assertTrue(ic.debugMode(true));
        assertTrue(service.isDebug());
        assertEquals(-1, ic.iccontcflush(8));
    }

    @Test
    public void getInstanceWithoutServiceLeavesItUnset() {
        ICcon.mICconService = null;
        // With the binder reported unavailable, getInstance still returns the existing instance,
        // but the service stays null.
        ShadowServiceManager.setServiceAvailability(ICcon.PCIE_PSAM_SERVICE, false);
        assertSame(ic, ICcon.getInstance());
        assertNull(ICcon.mICconService);
    }

    @Test
    public void sendsAndReceivesOverSerialPort() throws Exception {
        LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        List<String> opened = new ArrayList<>();
        ICcon.OnOpenSerialPortListener listener = new ICcon.OnOpenSerialPortListener() {
            @Override
            public void onSuccess(String path) {
                opened.add(path);
            }

            @Override
            public void onFail(String path, Status status) {
                opened.add(status.name());
            }
        };
        // On success the listener gets the port path, /dev/ttyS1. The data listener receives what
        // the read thread takes off the loopback line.
        assertEquals(0, ic.openSerialPort(listener, received::add));
        assertEquals(Arrays.asList("/dev/ttyS1"), opened);
        ic.openReadThead();
        assertEquals(0, ic.onDataSent(new byte[]{0x02, 0x31, 0x03}));
        assertArrayEquals(new byte[]{0x02, 0x31, 0x03}, received.poll(5, TimeUnit.SECONDS));
        ic.closeReadThead();

        assertEquals(2, ic.PCI_CommandWrite(2, new byte[]{0x10, 0x20}, 200));
        assertEquals(3, ic.PCI_CommandWrite(3, new byte[]{0x30, 0x40, 0x50}, 200));
        // The line holds two bursts, 10 20 and 30 40 50, and one service read returns at most one
        // burst. Four bytes therefore take two from the first burst and two from the second, with
        // 50 put back on the line.
        assertArrayEquals(new byte[]{0x10, 0x20, 0x30, 0x40}, ic.PCI_CommandRead(4, 100, 100));
        assertEquals(0, ic.closeSerialPort());
        assertFalse(service.isPortOpen());
        assertEquals(0, service.getMcuPower());

        // A service whose MCU power switch fails makes openSerialPort return -1 and call onFail
        // with OPEN_FAIL, recorded as the second entry.
        ICcon.mICconService = new PsamService() {
            @Override
            public int MCU_interface_power(int flag) {
                return -1;
            }
        };
        assertEquals(-1, ic.openSerialPort(listener, received::add));
        assertEquals("OPEN_FAIL", opened.get(1));
    }

    @Test
    public void readReturnsExactlyTheBytesAskedFor() {
        assertEquals(0, ic.mcu_powerAndoPenOrCloseSerialPort(1));
        ic.PCI_CommandWrite(4, new byte[]{1, 2, 3, 4}, 200);
        ic.PCI_CommandWrite(6, new byte[]{5, 6, 7, 8, 9, 10}, 200);
        // Bursts of 4 and 6 bytes: the first read of 6 takes 1 to 4 and then 5 and 6 from the
        // second burst. The second read gets only the remaining four bytes, 7 to 10.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, ic.PCI_CommandRead(6, 150));
        assertArrayEquals(new byte[]{7, 8, 9, 10}, ic.PCI_CommandRead(6, 150));
    }

    @Test
    public void serialPortPowersInOrderAndChecksResults() {
        List<String> calls = new ArrayList<>();
        int[] written = {0};
        ICcon.mICconService = new PsamService() {
            @Override
            public int MCU_interface_power(int flag) {
                calls.add("power" + flag);
                return super.MCU_interface_power(flag);
            }

            @Override
            public int oPenOrCloseSerialPort(int flag, int state) {
                calls.add("port" + state);
                // A successful real switch comes back as -789 and a failed one as -1. The combined
                // call below is still expected to return 0.
                return super.oPenOrCloseSerialPort(flag, state) == 0 ? -789 : -1;
            }

            @Override
            public int Original_ICC_Command(int command, int length, int timeout, int arg1, int arg2, int arg3, byte[] input, byte[] output) {
                // One byte less than asked is written, so onDataSent sees 2 of 3 bytes written and
                // reports -1.
                return written[0] = super.Original_ICC_Command(command, length - 1, timeout, arg1, arg2, arg3, input, output);
            }
        };
        assertEquals(0, ic.mcu_powerAndoPenOrCloseSerialPort(1));
        assertEquals(-1, ic.onDataSent(new byte[]{1, 2, 3}));
        assertEquals(2, written[0]);
        assertEquals(0, ic.mcu_powerAndoPenOrCloseSerialPort(0));
        // Flag 2 is refused without touching the service. The log holds only power before port on
        // the way up, and port before power on the way down.
        assertEquals(-1, ic.mcu_powerAndoPenOrCloseSerialPort(2));
        assertEquals(Arrays.asList("power1", "port1", "port0", "power0"), calls);
        // with the power off the port cannot be switched
        assertEquals(-1, ic.oPenOrCloseSerialPort(1, 1));
    }

    @Test
    public void setsAndReadsBaudRate() {
        assertTrue(ic.setPCIBandrate(9600));
        assertEquals(9600, ic.getPCIBandrate());
    }

    @Test
    public void baudRateRepliesAreChecked() {
        List<byte[]> sent = new ArrayList<>();
        int[] replyLength = {0};
        boolean[] corrupt = {false};
        ICcon.mICconService = new PsamService() {
            @Override
            public synchronized int PCI_Switching_State(byte[] data, int command) {
                sent.add(data.clone());
                int length = super.PCI_Switching_State(data, command);
                data[2] = corrupt[0] ? 0 : data[2];
                return replyLength[0] > 0 ? replyLength[0] : length;
            }
        };
        assertTrue(ic.setPCIBandrate(115200));
        // 115200 is 0x0001C200, sent least significant byte first as 00 C2 01 00. A rate of 0 gets
        // no 0x1B marker in the reply, so it is refused.
        assertArrayEquals(new byte[]{0x00, (byte) 0xC2, 0x01, 0x00}, sent.get(0));
        assertFalse(ic.setPCIBandrate(0));
        // Zeroing byte 2 after the reply removes the 0x1D marker, so getPCIBandrate gives -1.
        corrupt[0] = true;
        assertEquals(-1, ic.getPCIBandrate());
        corrupt[0] = false;
        // A reply length of 2 fails a set, and 8 fails a read, one short of the nine bytes a rate
        // reply fills.
        replyLength[0] = 2;
        assertFalse(ic.setPCIBandrate(115200));
        replyLength[0] = 8;
        assertEquals(-1, ic.getPCIBandrate());
    }

    @Test
    public void switchesModulePowerAndGpio() {
        assertEquals(0, ic.exPowerOn());
        assertEquals(0, ic.exPowerOff());
        assertEquals(0, ic.ex3PowerOn());
        assertEquals(0, ic.ex3PowerOff());
        assertTrue(ic.setPciePwr_EnOn());
        assertTrue(ic.setPciePwr_EnOff());
        assertEquals(0, ic.MCU_interface_power(1));
        assertEquals(0, ic.PCI_interface_power(1));
        // The switch reports whether the UART rail is on, and none of the calls above turned it
        // on.
        assertEquals(0, ic.get_switchStatus());
        assertEquals(1, ic.setExGpio(68, 1));
        assertEquals(1, ic.getExGpioStatus(68));
        assertEquals(1, service.icconioctl(ICcon.IOCTRL_PCIE_GETGPIO_STATUS11_GPIO68, 0));
    }

    @Test
    public void gpioFollowsOnlyConfirmedIoctlsAndPinAliases() {
        // Pins 1, 2 and 3 act as 93, 94 and 68, as the reads below show.
        assertEquals(0, ic.setExGpio(1, 1));
        assertEquals(0, ic.setExGpio(2, 1));
        assertEquals(0, ic.setExGpio(3, 1));
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(ic.getExGpioStatus(93), ic.getExGpioStatus(94), ic.getExGpioStatus(68)));
        assertEquals(-1, ic.setExGpio(94, 2));
        assertEquals(-1, ic.getExGpioStatus(5));

        // Every ioctl now answers 0, so sets and power switches fail. Pin 93 still reads 1, the
        // level confirmed earlier.
        ICcon.mICconService = new PsamService() {
            @Override
            public long icconioctl(int cmd, long value) {
                return 0;
            }
        };
        assertEquals(-1, ic.setExGpio(93, 0));
        assertEquals(-1, ic.setExGpio(1, 0));
        assertEquals(1, ic.getExGpioStatus(93));
        assertEquals(-1, ic.exPowerOn());
        assertFalse(ic.setPciePwr_EnOn());
    }

    @Test
    public void ledsNeedTheirFiles() {
        // Each status from 0 to 4 is expected to fail and the read to give -1, since the test
        // expects the LED files it needs to be absent on the host.
        for (int status = 0; status <= 4; status++) {
            assertFalse(ic.set_LEDStatus(status));
        }
        assertEquals(-1, ic.get_LEDStatus());
    }

    @Test
    public void talksToCardAndSam() {
        assertEquals(0, ic.IC_ModuleOpen());
        assertEquals(0, ic.ICC_select_sock(2));
        byte[] atr = new byte[32];
        assertEquals(2, ic.Original_ICC_cpucard_ATR(new byte[1], atr, 0, 0, 0, 0));
        assertEquals(2, atr[1]);
        byte[] apdu = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        byte[] response = new byte[64];
        // The 5-byte APDU comes back with 90 00 appended: 7 bytes, with 0x90 at index 5.
        assertEquals(7, ic.Original_ICC_Command(0, apdu.length, 100, 0, 0, 0xFF, apdu, response));
        assertEquals((byte) 0x90, response[5]);
        assertTrue(ic.ICC_get_version(new byte[32]) > 0);
        assertEquals(0, ic.MCU_interface_power(1));
        assertEquals(0, ic.ICC_Mcuupdate());
        assertEquals(0, ic.SAM_Reset(new byte[32], new byte[32], new byte[32]));

        byte[] key = {0x11, 0x22, 0x33};
        assertEquals(0, ic.SAM_Write_Info(key, key.length));
        byte[] plain = "PSAM data".getBytes();
        byte[] cipher = new byte[plain.length];
        byte[] clear = new byte[plain.length];
        long[] length = new long[1];
        assertEquals(0, ic.SAM_Encrypt_Data(plain, plain.length, cipher, length));
        assertEquals(plain.length, length[0]);
        assertFalse(Arrays.equals(plain, cipher));
        assertEquals(0, ic.SAM_Decrypt_Data(cipher, plain.length, clear, length));
        assertArrayEquals(plain, clear);
        assertEquals(0, ic.SAM_Decrypt_ThrData(cipher, plain.length, clear, length));
        assertArrayEquals(plain, clear);
        ic.basicTypes(1, 2L, true, 3f, 4d);
        // After IC_Close the module is shut, so the SAM call gives -1.
        assertEquals(0, ic.IC_Close());
        assertEquals(-1, ic.SAM_Encrypt_Data(plain, plain.length, cipher, length));
    }
}
