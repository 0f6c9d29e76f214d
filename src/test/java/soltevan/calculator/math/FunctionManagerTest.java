/*
 * Checks two parts of the calculation machinery: FunctionManager.calculate writing a solve result
 * or an error into the fields it is given, and ComputeThread's queue, which is expected to run
 * only the newest waiting computation.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import soltevan.calculator.util.Config;

class FunctionManagerTest {

	@Test
	void solveDialogFindsTheRootsEvenOfADefinedUnknown() throws Exception {
		Config.init();
		Config.getInstance().updateMathLibrary();
		FunctionManager.init();
		Config.getInstance().setSolveFrom("-100");
		Config.getInstance().setSolveTo("100");
		Evaluator.getInstance().clearDefinitions();
		// x is defined as 3 beforehand, yet solving x=5 still treats x as the unknown and gives x
		// = 5.
		Evaluator.getInstance().define(new MathExpression("x=3"));
		JTextField input = new JTextField();
		JTextArea area = new JTextArea();

		FunctionManager.getInstance().calculate(input, null, area, false, "x=5", null, true);
		assertEquals("x = 5", area.getText());
		FunctionManager.getInstance().calculate(input, null, area, false, "x^2=-4", null, true);
		assertEquals("no solution", area.getText());

		// An incomplete equation turns the input red and copies the error text from the area into
		// the input's tool tip.
		FunctionManager.getInstance().calculate(input, null, area, false, "x^2=", null, true);
		assertEquals(Color.RED, input.getForeground());
		assertEquals(area.getText(), input.getToolTipText());
	}

	@Test
	void onlyTheNewestWaitingComputationRuns() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(2);
		final List<Integer> ran = new ArrayList<Integer>();
		JButton button = new JButton("Recalculate");
		// Each computation blocks on release, so 0 starts while 1 and then 2 are queued; 2
		// replaces 1, and only two computations count down done.
		for (int i = 0; i < 3; i++) {
			final int n = i;
			ComputeThread.addNewThread(new ComputeThread(new JPanel(), button, "Recalculate") {
				@Override
				protected void compute() {
					try {
						release.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						return;
					}
					synchronized (ran) {
						ran.add(n);
					}
					done.countDown();
				}
			});
		}
		release.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The pause gives any further computation time to add itself before ran is checked; ran is
		// locked because the computations add to it from their own threads.
		Thread.sleep(100);
		assertEquals(List.of(0, 2), ran);
	}
}
