/*
 * Leaf for a null value: it reports the NULL type, passes itself to a walker, and serializes as
 * only its type flag byte, so reading it back consumes nothing further.
 */
package jp.co.evnonix.leaf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Leaf which represents 'null'.
 */
public class NullLeaf extends Leaf
{
  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}
   */
  public LeafType getType()
  {
    return LeafType.NULL;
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
  }

  /**
   * {@inheritDoc}
   */
  public void readFrom(DataInput in) throws IOException
  {
  }
}
