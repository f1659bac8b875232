/*
 * Stand-in for the terminal's pcie_psam_service, which these machines lack. It keeps the module's
 * power, serial port, baud rate, GPIO levels and switch, and its serial line is a loopback: what is
 * written arrives, one burst at a time. Card and SAM calls give plain answers derived from their
 * input.
 */
package com.sdk.devicemanager.stubs;

import android.os.RemoteException;

import com.pelrilia.androidipc.aidl.MyAidlInterface;
import com.pelrilia.androidipc.aidl.TestDataCallback;
import com.sdk.devicemanager.ICcon;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PsamService extends MyAidlInterface.Stub {
    private final List<TestDataCallback> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<byte[]> line = new ArrayDeque<>();
    private final Map<Integer, Integer> rails = new HashMap<>();
    private final int[] gpioLevels = new int[3];
    private static final int MCU = 0;
    private static final int PCI = 1;
    private final int[] interfacePower = new int[2];
    private boolean portOpen;
    private boolean moduleOpen;
    private boolean debug;
    private int rate = 115200;
    private int socket;
    private byte[] samKey = new byte[0];

    /** Registers the service under ICcon.PCIE_PSAM_SERVICE in the host's service manager. */
    public static PsamService install() {
        PsamService service = new PsamService();
        ShadowServiceManager.addBinderService(ICcon.PCIE_PSAM_SERVICE, MyAidlInterface.class, service);
        return service;
    }

    public boolean isDebug() {
        return debug;
    }

    public synchronized int getMcuPower() {
        return interfacePower[MCU];
    }

    public synchronized boolean isPortOpen() {
        return portOpen;
    }

    public void registerListener(TestDataCallback cback) {
        listeners.add(cback);
    }

    public void unregisterListener(TestDataCallback cback) {
        listeners.removeIf(listener -> listener.asBinder() == cback.asBinder());
    }

    /** The serial port opens and closes only while the MCU interface is powered. */
    public synchronized int oPenOrCloseSerialPort(int flag, int state) {
        if (flag != 1 || interfacePower[MCU] != 1) {
            return -1;
        }
        portOpen = state == 1;
        line.clear();
        return 0;
    }

    public long icconioctl(int cmd, long value) {
        int[][] railCommands = {
                {ICcon.IOCTRL_PCIE_POWERON1, ICcon.IOCTRL_PCIE_POWEROFF1},
                {ICcon.IOCTRL_PCIE_3V3_POWERON1, ICcon.IOCTRL_PCIE_3V3_POWEROFF1},
                {ICcon.IOCTRL_PCIE_8V4_POWERON1, ICcon.IOCTRL_PCIE_8V4_POWEROFF1},
                {ICcon.IOCTRL_PCIE_UART_PORT_ON1, ICcon.IOCTRL_PCIE_UART_PORT_OFF1},
                {ICcon.IOCTRL_PCIE_PWR_EN_ON, ICcon.IOCTRL_PCIE_PWR_EN_OFF}};
        // per pin 68, 93, 94: set low, set high, make input, read
        int[][] gpioCommands = {
                {ICcon.IOCTRL_PCIE_SETGPIO_STATUS11_GPIO68LOW, ICcon.IOCTRL_PCIE_SETGPIO_STATUS12_GPIO68HIGH,
                        ICcon.IOCTRL_PCIE_SETGPIO_STATUS17_GPIO68_INPUT, ICcon.IOCTRL_PCIE_GETGPIO_STATUS11_GPIO68},
                {ICcon.IOCTRL_PCIE_SETGPIO_STATUS13_GPIO93LOW, ICcon.IOCTRL_PCIE_SETGPIO_STATUS14_GPIO93HIGH,
                        ICcon.IOCTRL_PCIE_SETGPIO_STATUS18_GPIO93_INPUT, ICcon.IOCTRL_PCIE_GETGPIO_STATUS12_GPIO93},
                {ICcon.IOCTRL_PCIE_SETGPIO_STATUS15_GPIO94LOW, ICcon.IOCTRL_PCIE_SETGPIO_STATUS16_GPIO94HIGH,
                        ICcon.IOCTRL_PCIE_SETGPIO_STATUS19_GPIO94_INPUT, ICcon.IOCTRL_PCIE_GETGPIO_STATUS13_GPIO94}};
        synchronized (this) {
            for (int[] rail : railCommands) {
                if (cmd == rail[0] || cmd == rail[1]) {
                    rails.put(rail[0], cmd == rail[0] ? 1 : 0);
                    return 1;
                }
            }
            // the switch reports whether the UART port is switched to the module
            if (cmd == ICcon.IOCTRL_SWITCHER_GET_STATUS1) {
                return rails.getOrDefault(ICcon.IOCTRL_PCIE_UART_PORT_ON1, 0);
            }
            for (int pin = 0; pin < gpioCommands.length; pin++) {
                int[] commands = gpioCommands[pin];
                if (cmd == commands[0] || cmd == commands[1]) {
                    gpioLevels[pin] = cmd == commands[1] ? 1 : 0;
                    return 1;
                } else if (cmd == commands[2]) {
                    return 1;
                } else if (cmd == commands[3]) {
                    return gpioLevels[pin];
                }
            }
        }
        return -1;
    }

    /** Flag 6 turns the service's debug output on, 7 off. */
    public int iccontcflush(int flag) {
        if (flag != 6 && flag != 7) {
            return -1;
        }
        debug = flag == 6;
        return 0;
    }

    public int MCU_interface_power(int flag) {
        return switchInterface(MCU, flag);
    }

    public int PCI_interface_power(int flag) {
        return switchInterface(PCI, flag);
    }

    /** Powering the MCU interface off closes the serial port. */
    private int switchInterface(int which, int flag) {
        synchronized (this) {
            if (flag != 0 && flag != 1) {
                return -1;
            }
            if (interfacePower[which] == flag) {
                return 0;
            }
            interfacePower[which] = flag;
            if (which == MCU && flag == 0) {
                portOpen = false;
            }
        }
        tellListeners(flag);
        return 0;
    }

    private void tellListeners(int state) {
        for (TestDataCallback listener : listeners) {
            try {
                listener.onCallback(state);
            } catch (RemoteException e) {
                listeners.remove(listener);
            }
        }
    }

    public synchronized int ICC_select_sock(int sock) {
        socket = sock;
        return 0;
    }

    /** The answer to reset names the selected socket. */
    public synchronized int Original_ICC_cpucard_ATR(byte[] cmd, byte[] response, int arg1, int arg2, int arg3, int arg4) {
        if (!moduleOpen || response.length < 2) {
            return -1;
        }
        response[0] = 0x3B;
        response[1] = (byte) socket;
        return 2;
    }

    /**
     * Command 6 writes length bytes of input to the serial line as one burst, command 7 reads up
     * to length bytes of the oldest burst, waiting up to timeout ms for one. Any other command is
     * an APDU to the card, answered with its own bytes and status 90 00.
     */
    public int Original_ICC_Command(int command, int length, int timeout, int arg1, int arg2, int arg3, byte[] input, byte[] output) {
        if (command == 6 || command == 7) {
            try {
                return command == 6 ? writeLine(Arrays.copyOf(input, Math.min(length, input.length)))
                        : readLine(length, timeout, output);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        int count = Math.min(length, input.length);
        if (!moduleOpen || count + 2 > output.length) {
            return -1;
        }
        System.arraycopy(input, 0, output, 0, count);
        output[count] = (byte) 0x90;
        output[count + 1] = 0x00;
        return count + 2;
    }

    private synchronized int writeLine(byte[] burst) {
        if (!portOpen) {
            return -1;
        }
        if (burst.length > 0) {
            line.add(burst);
            notifyAll();
        }
        return burst.length;
    }

    private synchronized int readLine(int length, int timeout, byte[] output) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (portOpen && line.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        if (!portOpen) {
            return -1;
        }
        byte[] burst = line.poll();
        if (burst == null) {
            return 0;
        }
        int count = Math.min(Math.min(length, burst.length), output.length);
        System.arraycopy(burst, 0, output, 0, count);
        if (count < burst.length) {
            line.addFirst(Arrays.copyOfRange(burst, count, burst.length));
        }
        return count;
    }

    public int ICC_get_version(byte[] version) {
        byte[] name = "PSAM-STANDIN-1.0".getBytes();
        int count = Math.min(name.length, version.length);
        System.arraycopy(name, 0, version, 0, count);
        return count;
    }

    /**
     * Command 26 takes the rate from data[0..3], least significant first, and replies in data with
     * 0x1B at index 2 when it accepts it; command 28 replies with 0x1D at index 2 and the rate in
     * bytes 5 to 8.
     */
    public synchronized int PCI_Switching_State(byte[] data, int command) {
        if (command == 26 && data.length >= 4) {
            int requested = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
            Arrays.fill(data, (byte) 0);
            if (requested > 0) {
                rate = requested;
                data[2] = 0x1B;
            }
            return data.length;
        } else if (command == 28 && data.length >= 9) {
            Arrays.fill(data, (byte) 0);
            data[2] = 0x1D;
            for (int i = 0; i < 4; i++) {
                data[5 + i] = (byte) (rate >> (8 * i));
            }
            return 9;
        }
        return -1;
    }

    public synchronized int ICC_Mcuupdate() {
        return interfacePower[MCU] == 1 ? 0 : -1;
    }

    public synchronized int SAM_Reset(byte[] buf1, byte[] buf2, byte[] buf3) {
        return Original_ICC_cpucard_ATR(null, buf1, 0, 0, 0, 0) > 0 ? 0 : -1;
    }

    /** Stores the SAM's key; encryption and decryption XOR the data with it. */
    public synchronized int SAM_Write_Info(byte[] info, int length) {
        samKey = Arrays.copyOf(info, Math.min(length, info.length));
        return 0;
    }

    public int SAM_Encrypt_Data(byte[] input, long inputLength, byte[] output, long[] outputLength) {
        return samXor(input, inputLength, output, outputLength);
    }

    public int SAM_Decrypt_Data(byte[] input, long inputLength, byte[] output, long[] outputLength) {
        return samXor(input, inputLength, output, outputLength);
    }

    public int SAM_Decrypt_ThrData(byte[] input, long inputLength, byte[] output, long[] outputLength) {
        return samXor(input, inputLength, output, outputLength);
    }

    private synchronized int samXor(byte[] input, long inputLength, byte[] output, long[] outputLength) {
        if (!moduleOpen || samKey.length == 0 || inputLength > Math.min(input.length, output.length)) {
            return -1;
        }
        for (int i = 0; i < inputLength; i++) {
            output[i] = (byte) (input[i] ^ samKey[i % samKey.length]);
        }
        outputLength[0] = inputLength;
        return 0;
    }

    public synchronized int IC_Close() {
        moduleOpen = false;
        return 0;
    }

    public synchronized int IC_ModuleOpen() {
        moduleOpen = true;
        return 0;
    }

    public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble) {
    }
}
