/*
 * Starts a MemoryWarningSystem whose warn only counts down a latch, lowers each heap pool's usage
 * threshold to 1 byte and fills memory until the warning arrives. Thresholds are set back to 0 in
 * finally, which turns threshold checking off.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MemoryWarningSystemTest {

	@Test
	void warnsWhenTheHeapPassesTheThreshold() throws Exception {
		CountDownLatch warned = new CountDownLatch(1);
		new MemoryWarningSystem() {
			@Override
			protected void warn() {
				warned.countDown();
			}
		}.start();

		List<MemoryPoolMXBean> pools = new ArrayList<MemoryPoolMXBean>();
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			// Only heap pools that support a usage threshold and report a maximum are changed.
			if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported() && pool.getUsage().getMax() > 0) {
				pools.add(pool);
			}
		}
		try {
			for (MemoryPoolMXBean pool : pools) {
				pool.setUsageThreshold(1);
			}
			// a collection moves live data into the tenured pool, which passes the lowered threshold
			byte[][] held = new byte[100][];
			// Each round keeps another 1 MiB array reachable in held, requests a collection, then
			// waits 100 ms for the warning, for at most 100 rounds.
			for (int i = 0; i < held.length && !warned.await(100, TimeUnit.MILLISECONDS); i++) {
				held[i] = new byte[1 << 20];
				System.gc();
			}
			assertEquals(0, warned.getCount());
		} finally {
			for (MemoryPoolMXBean pool : pools) {
				pool.setUsageThreshold(0);
			}
		}
	}
}
