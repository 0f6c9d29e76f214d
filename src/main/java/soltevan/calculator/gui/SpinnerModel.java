package soltevan.calculator.gui;

import java.math.BigDecimal;

import javax.swing.SpinnerNumberModel;

/**
 * Unbounded model that steps by one. setValue throws ClassCastException for anything other than a
 * BigDecimal or null, and it fires on every call. With a null value the arrows do nothing.
 */
public class SpinnerModel extends SpinnerNumberModel
{
	private static final long serialVersionUID = 1L;
	
	BigDecimal value = BigDecimal.ZERO;
	
	public Object getNextValue()
	{
		return value == null ? null : value.add(BigDecimal.ONE);
	}
	
	public Object getPreviousValue() 
	{
		return value == null ? null : value.subtract(BigDecimal.ONE);
	}
	
	public Object getValue()
	{
		return value;
	}
	
	public void setValue(Object value) 
	{
		this.value = (BigDecimal) value;
		
		fireStateChanged();
	}
}
