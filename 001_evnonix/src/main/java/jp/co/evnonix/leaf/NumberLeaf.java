package jp.co.evnonix.leaf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Leaf which represents number.
 */
public class NumberLeaf extends Leaf
{
  private static final long serialVersionUID = 1L;

  public NumberLeaf()
  {
  }
  
  /**
   * Construct leaf.
   * 
   * @param value actual value.
   */
  public NumberLeaf(Number value)
  {
    // Every Number is stored as a double, so longs above 2^53 may lose precision.
    value_ = value.doubleValue();
  }
  
  /**
   * {@inheritDoc}
   */
  public LeafType getType()
  {
    return LeafType.NUMBER;
  }

  /**
   * {@inheritDoc}
   */
  public String asString()
  {
    // Whole values within long range print without a fraction: 3.0 gives "3", 2.5 gives "2.5",
    // 1e20 gives "1.0E20".
    return value_ == (long)value_ ? String.valueOf((long)value_): String.valueOf(value_);
  }

  /**
   * {@inheritDoc}
   */
  public int asInt()
  {
    // The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2.
    return (int)value_;
  }

  /**
   * {@inheritDoc}
   */
  public long asLong()
  {
    return (long)value_;
  }

  /**
   * {@inheritDoc}
   */
  public float asFloat()
  {
    return (float)value_;
  }

  /**
   * {@inheritDoc}
   */
  public double asDouble()
  {
    return value_;
  }

  /**
   * {@inheritDoc}
   */
  public void setValue(Number value)
  {
    value_ = value.doubleValue();
  }
  
  /**
   * {@inheritDoc}
   */
  public void accept(LeafWalker walker)
  {
    walker.walk(this);
  }

  /**
   * {@inheritDoc}
   */
  public void writeTo(DataOutput out) throws IOException
  {
    out.writeByte(getType().serializerFlag());
    // The flag comes before the 8-byte double. readFrom reads only the double, so the flag must
    // already be consumed.
    out.writeDouble(value_);
  }

  /**
   * {@inheritDoc}
   */
  public void readFrom(DataInput in) throws IOException
  {
    value_ = in.readDouble();
  }
  
  private double value_;
}
