/*
 * Binder interface through which a client reads a progress value for a song id, the current song
 * id and an active flag from a service, and asks it to pause or resume. Stub is the service-side
 * base: implementations extend it, and onTransact decodes each transaction code, calls the
 * matching method and writes the result into the reply. Proxy is the client side: each method
 * writes the descriptor token and its arguments into a Parcel, blocks in transact and reads the
 * reply in the same order. asInterface chooses between the local object and a Proxy, so codes and
 * parcel order must match on both sides.
 */
package com.renvetro.kmc.analyzer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISongAnalyzer extends IInterface {
    int getProgress(long aSongId) throws RemoteException;

    long getCurrentSongId() throws RemoteException;

    boolean isActive() throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    abstract class Stub extends Binder implements ISongAnalyzer {
        private static final String DESCRIPTOR =
                "com.renvetro.kmc.analyzer.ISongAnalyzer";
        /**
         * The codes are shared by onTransact and Proxy; if only one side changed a number, calls
         * would reach the wrong method or fall through to Binder's default handling.
         */
        static final int TRANSACTION_getProgress = 1;
        static final int TRANSACTION_getCurrentSongId = 2;
        static final int TRANSACTION_isActive = 3;
        static final int TRANSACTION_pause = 4;
        static final int TRANSACTION_resume = 5;

        /**
         * attachInterface records this object under DESCRIPTOR, so queryLocalInterface in the same
         * process finds it and asInterface returns it directly.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process returns the implementation itself,
         * so its calls skip parceling; any other binder is wrapped in a new Proxy.
         */
        public static ISongAnalyzer asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISongAnalyzer))) {
                return ((ISongAnalyzer) iin);
            }
            return new ISongAnalyzer.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * For each known code this checks the interface token, reads arguments in the order Proxy
         * wrote them, calls the implementation, then writes the no-exception header before any
         * result.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
            // The framework's descriptor query is answered with DESCRIPTOR alone, without an
            // interface token check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_getProgress: {
                // enforceInterface throws SecurityException when the leading token is not
                // DESCRIPTOR, so a parcel meant for another interface never reaches getProgress.
                data.enforceInterface(DESCRIPTOR);
                long aSongId = data.readLong();
                int result = this.getProgress(aSongId);
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_getCurrentSongId: {
                data.enforceInterface(DESCRIPTOR);
                long result = this.getCurrentSongId();
                reply.writeNoException();
                reply.writeLong(result);
                return true;
            }
            case TRANSACTION_isActive: {
                data.enforceInterface(DESCRIPTOR);
                boolean result = this.isActive();
                reply.writeNoException();
                // A boolean travels as int 1 or 0; Proxy.isActive turns any nonzero value back
                // into true.
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_pause: {
                data.enforceInterface(DESCRIPTOR);
                this.pause();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_resume: {
                data.enforceInterface(DESCRIPTOR);
                this.resume();
                reply.writeNoException();
                return true;
            }
            }
            // Codes not matched above go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: holds the remote binder and turns each interface method into one blocking
         * transact call.
         */
        private static class Proxy implements ISongAnalyzer {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getProgress(long aSongId) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, so they go back
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result = 0;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(aSongId);
                    // Flag 0 makes a two-way call, so the reply is filled before transact returns.
                    mRemote.transact(Stub.TRANSACTION_getProgress, data, reply, 0);
                    // readException rethrows an exception the service wrote into the reply;
                    // otherwise it consumes the no-exception header so readInt sees the result.
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long getCurrentSongId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result = 0;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentSongId, data, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean isActive() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isActive, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void pause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // pause and resume send no arguments and read no result, yet still wait for
                    // the reply so a service-side exception reaches the caller.
                    mRemote.transact(Stub.TRANSACTION_pause, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resume() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resume, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
