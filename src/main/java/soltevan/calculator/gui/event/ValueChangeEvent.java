package soltevan.calculator.gui.event;

import java.math.BigDecimal;
import java.util.EventObject;

/**
 * A new value of a spinner or slider; null for the spinner's "-" state. The slider passes whether
 * the value is final, which no listener reads.
 */
public class ValueChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final BigDecimal value;

	public ValueChangeEvent(Object source, BigDecimal value) {
		this(source, value, true);
	}

	public ValueChangeEvent(Object source, BigDecimal value, boolean isFinal) {
		super(source);
		this.value = value;
	}

	public BigDecimal getValue() {
		return value;
	}
}
