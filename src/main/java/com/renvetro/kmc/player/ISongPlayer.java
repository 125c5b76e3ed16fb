/*
 * Binder interface through which a client drives a player service: it reads the selected index,
 * current song id, time code, play status, song id list and playlist id, and sends play, pause,
 * seek, stop, track up and down, and repeat, shuffle and sabi mode settings. Stub is the
 * service-side base whose onTransact maps each of fifteen transaction codes to its method, reading
 * arguments and writing results. Proxy is the client side, which writes each call into a Parcel
 * and blocks in transact until the reply can be read. asInterface returns the local object in the
 * same process and a Proxy otherwise, so both sides must agree on codes and on the order of values
 * in each Parcel.
 */
package com.renvetro.kmc.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls through a Proxy arrive at the implementation on a Binder thread, while calls on the local
 * object run on the caller's thread, so implementations see both.
 */
public interface ISongPlayer extends IInterface {
    int getCurrentSelectIndex() throws RemoteException;

    long getCurrentSongId() throws RemoteException;

    /**
     * The Async suffix does not change the transport: Proxy still waits for the boolean reply.
     */
    boolean playAsync() throws RemoteException;

    boolean pauseAsync() throws RemoteException;

    /**
     * The position travels as a long written after the token and read back by onTransact before
     * seekAsync is called.
     */
    boolean seekAsync(long aPosition) throws RemoteException;

    void stopAsync() throws RemoteException;

    long getCurrentTimeCode() throws RemoteException;

    int getCurrentPlayStatus() throws RemoteException;

    boolean trackUpAsync() throws RemoteException;

    boolean trackDownAsync() throws RemoteException;

    void setRepeatMode(int aMode) throws RemoteException;

    /**
     * Both values are sent in order, the flag as int 1 or 0 and then the long, and onTransact
     * reads them in that same order.
     */
    void setShuffleMode(boolean aMode, long aShuffleTime) throws RemoteException;

    void setSabiMode(boolean aMode) throws RemoteException;

    /**
     * Sent with writeLongArray and rebuilt with createLongArray, so a null array on the service
     * side comes back as null.
     */
    long[] getCurrentSongIdList() throws RemoteException;

    long getCurrentPlaylistId() throws RemoteException;

    /**
     * Service side: an implementation extends Stub and supplies every interface method, and
     * onTransact routes incoming calls to them.
     */
    abstract class Stub extends Binder implements ISongPlayer {
        private static final String DESCRIPTOR =
                "com.renvetro.kmc.player.ISongPlayer";
        /**
         * The numbers are positional: a Proxy and a Stub built with different numbering would call
         * the wrong method, for example code 5 reaching stopAsync instead of seekAsync.
         */
        static final int TRANSACTION_getCurrentSelectIndex = 1;
        static final int TRANSACTION_getCurrentSongId = 2;
        static final int TRANSACTION_playAsync = 3;
        static final int TRANSACTION_pauseAsync = 4;
        static final int TRANSACTION_seekAsync = 5;
        static final int TRANSACTION_stopAsync = 6;
        static final int TRANSACTION_getCurrentTimeCode = 7;
        static final int TRANSACTION_getCurrentPlayStatus = 8;
        static final int TRANSACTION_trackUpAsync = 9;
        static final int TRANSACTION_trackDownAsync = 10;
        static final int TRANSACTION_setRepeatMode = 11;
        static final int TRANSACTION_setShuffleMode = 12;
        static final int TRANSACTION_setSabiMode = 13;
        static final int TRANSACTION_getCurrentSongIdList = 14;
        static final int TRANSACTION_getCurrentPlaylistId = 15;

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface finds it for callers in
         * the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A local binder returns the implementation itself and skips
         * parceling; any other binder is wrapped in a new Proxy on each call.
         */
        public static ISongPlayer asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISongPlayer))) {
                return ((ISongPlayer) iin);
            }
            return new ISongPlayer.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the interface token, reads arguments in the order Proxy wrote them,
         * calls the method and writes the no-exception header before the result; without that
         * header Proxy's readException would take the result as the header.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
            // The framework's descriptor query needs only DESCRIPTOR in the reply.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_getCurrentSelectIndex: {
                // enforceInterface throws SecurityException on a token mismatch, so a parcel meant
                // for another interface never reaches the implementation.
                data.enforceInterface(DESCRIPTOR);
                int result = this.getCurrentSelectIndex();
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
            case TRANSACTION_playAsync: {
                data.enforceInterface(DESCRIPTOR);
                boolean result = this.playAsync();
                reply.writeNoException();
                // true is sent as 1 and false as 0; Proxy maps any nonzero int back to true.
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_pauseAsync: {
                data.enforceInterface(DESCRIPTOR);
                boolean result = this.pauseAsync();
                reply.writeNoException();
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_seekAsync: {
                data.enforceInterface(DESCRIPTOR);
                // The long is read from the same place Proxy.seekAsync wrote it, right after the
                // token.
                long aPosition = data.readLong();
                boolean result = this.seekAsync(aPosition);
                reply.writeNoException();
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_stopAsync: {
                data.enforceInterface(DESCRIPTOR);
                // Void methods reply with only the no-exception header, and the caller still waits
                // for it.
                this.stopAsync();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getCurrentTimeCode: {
                data.enforceInterface(DESCRIPTOR);
                long result = this.getCurrentTimeCode();
                reply.writeNoException();
                reply.writeLong(result);
                return true;
            }
            case TRANSACTION_getCurrentPlayStatus: {
                data.enforceInterface(DESCRIPTOR);
                int result = this.getCurrentPlayStatus();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_trackUpAsync: {
                data.enforceInterface(DESCRIPTOR);
                boolean result = this.trackUpAsync();
                reply.writeNoException();
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_trackDownAsync: {
                data.enforceInterface(DESCRIPTOR);
                boolean result = this.trackDownAsync();
                reply.writeNoException();
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_setRepeatMode: {
                data.enforceInterface(DESCRIPTOR);
                // The mode arrives as a raw int and reaches setRepeatMode without a range check.
                int aMode = data.readInt();
                this.setRepeatMode(aMode);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setShuffleMode: {
                data.enforceInterface(DESCRIPTOR);
                // Flag first, then time, matching the write order in Proxy.setShuffleMode.
                boolean aMode = (0 != data.readInt());
                long aShuffleTime = data.readLong();
                this.setShuffleMode(aMode, aShuffleTime);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setSabiMode: {
                data.enforceInterface(DESCRIPTOR);
                boolean aMode = (0 != data.readInt());
                this.setSabiMode(aMode);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getCurrentSongIdList: {
                data.enforceInterface(DESCRIPTOR);
                long[] result = this.getCurrentSongIdList();
                reply.writeNoException();
                // writeLongArray writes the length and then the elements, or -1 for null, which
                // createLongArray on the client turns back into null.
                reply.writeLongArray(result);
                return true;
            }
            case TRANSACTION_getCurrentPlaylistId: {
                data.enforceInterface(DESCRIPTOR);
                long result = this.getCurrentPlaylistId();
                reply.writeNoException();
                reply.writeLong(result);
                return true;
            }
            }
            // Other codes go to Binder's default, which handles the framework's own codes and
            // reports the rest as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: holds the remote binder and turns each method into one blocking transact
         * with its own request and reply parcels.
         */
        private static class Proxy implements ISongPlayer {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder rather than the Proxy, so it can be passed on
                // or compared.
                return mRemote;
            }

            @Override
            public int getCurrentSelectIndex() throws RemoteException {
                // Parcels come from the system pool and go back in finally, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result = 0;
                try {
                    // The token must come first because onTransact's enforceInterface checks it
                    // before reading anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes a two-way call: transact returns after the service has filled
                    // the reply, or throws RemoteException if the remote process has died.
                    mRemote.transact(Stub.TRANSACTION_getCurrentSelectIndex, data, reply, 0);
                    // readException rethrows an exception the service wrote into the reply;
                    // otherwise it consumes the header so readInt sees the result.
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
            public boolean playAsync() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_playAsync, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true, matching the 1 or 0 encoding in onTransact.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean pauseAsync() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_pauseAsync, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean seekAsync(long aPosition) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The position follows the token, where onTransact reads it with readLong.
                    data.writeLong(aPosition);
                    mRemote.transact(Stub.TRANSACTION_seekAsync, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void stopAsync() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopAsync, data, reply, 0);
                    // No result is read, but readException still passes a service-side exception
                    // on to the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getCurrentTimeCode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result = 0;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentTimeCode, data, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getCurrentPlayStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result = 0;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentPlayStatus, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean trackUpAsync() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_trackUpAsync, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean trackDownAsync() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_trackDownAsync, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void setRepeatMode(int aMode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The mode goes as a plain int and is not checked on either side.
                    data.writeInt(aMode);
                    mRemote.transact(Stub.TRANSACTION_setRepeatMode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setShuffleMode(boolean aMode, long aShuffleTime) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag as 1 or 0, then the time; swapping these writes would make onTransact
                    // read part of the long as the flag.
                    data.writeInt(((aMode) ? (1) : (0)));
                    data.writeLong(aShuffleTime);
                    mRemote.transact(Stub.TRANSACTION_setShuffleMode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSabiMode(boolean aMode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same 1 or 0 boolean encoding as the shuffle flag, with no other argument.
                    data.writeInt(((aMode) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_setSabiMode, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long[] getCurrentSongIdList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // result can stay null: createLongArray returns null when the service sent a null
                // array, so callers must handle null.
                long[] result = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentSongIdList, data, reply, 0);
                    reply.readException();
                    // createLongArray allocates an array from the length prefix and fills it, so a
                    // reply with length 3 and three ids gives a three-element array.
                    result = reply.createLongArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long getCurrentPlaylistId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result = 0;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentPlaylistId, data, reply, 0);
                    reply.readException();
                    // Read as a long, the same width onTransact wrote with writeLong.
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
