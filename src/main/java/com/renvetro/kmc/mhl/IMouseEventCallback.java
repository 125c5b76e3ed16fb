/*
 * Defines a one-way Binder callback that delivers one mouse event as a type code, x and y
 * coordinates and two long timestamps, using the same Stub and Proxy split as IEventService. The
 * sender calls update on a Proxy, which writes the five values in order and sends them without
 * waiting. The receiving Stub reads them back in that order and calls its own update. No reply is
 * sent, so the sender learns of neither results nor exceptions from the receiver.
 */
package com.renvetro.kmc.mhl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMouseEventCallback extends IInterface {
    void update(int type, int x, int y, long downTime, long eventTime)
            throws RemoteException;

    abstract class Stub extends Binder implements IMouseEventCallback {
        private static final String DESCRIPTOR =
                "com.renvetro.kmc.mhl.IMouseEventCallback";
        /**
         * This is the only code handled besides the framework's interface query, and it must match
         * the number the proxy sends.
         */
        static final int TRANSACTION_update = 1;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IMouseEventCallback interface,
         * generating a proxy if needed.
         */
        public static IMouseEventCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMouseEventCallback))) {
                return ((IMouseEventCallback) iin);
            }
            return new IMouseEventCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_update: {
                data.enforceInterface(DESCRIPTOR);
                // Reads must follow the proxy's write order exactly: three ints, then two longs.
                // Swapping any pair would silently mix up coordinates or timestamps.
                int _arg0;
                _arg0 = data.readInt();
                int _arg1;
                _arg1 = data.readInt();
                int _arg2;
                _arg2 = data.readInt();
                long _arg3;
                _arg3 = data.readLong();
                long _arg4;
                _arg4 = data.readLong();
                this.update(_arg0, _arg1, _arg2, _arg3, _arg4);
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMouseEventCallback {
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
            public void update(int type, int x, int y, long downTime, long eventTime)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    data.writeInt(x);
                    data.writeInt(y);
                    data.writeLong(downTime);
                    data.writeLong(eventTime);
                    // One-way, so transact returns at once and a slow receiver does not hold up
                    // the thread reporting events.
                    mRemote.transact(Stub.TRANSACTION_update, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
