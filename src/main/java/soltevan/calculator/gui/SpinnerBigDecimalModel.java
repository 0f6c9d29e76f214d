/*
 * Spinner model that keeps its own BigDecimal value, bounds and step in place of the superclass's
 * fields. The arrow values step from the current value and clamp to a bound. setValue optionally
 * rounds to a whole number, then clamps, and fires only on a numeric change. Any non-BigDecimal
 * clears the value to null, after which both arrows return "-".
 */
package soltevan.calculator.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.SpinnerNumberModel;

/**
 * 
 * @see UpDownText.SpinnerModel
 */
public class SpinnerBigDecimalModel extends SpinnerNumberModel
{
	private static final long serialVersionUID = 1L;
	
	private BigDecimal num = BigDecimal.ZERO;
	private final String nullValueStr = "-";
	
	private final BigDecimal minimum;
	private final BigDecimal maximum;
	private BigDecimal step = BigDecimal.ONE;
	private boolean isInteger = false;
	
	public SpinnerBigDecimalModel(BigDecimal value, BigDecimal minimum, BigDecimal maximum, BigDecimal stepSize)
	{
		super();
		
		num = value;
		this.minimum = minimum;
		this.maximum = maximum;
		step = stepSize;
	}
	
	public Object getNextValue() 
	{
		if (num == null)
			return nullValueStr;
		
		BigDecimal newNum = num.add(step);
		
		// With value 9.5, step 1 and maximum 10, the sum 10.5 is clamped and 10 is returned. A
		// null bound means no limit.
		if (maximum != null && newNum.compareTo(maximum) > 0)
			return maximum;
		
		return newNum;
	}
	
	public Object getPreviousValue() 
	{
		if (num == null)
			return nullValueStr;
		
		BigDecimal newNum = num.subtract(step);
		
		if (minimum != null && newNum.compareTo(minimum) < 0)
			return minimum;
		
		return newNum;
	}
	
	public Object getValue()
	{
		return num;
	}
	
	public void setValue(Object value) 
	{
		BigDecimal newNum;
		
		if (value instanceof BigDecimal)
			newNum = (BigDecimal)value;
		else
			newNum = null;
		
		
		if (newNum != null)
		{
			// compareTo ignores scale, so setting 2.00 over 2 stores nothing and fires nothing.
			if (num == null || newNum.compareTo(num) != 0)
			{
				num = newNum;
				
				// Rounding comes before clamping, so a bound is never passed. HALF_DOWN turns 2.5
				// into 2 and 2.6 into 3.
				if (this.isInteger)
					num = num.setScale(0, RoundingMode.HALF_DOWN);
				
				if (maximum != null && num.compareTo(maximum) > 0)
					num = maximum;
				else if (minimum != null && num.compareTo(minimum) < 0)
					num = minimum;
				
				fireStateChanged();
			}
		}
		else if (newNum != num)
		{
			num = newNum;
			
			fireStateChanged();
		}
	}

	@Override
	public BigDecimal getMinimum() 
	{
		return minimum;
	}

	@Override
	public BigDecimal getMaximum() 
	{
		return maximum;
	}

	public void setInteger(boolean isInteger) 
	{
		this.isInteger = isInteger;
	}

	public BigDecimal getStep()
	{
		return step;
	}
}
