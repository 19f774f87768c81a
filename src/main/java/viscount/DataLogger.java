/*
 * Defines the callback that records raw bytes passing through a transport.
 */
package viscount;

public interface DataLogger
{
  public void logData(byte[] bytes, int offset, int count, boolean incoming);
  public void logData(byte[] bytes, boolean incoming);
}
