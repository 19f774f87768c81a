/*
 * Defines the abstract byte transport: list, open and close devices, send bytes, and drain
 * received bytes.
 */
package viscount;

public interface DataTransport {

  public String[] getNameList(boolean filter);
  
  public String getName();
  
  public boolean initialize(String name) throws Exception;
  
  public void teardown();

  public boolean ready();
  
  public void sendBytes(byte[] data) throws Exception;

  public byte[] recvBytes();
  
  public int getRecvCount();
}
