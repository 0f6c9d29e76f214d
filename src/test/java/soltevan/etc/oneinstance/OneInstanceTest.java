/*
 * Tests the hand-over between instances that share a key class. The first register call for a key
 * claims it and returns true. A later call returns false after passing its working directory and
 * arguments to the running instance's listeners. A port file that names a port with no listener
 * must not block a launch: the new instance takes over and rewrites the file.
 */
package soltevan.etc.oneinstance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class OneInstanceTest {

	/**
	 * Each test has its own key class and so its own port file, so the two tests cannot disturb
	 * each other.
	 */
	private static class HandOverKey {}
	private static class StaleKey {}

	@Test
	void laterLaunchHandsOverToRunningInstance() throws Exception {
		// Deletes any port file left by an earlier run, so the first register call really starts
		// the first instance.
		Files.deleteIfExists(OneInstance.getPortFile(HandOverKey.class).toPath());
		File[] gotDir = new File[1];
		String[][] gotArgs = new String[1][];

		OneInstance first = new OneInstance();
		first.addListener((dir, args) -> {
			gotDir[0] = dir;
			gotArgs[0] = args;
			return false;
		});
		assertTrue(first.register(HandOverKey.class, new String[0]));

		OneInstance second = new OneInstance();
		// The empty string argument checks that empty arguments pass through the hand-over
		// unchanged.
		assertFalse(second.register(HandOverKey.class, new String[] { "a.smc", "" }));
		assertArrayEquals(new String[] { "a.smc", "" }, gotArgs[0]);
		assertEquals(new File(System.getProperty("user.dir")).getAbsoluteFile(), gotDir[0]);

		// a listener slower than the hand-over timeout (a dialog) that then fails (startup not
		// finished): the later launch still waits for the answer instead of taking over
		first.addListener((dir, args) -> {
			try { Thread.sleep(2500); } catch (InterruptedException e) {}
			throw new NullPointerException("not started");
		});
		assertFalse(new OneInstance().register(HandOverKey.class, new String[] { "b" }));
		// The first listener still received the arguments, even though the later one slept and
		// then threw.
		assertArrayEquals(new String[] { "b" }, gotArgs[0]);
	}

	@Test
	void stalePortFileMakesLaunchTheRunningInstance() throws Exception {
		// Opening and then closing a server socket gives a port that was free a moment ago and now
		// has no listener, which makes the port file stale.
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		Files.write(OneInstance.getPortFile(StaleKey.class).toPath(), String.valueOf(closedPort).getBytes());

		assertTrue(new OneInstance().register(StaleKey.class, new String[0]));
		// The new instance has replaced the stale port in the file with other content.
		assertNotEquals(String.valueOf(closedPort), new String(Files.readAllBytes(OneInstance.getPortFile(StaleKey.class).toPath())));
	}
}
