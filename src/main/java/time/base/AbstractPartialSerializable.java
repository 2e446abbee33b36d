package time.base;

public abstract class AbstractPartialSerializable
  extends AbstractPartialBase
{
  /**
   * Serialized forms stay compatible only while this value is unchanged.
   */
  private static final long serialVersionUID = 276453175381783L;
  
  protected AbstractPartialSerializable() {}
}
