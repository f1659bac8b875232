/*
 * Checks that calls made through the Proxy reach a PsamService and bring back what it wrote. That
 * covers the callback, int results, arrays filled in place, the long ioctl answer and the SAM
 * output with its length. Forcing the Proxy path is the point, since a local Stub would be called
 * directly and no Parcel would be read back.
 */
package com.pelrilia.androidipc.aidl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.sdk.devicemanager.ICcon;
import com.sdk.devicemanager.stubs.PsamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyAidlInterfaceTest {

    @Test
    public void proxyBringsBackWhatTheServiceFilled() throws RemoteException {
        PsamService service = new PsamService();
        // a binder that is not local, as the service in another process is to its caller
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.onTransact(code, data, reply, flags);
            }
        };
        MyAidlInterface proxy = MyAidlInterface.Stub.asInterface(remote);
        assertNotSame(service, proxy);

        // A one-element array, so the callback can store the state it is handed and the test can
        // read it after the call returns.
        int[] told = {-1};
        proxy.registerListener(new TestDataCallback.Stub() {
            @Override
            public void onCallback(int state) {
                told[0] = state;
            }
        });
        assertEquals(0, proxy.MCU_interface_power(1));
        assertEquals(1, told[0]);
        assertEquals(0, proxy.oPenOrCloseSerialPort(1, 1));
        byte[] sent = {1, 2, 3};
        // The first call sends three bytes and the second reads them back into a 512-byte buffer,
        // of which only the first three are compared.
        assertEquals(3, proxy.Original_ICC_Command(6, 3, 100, 0, 0, 0xFF, sent, new byte[80]));
        byte[] received = new byte[512];
        assertEquals(3, proxy.Original_ICC_Command(7, 3, 100, 0, 0, 0xFF, new byte[1], received));
        assertArrayEquals(sent, Arrays.copyOf(received, 3));

        byte[] state = new byte[9];
        assertEquals(9, proxy.PCI_Switching_State(state, 28));
        assertEquals(0x1D, state[2]);
        assertEquals(1L, proxy.icconioctl(ICcon.IOCTRL_PCIE_PWR_EN_ON, 0));

        assertEquals(0, proxy.IC_ModuleOpen());
        assertEquals(0, proxy.SAM_Write_Info(new byte[]{0x0F}, 1));
        byte[] output = new byte[2];
        long[] outputLength = new long[1];
        assertEquals(0, proxy.SAM_Encrypt_Data(new byte[]{(byte) 0xF0, 0x0F}, 2, output, outputLength));
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x00}, output);
        assertEquals(2, outputLength[0]);
    }
}
