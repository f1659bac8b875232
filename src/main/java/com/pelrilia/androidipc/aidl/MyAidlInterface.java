/*
 * Declares the calls of the pcie_psam_service and carries them across processes. Stub takes a
 * transaction code with its arguments in a Parcel, calls the matching abstract method and writes
 * the result back. Proxy, which asInterface hands out for a binder in another process, writes the
 * arguments, transacts and reads the reply. Each call's code and the order of values in its
 * request and reply must agree between Stub.onTransact and the Proxy method, since neither side
 * checks types. Arrays the service fills come back after the int result and are copied into the
 * caller's own arrays, so those arrays act as in-out buffers.
 */
package com.pelrilia.androidipc.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the pcie_psam_service. Arrays that the service fills travel both ways, so a
 * caller in another process reads them back after the call.
 */
public interface MyAidlInterface extends IInterface {

    void registerListener(TestDataCallback cback) throws RemoteException;

    void unregisterListener(TestDataCallback cback) throws RemoteException;

    int oPenOrCloseSerialPort(int flag, int state) throws RemoteException;

    long icconioctl(int cmd, long value) throws RemoteException;

    int iccontcflush(int flag) throws RemoteException;

    int MCU_interface_power(int flag) throws RemoteException;

    int PCI_interface_power(int flag) throws RemoteException;

    int ICC_select_sock(int sock) throws RemoteException;

    /**
     * Both arrays come back in the reply, cmd first, and are copied over the caller's arrays.
     */
    int Original_ICC_cpucard_ATR(byte[] cmd, byte[] response, int arg1, int arg2, int arg3, int arg4) throws RemoteException;

    /**
     * Both input and output travel back after the result, in that order, so either one may be
     * changed by the service.
     */
    int Original_ICC_Command(int command, int length, int timeout, int arg1, int arg2, int arg3, byte[] input, byte[] output) throws RemoteException;

    int ICC_get_version(byte[] version) throws RemoteException;

    int PCI_Switching_State(byte[] data, int command) throws RemoteException;

    int ICC_Mcuupdate() throws RemoteException;

    int SAM_Reset(byte[] buf1, byte[] buf2, byte[] buf3) throws RemoteException;

    int SAM_Write_Info(byte[] info, int length) throws RemoteException;

    /**
     * Only output and outputLength are written back; input goes one way.
     */
    int SAM_Encrypt_Data(byte[] input, long inputLength, byte[] output, long[] outputLength) throws RemoteException;

    int SAM_Decrypt_Data(byte[] input, long inputLength, byte[] output, long[] outputLength) throws RemoteException;

    int SAM_Decrypt_ThrData(byte[] input, long inputLength, byte[] output, long[] outputLength) throws RemoteException;

    int IC_Close() throws RemoteException;

    int IC_ModuleOpen() throws RemoteException;

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble) throws RemoteException;

    public static abstract class Stub extends Binder implements MyAidlInterface {
        private static final String DESCRIPTOR = "com.pelrilia.androidipc.aidl.MyAidlInterface";
        /**
         * Codes run contiguously from 1 to 21. The range check in onTransact uses the first and
         * last, so a new call needs a code inside that range or moved bounds, and Proxy must send
         * the same number.
         */
        private static final int TRANSACTION_registerListener = 1;
        private static final int TRANSACTION_unregisterListener = 2;
        private static final int TRANSACTION_oPenOrCloseSerialPort = 3;
        private static final int TRANSACTION_icconioctl = 4;
        private static final int TRANSACTION_iccontcflush = 5;
        private static final int TRANSACTION_MCU_interface_power = 6;
        private static final int TRANSACTION_PCI_interface_power = 7;
        private static final int TRANSACTION_ICC_select_sock = 8;
        private static final int TRANSACTION_Original_ICC_cpucard_ATR = 9;
        private static final int TRANSACTION_Original_ICC_Command = 10;
        private static final int TRANSACTION_ICC_get_version = 11;
        private static final int TRANSACTION_PCI_Switching_State = 12;
        private static final int TRANSACTION_ICC_Mcuupdate = 13;
        private static final int TRANSACTION_SAM_Reset = 14;
        private static final int TRANSACTION_SAM_Write_Info = 15;
        private static final int TRANSACTION_SAM_Encrypt_Data = 16;
        private static final int TRANSACTION_SAM_Decrypt_Data = 17;
        private static final int TRANSACTION_SAM_Decrypt_ThrData = 18;
        private static final int TRANSACTION_IC_Close = 19;
        private static final int TRANSACTION_IC_ModuleOpen = 20;
        private static final int TRANSACTION_basicTypes = 21;

        /**
         * attachInterface records this object under DESCRIPTOR, which is what lets asInterface
         * find it through queryLocalInterface in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the Stub itself when the binder is local and of this
         * type. Otherwise it returns a Proxy that marshals each call, so in-process callers get
         * direct calls and others get Parcel round trips.
         */
        public static MyAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
                return iIn != null && iIn instanceof MyAidlInterface ? (MyAidlInterface) iIn : new Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Decodes one call: the interface query first, unknown codes to Binder, then the token
         * check and dispatch by code. Every handled code writes the no-exception header before its
         * result, which Proxy.call consumes with readException.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks which interface this binder implements. It carries no
            // token, so it is answered before enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..21 go to Binder's own handling, which covers system codes such as
            // ping and dump, before any token is demanded.
            if (code < TRANSACTION_registerListener || code > TRANSACTION_basicTypes) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the token that Proxy.request wrote; a caller that sent another descriptor is
            // rejected here before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            // Shared across cases; each case assigns what it uses before reading it.
            byte[] a;
            byte[] b;
            byte[] c;
            long[] outputLength;
            switch (code) {
                case TRANSACTION_registerListener:
                    registerListener(TestDataCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterListener:
                    unregisterListener(TestDataCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_icconioctl: {
                    // Arguments are read in the order Proxy.icconioctl writes them, int then long,
                    // and the answer is a long rather than an int.
                    long result = icconioctl(data.readInt(), data.readLong());
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_basicTypes:
                    // The boolean crosses as an int, so any nonzero value reads as true.
                    basicTypes(data.readInt(), data.readLong(), data.readInt() != 0, data.readFloat(), data.readDouble());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_Original_ICC_cpucard_ATR: {
                    a = data.createByteArray();
                    b = data.createByteArray();
                    // The four ints are read left to right after both arrays, matching the Proxy's
                    // write order. Both arrays are written back after the call so the caller sees
                    // what the service put in them.
                    int result = Original_ICC_cpucard_ATR(a, b, data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(a);
                    reply.writeByteArray(b);
                    return true;
                }
                case TRANSACTION_Original_ICC_Command: {
                    // Here six ints come before the two arrays, the reverse of the ATR layout.
                    // Reordering either side's reads or writes would shift every later value.
                    int command = data.readInt();
                    int length = data.readInt();
                    int timeout = data.readInt();
                    int arg1 = data.readInt();
                    int arg2 = data.readInt();
                    int arg3 = data.readInt();
                    a = data.createByteArray();
                    b = data.createByteArray();
                    int result = Original_ICC_Command(command, length, timeout, arg1, arg2, arg3, a, b);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(a);
                    reply.writeByteArray(b);
                    return true;
                }
                case TRANSACTION_SAM_Reset: {
                    // All three buffers return in order, to be refilled into buf1, buf2 and buf3
                    // by the Proxy.
                    a = data.createByteArray();
                    b = data.createByteArray();
                    c = data.createByteArray();
                    int result = SAM_Reset(a, b, c);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(a);
                    reply.writeByteArray(b);
                    reply.writeByteArray(c);
                    return true;
                }
                case TRANSACTION_SAM_Encrypt_Data:
                case TRANSACTION_SAM_Decrypt_Data:
                case TRANSACTION_SAM_Decrypt_ThrData: {
                    // The three SAM data calls share one layout and differ only in the method the
                    // code selects. For example, code 17 reaches SAM_Decrypt_Data and 18 falls
                    // through to SAM_Decrypt_ThrData.
                    a = data.createByteArray();
                    long inputLength = data.readLong();
                    b = data.createByteArray();
                    outputLength = data.createLongArray();
                    int result = code == TRANSACTION_SAM_Encrypt_Data ? SAM_Encrypt_Data(a, inputLength, b, outputLength)
                            : code == TRANSACTION_SAM_Decrypt_Data ? SAM_Decrypt_Data(a, inputLength, b, outputLength)
                            : SAM_Decrypt_ThrData(a, inputLength, b, outputLength);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // Input is not written back, only output and then outputLength, the order
                    // samData reads them.
                    reply.writeByteArray(b);
                    reply.writeLongArray(outputLength);
                    return true;
                }
                default: {
                    // calls that answer an int and take ints, with at most one array that the
                    // service may fill
                    int result;
                    // Stays null for calls that take no array, so for them the reply carries just
                    // the int.
                    a = null;
                    switch (code) {
                        case TRANSACTION_oPenOrCloseSerialPort:
                            result = oPenOrCloseSerialPort(data.readInt(), data.readInt());
                            break;
                        case TRANSACTION_iccontcflush:
                            result = iccontcflush(data.readInt());
                            break;
                        case TRANSACTION_MCU_interface_power:
                            result = MCU_interface_power(data.readInt());
                            break;
                        case TRANSACTION_PCI_interface_power:
                            result = PCI_interface_power(data.readInt());
                            break;
                        case TRANSACTION_ICC_select_sock:
                            result = ICC_select_sock(data.readInt());
                            break;
                        case TRANSACTION_ICC_get_version:
                            a = data.createByteArray();
                            result = ICC_get_version(a);
                            break;
                        case TRANSACTION_PCI_Switching_State:
                            a = data.createByteArray();
                            result = PCI_Switching_State(a, data.readInt());
                            break;
                        case TRANSACTION_ICC_Mcuupdate:
                            result = ICC_Mcuupdate();
                            break;
                        case TRANSACTION_SAM_Write_Info:
                            a = data.createByteArray();
                            result = SAM_Write_Info(a, data.readInt());
                            break;
                        case TRANSACTION_IC_Close:
                            result = IC_Close();
                            break;
                        // Every other code in range has its own case above, so only
                        // TRANSACTION_IC_ModuleOpen (20) arrives here.
                        default:
                            result = IC_ModuleOpen();
                            break;
                    }
                    reply.writeNoException();
                    reply.writeInt(result);
                    // Only ICC_get_version, PCI_Switching_State and SAM_Write_Info set a, and each
                    // of their Proxy methods reads exactly that one array back.
                    if (a != null) {
                        reply.writeByteArray(a);
                    }
                    return true;
                }
            }
        }

        /**
         * Each method builds a request, transacts and reads the reply in the same order Stub wrote
         * it.
         */
        private static class Proxy implements MyAidlInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Starts every request with the token that Stub.onTransact checks with
             * enforceInterface.
             */
            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                return data;
            }

            /** Sends the request and answers the reply, read past its exception header. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // The request is always recycled here. On success the reply goes to the caller,
                // who must recycle it. On failure, including an exception readException rebuilds
                // from the service side, the reply is recycled before the exception propagates.
                Parcel reply = Parcel.obtain();
                try {
                    // Flag 0 makes the call wait for the service's reply rather than being
                    // one-way.
                    this.remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /** Reads the int result, then refills each given array from the reply. */
            private static int result(Parcel reply, byte[]... arrays) {
                try {
                    int result = reply.readInt();
                    for (byte[] array : arrays) {
                        // Reading into an existing array needs the reply's length to equal the
                        // array's, and Stub writes back the same arrays it decoded from this
                        // request. For example, ICC_get_version(new byte[16]) gets back the int
                        // and then 16 bytes copied over the caller's array.
                        reply.readByteArray(array);
                    }
                    return result;
                } finally {
                    // Recycles the reply in every case, so callers of result must not touch it
                    // afterwards.
                    reply.recycle();
                }
            }

            /**
             * Writes the ints in argument order, so oPenOrCloseSerialPort(1, 1) sends 1 and then
             * 1; no arrays are read back.
             */
            private int intCall(int code, int... args) throws RemoteException {
                Parcel data = request();
                for (int arg : args) {
                    data.writeInt(arg);
                }
                return result(call(code, data));
            }

            /**
             * The request order is input, inputLength, output, outputLength, and the reply is read
             * as result, output, outputLength. This matches the shared SAM case in onTransact.
             */
            private int samData(int code, byte[] input, long inputLength, byte[] output, long[] outputLength) throws RemoteException {
                Parcel data = request();
                data.writeByteArray(input);
                data.writeLong(inputLength);
                data.writeByteArray(output);
                data.writeLongArray(outputLength);
                Parcel reply = call(code, data);
                try {
                    int result = reply.readInt();
                    reply.readByteArray(output);
                    reply.readLongArray(outputLength);
                    return result;
                } finally {
                    reply.recycle();
                }
            }

            private void listenerCall(int code, TestDataCallback cback) throws RemoteException {
                Parcel data = request();
                // Sends a null binder when no callback is given.
                data.writeStrongBinder(cback != null ? cback.asBinder() : null);
                // Nothing past the exception header is read from the reply, so it is recycled
                // right away.
                call(code, data).recycle();
            }

            public void registerListener(TestDataCallback cback) throws RemoteException {
                listenerCall(Stub.TRANSACTION_registerListener, cback);
            }

            public void unregisterListener(TestDataCallback cback) throws RemoteException {
                listenerCall(Stub.TRANSACTION_unregisterListener, cback);
            }

            public int oPenOrCloseSerialPort(int flag, int state) throws RemoteException {
                return intCall(Stub.TRANSACTION_oPenOrCloseSerialPort, flag, state);
            }

            public long icconioctl(int cmd, long value) throws RemoteException {
                Parcel data = request();
                data.writeInt(cmd);
                data.writeLong(value);
                Parcel reply = call(Stub.TRANSACTION_icconioctl, data);
                try {
                    // Read as a long, unlike the int calls, to match Stub's writeLong.
                    return reply.readLong();
                } finally {
                    reply.recycle();
                }
            }

            public int iccontcflush(int flag) throws RemoteException {
                return intCall(Stub.TRANSACTION_iccontcflush, flag);
            }

            public int MCU_interface_power(int flag) throws RemoteException {
                return intCall(Stub.TRANSACTION_MCU_interface_power, flag);
            }

            public int PCI_interface_power(int flag) throws RemoteException {
                return intCall(Stub.TRANSACTION_PCI_interface_power, flag);
            }

            public int ICC_select_sock(int sock) throws RemoteException {
                return intCall(Stub.TRANSACTION_ICC_select_sock, sock);
            }

            public int Original_ICC_cpucard_ATR(byte[] cmd, byte[] response, int arg1, int arg2, int arg3, int arg4) throws RemoteException {
                Parcel data = request();
                data.writeByteArray(cmd);
                data.writeByteArray(response);
                data.writeInt(arg1);
                data.writeInt(arg2);
                data.writeInt(arg3);
                data.writeInt(arg4);
                // Both arrays are refilled, cmd before response, the order Stub writes them.
                return result(call(Stub.TRANSACTION_Original_ICC_cpucard_ATR, data), cmd, response);
            }

            public int Original_ICC_Command(int command, int length, int timeout, int arg1, int arg2, int arg3, byte[] input, byte[] output) throws RemoteException {
                Parcel data = request();
                data.writeInt(command);
                data.writeInt(length);
                data.writeInt(timeout);
                data.writeInt(arg1);
                data.writeInt(arg2);
                data.writeInt(arg3);
                data.writeByteArray(input);
                data.writeByteArray(output);
                return result(call(Stub.TRANSACTION_Original_ICC_Command, data), input, output);
            }

            public int ICC_get_version(byte[] version) throws RemoteException {
                Parcel data = request();
                data.writeByteArray(version);
                return result(call(Stub.TRANSACTION_ICC_get_version, data), version);
            }

            public int PCI_Switching_State(byte[] buffer, int command) throws RemoteException {
                Parcel data = request();
                data.writeByteArray(buffer);
                data.writeInt(command);
                return result(call(Stub.TRANSACTION_PCI_Switching_State, data), buffer);
            }

            public int ICC_Mcuupdate() throws RemoteException {
                return intCall(Stub.TRANSACTION_ICC_Mcuupdate);
            }

            public int SAM_Reset(byte[] buf1, byte[] buf2, byte[] buf3) throws RemoteException {
                Parcel data = request();
                data.writeByteArray(buf1);
                data.writeByteArray(buf2);
                data.writeByteArray(buf3);
                return result(call(Stub.TRANSACTION_SAM_Reset, data), buf1, buf2, buf3);
            }

            public int SAM_Write_Info(byte[] info, int length) throws RemoteException {
                Parcel data = request();
                data.writeByteArray(info);
                data.writeInt(length);
                return result(call(Stub.TRANSACTION_SAM_Write_Info, data), info);
            }

            public int SAM_Encrypt_Data(byte[] input, long inputLength, byte[] output, long[] outputLength) throws RemoteException {
                return samData(Stub.TRANSACTION_SAM_Encrypt_Data, input, inputLength, output, outputLength);
            }

            public int SAM_Decrypt_Data(byte[] input, long inputLength, byte[] output, long[] outputLength) throws RemoteException {
                return samData(Stub.TRANSACTION_SAM_Decrypt_Data, input, inputLength, output, outputLength);
            }

            public int SAM_Decrypt_ThrData(byte[] input, long inputLength, byte[] output, long[] outputLength) throws RemoteException {
                return samData(Stub.TRANSACTION_SAM_Decrypt_ThrData, input, inputLength, output, outputLength);
            }

            public int IC_Close() throws RemoteException {
                return intCall(Stub.TRANSACTION_IC_Close);
            }

            public int IC_ModuleOpen() throws RemoteException {
                return intCall(Stub.TRANSACTION_IC_ModuleOpen);
            }

            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble) throws RemoteException {
                Parcel data = request();
                data.writeInt(anInt);
                data.writeLong(aLong);
                // Encoded as 1 or 0; Stub treats any nonzero int as true.
                data.writeInt(aBoolean ? 1 : 0);
                data.writeFloat(aFloat);
                data.writeDouble(aDouble);
                call(Stub.TRANSACTION_basicTypes, data).recycle();
            }
        }
    }
}
