package macromedia.sqlserverutil;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An exact decimal held as a long unscaled value and a scale: value = unscaled / 10^scale.
 */
public class ScaledNumeric
{
    private final long unscaled;
    private final int scale;

    public ScaledNumeric(long unscaled, int scale)
    {
        this.unscaled = unscaled;
        this.scale = scale;
    }

    public long unscaledValue()
    {
        return unscaled;
    }

    public int getScale()
    {
        return scale;
    }

    /** The integer part (truncated toward zero). */
    public long longValue()
    {
        return BigDecimal.valueOf(unscaled, scale).longValue();
    }

    public double doubleValue()
    {
        return BigDecimal.valueOf(unscaled, scale).doubleValue();
    }

    /** The unscaled value as a big-endian two's-complement array (as BigInteger.toByteArray). */
    public byte[] toByteArray()
    {
        return BigInteger.valueOf(unscaled).toByteArray();
    }

    @Override
    public String toString()
    {
        return BigDecimal.valueOf(unscaled, scale).toPlainString();
    }
}
