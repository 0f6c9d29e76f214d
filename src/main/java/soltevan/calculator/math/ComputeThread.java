package soltevan.calculator.math;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Runs a dialog's computation in the background, so typing never waits for it. Only the newest
 * computation waits to run after the one running; older waiting ones are dropped. While one runs
 * the dialog shows a wait cursor and its Recalculate button says so; the button starts the last
 * computation again.
 */
public abstract class ComputeThread extends Thread {

	private static ComputeThread running = null;
	private static ComputeThread waiting = null;

	private final JPanel contentPane;
	private final JButton recalcButton;
	private final String buttonText;

	public ComputeThread(JPanel contentPane, JButton recalcButton, String buttonText) {
		this.contentPane = contentPane;
		this.recalcButton = recalcButton;
		this.buttonText = buttonText;
		setDaemon(true);
		// the first computation of a dialog wires its button
		if (recalcButton.getClientProperty("last") == null) {
			recalcButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					final ComputeThread last = (ComputeThread) recalcButton.getClientProperty("last");
					if (last != null) {
						addNewThread(new ComputeThread(contentPane, recalcButton, buttonText) {
							@Override
							protected void compute() {
								last.compute();
							}
						});
					}
				}
			});
		}
	}

	protected abstract void compute();

	public static synchronized void addNewThread(ComputeThread thread) {
		thread.recalcButton.putClientProperty("last", thread);
		if (running != null) {
			waiting = thread;
		} else {
			running = thread;
			thread.showRunning(true);
			thread.start();
		}
	}

	@Override
	public void run() {
		try {
			compute();
		} finally {
			synchronized (ComputeThread.class) {
				running = waiting;
				waiting = null;
				showRunning(false);
				if (running != null) {
					running.showRunning(true);
					running.start();
				}
			}
		}
	}

	private void showRunning(final boolean busy) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				contentPane.setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
				recalcButton.setText(busy ? "Calculating..." : buttonText);
			}
		});
	}
}
