package soltevan.etc.oneinstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one running instance per main class. The first launch listens on 127.0.0.1 and writes
 * its port to a file in the temp folder; later launches hand their working folder and arguments
 * to it.
 */
public class OneInstance {

	/**
	 * Time a later launch waits for the running instance to accept and acknowledge the hand-over.
	 * The listeners' answer itself is awaited without a limit, since they may show a dialog.
	 */
	private static final int TIMEOUT = 2000;

	private static OneInstance instance = null;

	private final List<OneInstanceListener> listeners = new CopyOnWriteArrayList<OneInstanceListener>();

	OneInstance() {
	}

	public static synchronized OneInstance getInstance() {
		if (instance == null) {
			instance = new OneInstance();
		}
		return instance;
	}

	public void addListener(OneInstanceListener listener) {
		listeners.add(listener);
	}

	/**
	 * Hands the arguments to a running instance of mainClass, or becomes the running instance.
	 * 
	 * @return true if this is the running instance, otherwise what the running instance's
	 *         listeners returned
	 */
	public boolean register(Class<?> mainClass, String[] args) {
		String key = mainClass.getName();
		File portFile = getPortFile(mainClass);

		Boolean answer = handOver(key, portFile, args);
		if (answer != null) { return answer; }

		try {
			ServerSocket server = new ServerSocket(0, 50, getLoopback());
			Files.write(portFile.toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
			startDaemon(new Runnable() {
				public void run() {
					serve(key, server);
				}
			}, "OneInstance " + key);
		} catch (Throwable e) {
			// without the server this launch still runs, later launches just won't find it
			e.printStackTrace();
		}
		return true;
	}

	static File getPortFile(Class<?> mainClass) {
		return new File(System.getProperty("java.io.tmpdir"), "oneinstance-" + mainClass.getName() + ".port");
	}

	private static InetAddress getLoopback() throws IOException {
		return InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
	}

	/**
	 * @return the running instance's answer, or null if no running instance answered
	 */
	private Boolean handOver(String key, File portFile, String[] args) {
		if (!portFile.isFile()) { return null; }

		try (Socket socket = new Socket()) {
			int port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath()), StandardCharsets.US_ASCII).trim());
			socket.connect(new InetSocketAddress(getLoopback(), port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);

			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(key);
			out.writeUTF(new File(System.getProperty("user.dir")).getAbsolutePath());
			out.writeInt(args.length);
			for (String arg : args) {
				out.writeUTF(arg);
			}
			out.flush();

			// the running instance repeats the key, so an unrelated program on a reused port is not taken for it
			DataInputStream in = new DataInputStream(socket.getInputStream());
			if (!key.equals(in.readUTF())) { return null; }
			socket.setSoTimeout(0);
			return in.readBoolean();
		} catch (Throwable e) {
			System.out.println("No running instance answered: " + e);
			return null;
		}
	}

	private void serve(String key, ServerSocket server) {
		while (true) {
			try {
				Socket socket = server.accept();
				startDaemon(new Runnable() {
					public void run() {
						handle(key, socket);
					}
				}, "OneInstance hand-over");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acknowledges a hand-over at once, so the later launch knows this instance runs, then asks
	 * the listeners one hand-over at a time (they may show a dialog) and sends their answer.
	 */
	private void handle(String key, Socket socket) {
		try (socket) {
			socket.setSoTimeout(TIMEOUT);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			if (!key.equals(in.readUTF())) { return; }
			File workingDir = new File(in.readUTF());
			String[] args = new String[in.readInt()];
			for (int i = 0; i < args.length; i++) {
				args[i] = in.readUTF();
			}
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(key);
			out.flush();

			boolean result = false;
			synchronized (listeners) {
				for (OneInstanceListener listener : listeners) {
					try {
						result |= listener.newInstanceCreated(workingDir, args);
					} catch (Throwable e) {
						// e.g. a hand-over while this instance is still starting up
						e.printStackTrace();
					}
				}
			}
			out.writeBoolean(result);
			out.flush();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static void startDaemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}
}
