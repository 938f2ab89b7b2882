/*
 * Leaf holding a string that can also be read as a number or a boolean. The numeric getters strip
 * leading zeros with trimAsNumber and then parse the rest, so text that is not a number makes them
 * throw NumberFormatException. writeTo stores the type flag byte followed by the string in
 * modified UTF-8, and readFrom reads only the string part.
 */
package jp.co.evnonix.leaf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jp.co.evnonix.lang.Strings;

/**
 * Leaf which represents string.
 */
public class StringLeaf extends Leaf
{
  private static final long serialVersionUID = 1L;

  public StringLeaf()
  {
  }

  /**
   * Construct leaf.
   */
  public StringLeaf(String value)
  {
    value_ = value;
  }

  /**
   * {@inheritDoc} <code>STRING</code>
   */
  public LeafType getType()
  {
    return LeafType.STRING;
  }

  /**
   * {@inheritDoc}
   */
  public String asString()
  {
    return value_;
  }

  /**
   * {@inheritDoc}
   */
  public int asInt()
  {
    // A fraction is truncated: "2.7" gives 2.
    return (int) Double.parseDouble(trimAsNumber(value_));
  }

  /**
   * {@inheritDoc}
   */
  public long asLong()
  {
    return (long) Double.parseDouble(trimAsNumber(value_));
  }

  /**
   * {@inheritDoc}
   */
  public float asFloat()
  {
    return Float.parseFloat(trimAsNumber(value_));
  }

  /**
   * {@inheritDoc}
   */
  public double asDouble()
  {
    return Double.parseDouble(trimAsNumber(value_));
  }

  /**
   * {@inheritDoc}
   */
  public boolean asBool()
  {
    // Only the exact lowercase text "true" counts, so "TRUE" or "1" give false.
    return value_.equals("true");
  }

  /**
   * {@inheritDoc}
   */
  public void setValue(String value)
  {
    value_ = value;
  }

  /**
   * {@inheritDoc}
   */
  public int size()
  {
    // This is the length in chars, so a leaf holding "abc" reports 3.
    return value_.length();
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
    out.writeUTF(value_);
  }

  /**
   * {@inheritDoc}
   */
  public void readFrom(DataInput in) throws IOException
  {
    value_ = in.readUTF();
  }

  /** Strips leading zeros before the value is parsed as a number. */
  static String trimAsNumber(String value)
  {
    int pos = Strings.findFirstNotOf(value, "0");
    // For "007" the result is "7". If the search reports -1, the text is parsed unchanged.
    return (pos != -1) ? value.substring(pos) : value;
  }

  /**
   * Starts empty so a leaf built with no argument returns "" rather than null.
   */
  private String value_ = "";
}
