package soltevan.calculator.math;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import soltevan.calculator.util.Util;

/**
 * Watches the heap and warns the user once when it is more than 80% full, for example after a
 * calculation with a very high precision.
 */
public class MemoryWarningSystem {

	private static final double THRESHOLD = 0.8;

	private boolean warned = false;

	/**
	 * Sets the usage threshold on the heap pools that support one (the tenured generation) and
	 * listens for it being passed.
	 */
	public void start() {
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			long max = pool.getUsage().getMax();
			if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported() && max > 0) {
				pool.setUsageThreshold((long) (max * THRESHOLD));
			}
		}
		NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
		emitter.addNotificationListener(new NotificationListener() {
			public void handleNotification(Notification notification, Object handback) {
				if (notification.getType().equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
					lowMemory();
				}
			}
		}, null, null);
	}

	private synchronized void lowMemory() {
		if (!warned) {
			warned = true;
			System.out.println("Memory use passed " + Math.round(THRESHOLD * 100) + "% of the heap");
			warn();
		}
	}

	/**
	 * Shows the warning on the event thread.
	 */
	protected void warn() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Util.showMessageDialog(JOptionPane.WARNING_MESSAGE, "Memory is running low.\n"
						+ "Please save your work, then lower the precision or remove some expressions.");
			}
		});
	}
}
