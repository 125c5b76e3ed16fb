package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.renvetro.kmc.mhl.MHLCmdConsts;
import com.renvetro.kmc.mhl.MHLCmdUtils;
import com.renvetro.mhl.commlib.internal.FrameReader;
import com.renvetro.mhl.commlib.internal.FrameWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the car head unit of MHL mode: it connects over Bluetooth RFCOMM to the server
 * socket the phone is accepting on (caught by the shadow below), sends MHL frames (CONNECT,
 * TOUCH, KEY, RUNNING_STATE, RESUME_APP, DISCONNECT) and collects the phone's reply frames.
 */
public class HeadUnit {
	private static volatile BluetoothServerSocket _accepting;

	private final BlockingQueue<byte[]> _replies = new LinkedBlockingQueue<>();
	private FrameWriter _writer;

	/** Forgets server sockets of earlier runs; make it before the phone starts listening. */
	public HeadUnit() {
		_accepting = null;
	}

	/** Connects as address to the socket the phone accepts on, waiting for one up to 5 s. */
	public HeadUnit connect(String address) throws Exception {
		BluetoothServerSocket server = null;
		for (int i = 0; i < 500 && (server = _accepting) == null; i++) {
			Thread.sleep(10);
		}
		if (server == null) {
			throw new IOException("phone is not listening");
		}
		_accepting = null;
		BluetoothSocket socket = shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		_writer = new FrameWriter(shadowOf(socket).getInputStreamFeeder());
		FrameReader reader = new FrameReader(shadowOf(socket).getOutputStreamSink());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					_replies.add(reader.read());
				}
			} catch (IOException e) {
				// link closed
			}
		});
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** Sends a command with its one-byte parameters. */
	public void send(int cmd, int... params) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(MHLCmdUtils.wordToByteArray(cmd));
		for (int p : params) {
			frame.write(p);
		}
		_writer.write(frame.toByteArray());
	}

	/** Sends a one-finger TOUCH frame: phase (MHL_TOUCH_STATE_*) at x, y. */
	public void touch(int phase, int x, int y) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(MHLCmdUtils.wordToByteArray(MHLCmdConsts.MHL_CMD_NOTIFY_TOUCH_INFO));
		frame.write(phase);
		long time = System.currentTimeMillis();
		frame.write(MHLCmdUtils.dwordToByteArray(time >> 32));
		frame.write(MHLCmdUtils.dwordToByteArray(time));
		frame.write(new byte[] { 1, 0 });
		frame.write(MHLCmdUtils.wordToByteArray(x));
		frame.write(MHLCmdUtils.wordToByteArray(y));
		_writer.write(frame.toByteArray());
	}

	/** The next reply frame of the phone, or null if none comes within ms. */
	public byte[] receive(long ms) throws InterruptedException {
		return _replies.poll(ms, TimeUnit.MILLISECONDS);
	}

	/** Catches the server socket the phone accepts on. */
	@Implements(BluetoothServerSocket.class)
	public static class ServerSocketShadow extends ShadowBluetoothServerSocket {
		@RealObject
		private BluetoothServerSocket _real;

		@Override
		@Implementation
		protected BluetoothSocket accept(int timeout) throws IOException {
			_accepting = _real;
			try {
				return super.accept(timeout);
			} finally {
				if (_accepting == _real) {
					_accepting = null;
				}
			}
		}
	}
}
