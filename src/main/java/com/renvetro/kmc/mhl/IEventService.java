/*
 * Defines a Binder interface for controlling an event service across processes, plus the Stub and
 * Proxy pair that carries its calls. A caller gets an IEventService from asInterface. That returns
 * the local Stub implementation when the binder lives in this process and a Proxy otherwise. Each
 * Proxy method writes the interface token and its arguments into a Parcel and sends a numbered
 * transaction. The service's Stub.onTransact checks the token, reads the arguments in the same
 * order and calls the matching abstract method. start, stop and setMouseEventCallback are sent
 * one-way with no reply, while isConnected and getRunningState wait for a reply carrying a status
 * and an int-encoded boolean.
 */
package com.renvetro.kmc.mhl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEventService extends IInterface {
    void start() throws RemoteException;

    void stop() throws RemoteException;

    void setMouseEventCallback(IMouseEventCallback callback)
            throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean getRunningState() throws RemoteException;

    abstract class Stub extends Binder implements IEventService {
        /**
         * Every proxy call writes this token and the stub checks it, so both sides must use the
         * same string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR =
                "com.renvetro.kmc.mhl.IEventService";
        /**
         * Transaction codes name the method on the wire. The Stub and a remote Proxy must agree on
         * each number, so renumbering breaks peers built against the old values.
         */
        static final int TRANSACTION_start = 1;
        static final int TRANSACTION_stop = 2;
        static final int TRANSACTION_setMouseEventCallback = 3;
        static final int TRANSACTION_isConnected = 4;
        static final int TRANSACTION_getRunningState = 5;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IEventService interface,
         * generating a proxy if needed.
         */
        public static IEventService asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy. On the stub side this turns a null
            // callback sent by the proxy back into null.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the object attached in the constructor when the binder
            // is in this process, so local calls skip parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IEventService))) {
                return ((IEventService) iin);
            }
            return new IEventService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
            // Answers the framework's query for which interface this binder implements.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_start: {
                // One-way calls write nothing to reply, because the proxy sends them with a null
                // reply parcel.
                data.enforceInterface(DESCRIPTOR);
                this.start();
                return true;
            }
            case TRANSACTION_stop: {
                data.enforceInterface(DESCRIPTOR);
                this.stop();
                return true;
            }
            case TRANSACTION_setMouseEventCallback: {
                data.enforceInterface(DESCRIPTOR);
                // A null binder written by the proxy arrives here as a null callback.
                IMouseEventCallback callback = IMouseEventCallback.Stub
                        .asInterface(data.readStrongBinder());
                this.setMouseEventCallback(callback);
                return true;
            }
            case TRANSACTION_isConnected: {
                data.enforceInterface(DESCRIPTOR);
                boolean result = this.isConnected();
                // The proxy calls readException before reading the int, so the no-exception marker
                // must come before the value. True is sent as 1 and false as 0.
                reply.writeNoException();
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_getRunningState: {
                data.enforceInterface(DESCRIPTOR);
                boolean result = this.getRunningState();
                reply.writeNoException();
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IEventService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void start() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY returns without waiting for the service, so failures inside
                    // start are not reported back to this caller.
                    mRemote.transact(Stub.TRANSACTION_start, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stop, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void setMouseEventCallback(IMouseEventCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // asBinder of a local Stub is the Stub itself, so the service receives a
                    // binder it can call back through. A null callback is written as a null
                    // binder.
                    data.writeStrongBinder((((callback != null)) ? (callback
                            .asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_setMouseEventCallback,
                            data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking call that fills reply.
                    mRemote.transact(Stub.TRANSACTION_isConnected, data, reply,
                            0);
                    reply.readException();
                    // Any nonzero int reads as true, which matches the 1 or 0 the stub writes.
                    result = ((0 != reply.readInt()));
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean getRunningState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRunningState, data,
                            reply, 0);
                    reply.readException();
                    result = ((0 != reply.readInt()));
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
