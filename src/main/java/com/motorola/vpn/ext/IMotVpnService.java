/*
 * Defines a Binder IPC contract of three calls, each sending strings to a VPN service and getting
 * back an int status code, and supplies both ends of it. Callers turn an IBinder into the
 * interface with Stub.asInterface, which returns the local object when the binder lives in the
 * same process and a Proxy otherwise. The Proxy writes the interface token and arguments into a
 * Parcel, sends them under a transaction code, then reads back a possible exception and the int.
 * The Stub's onTransact reads the same fields in the same order and calls the service's
 * implementation.
 */
package com.motorola.vpn.ext;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMotVpnService extends IInterface {
    int setVpnProperties(String[] strArr, String[] strArr2) throws RemoteException;

    int setVpnProperty(String str, String str2) throws RemoteException;

    int setVpnStatus(String str) throws RemoteException;

    public static abstract class Stub extends Binder implements IMotVpnService {
        private static final String DESCRIPTOR = "com.motorola.vpn.ext.IMotVpnService";
        /**
         * Transaction codes sent by Proxy and matched by literal cases in onTransact; changing one
         * means changing both sides, and the codes must stay distinct.
         */
        static final int TRANSACTION_setVpnProperties = 2;
        static final int TRANSACTION_setVpnProperty = 1;
        static final int TRANSACTION_setVpnStatus = 3;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it for same-process callers, so those calls skip Parcel marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMotVpnService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface of some other type still falls back to a Proxy, so a mismatched
            // object is never cast.
            if (iin == null || !(iin instanceof IMotVpnService)) {
                return new Proxy(obj);
            }
            return (IMotVpnService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int _result;
            switch (code) {
                case 1:
                    // Each case checks the interface token the Proxy wrote first, then reads
                    // arguments in the order they were written; writeNoException goes before the
                    // result so that readException on the calling side finds the status header.
                    data.enforceInterface(DESCRIPTOR);
                    _result = setVpnProperty(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    _result = setVpnProperties(data.createStringArray(), data.createStringArray());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    _result = setVpnStatus(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                // This code replies with just the descriptor, without checking a token, so a
                // caller can ask which interface the binder serves.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMotVpnService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public int setVpnProperty(String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Token first, then key and value, in the order case 1 of onTransact reads
                    // them. readException rethrows a failure reported by the remote side, and the
                    // finally block returns both Parcels to the pool even then.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(value);
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setVpnProperties(String[] keys, String[] values) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStringArray(keys);
                    _data.writeStringArray(values);
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int setVpnStatus(String status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(status);
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
