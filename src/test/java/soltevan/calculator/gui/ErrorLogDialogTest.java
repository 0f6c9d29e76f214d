/*
 * Drives ErrorLogDialog against a local HTTP server that records the posted form fields, first
 * with a URL where nothing listens and then with the server's own. Also offers two polling helpers
 * that the other GUI tests reuse: findOptionPane finds an open option pane and await waits for a
 * condition, so a test can open a dialog with invokeLater and then inspect or close it.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import soltevan.calculator.util.Config;

public class ErrorLogDialogTest {

	@Test
	void sendsLogAndEmailAndAllowsARetryAfterAFailure() throws Exception {
		if (Config.getInstance() == null) {
			Config.init();
		}
		Map<String, String> received = new ConcurrentHashMap<String, String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler splits the url-encoded body on '&' and on the first '=' of each pair,
		// decodes each value into received, and replies with the text the test expects the dialog
		// to take as success.
		server.createContext("/formmail.asp", ex -> {
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				received.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			byte[] answer = "formmail success.".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		int closedPort;
		// A port is taken and freed at once, so a connection to it is refused and the first send
		// fails.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		try {
			ErrorLogDialog[] dialogs = new ErrorLogDialog[1];
			SwingUtilities.invokeAndWait(() -> dialogs[0] = new ErrorLogDialog("java.lang.Exception: boom"));
			ErrorLogDialog dialog = dialogs[0];
			JButton send = dialog.getRootPane().getDefaultButton();

			// no connection: the error is shown, and once it is closed Send can be used again
			dialog.postURL = "http://127.0.0.1:" + closedPort + "/formmail.asp";
			SwingUtilities.invokeAndWait(() -> {
				dialog.getCommentsTextArea().setText("It happened on save");
				dialog.submit();
			});
			JOptionPane[] error = new JOptionPane[1];
			await(() -> (error[0] = findOptionPane()) != null);
			assertTrue(error[0].getMessage().toString().contains("error occured when sending log"));
			SwingUtilities.getWindowAncestor(error[0]).dispose();
			// Send must be enabled again once the error pane is closed, so a retry is possible.
			await(send::isEnabled);

			dialog.postURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/formmail.asp";
			SwingUtilities.invokeAndWait(() -> {
				dialog.getEmailTextField().setText("user@example.com");
				send.doClick();
			});
			await(() -> !dialog.isDisplayable()); // closed after success
			assertEquals("Successfull", dialog.getProgressBar().getString());
			// The server saw the email field, and the body starts with the comments followed by
			// the exception text.
			assertEquals("user@example.com", received.get("email"));
			assertTrue(received.get("body").startsWith("It happened on save"));
			assertTrue(received.get("body").contains("java.lang.Exception: boom"));
		} finally {
			server.stop(0);
		}
	}

	public static JOptionPane findOptionPane() {
		// Returns the first showing dialog whose content pane's first component is a JOptionPane,
		// or null if none is open.
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getContentPane().getComponentCount() > 0
					&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
				return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
			}
		}
		return null;
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms up to 200 times, about 10 seconds; the final assertTrue makes a
		// condition that never holds fail the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
