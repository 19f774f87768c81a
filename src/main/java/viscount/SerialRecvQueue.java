package viscount;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedDeque;

public class SerialRecvQueue {
  
  ConcurrentLinkedDeque<byte[]> queue;
  int byteCount = 0;
  
  public SerialRecvQueue() {
    queue = new ConcurrentLinkedDeque<>();
  }
  
  public boolean isEmpty() {
    return queue.isEmpty();
  }

  /**
   * byteCount is updated from the listener thread and read from others, so its users are
   * synchronized.
   */
  public synchronized void pushData(byte[] data) {
    queue.add(data);
    byteCount += data.length;
  }
  
  /**
   * Joins queued chunks into one array; a max of 0 means no limit.
   */
  public synchronized byte[] pullData(int max) {
    byte[] data = null, hold;
    while((hold = queue.poll()) != null) {
      if(null == data) {
        // Bytes past max in the first chunk are put back at the head of the queue.
        if((0 != max) && (hold.length > max)) {
          data = new byte[max];
          System.arraycopy(hold, 0, data, 0, max);
          queue.addFirst(Arrays.copyOfRange(hold, max, hold.length));
        } else {
          data = hold;
        }
      } else {
        int sz = data.length;
        int more = hold.length;
        sz += more;
        if((0 != max) && (sz > max)) {
          sz = max;
          // Only the part of the chunk that fits is copied, and the rest of it is put back.
          more = sz - data.length;
          queue.addFirst(Arrays.copyOfRange(hold, more, hold.length));
        }
        byte[] temp = new byte[sz];
        System.arraycopy(data, 0, temp, 0, data.length);
        System.arraycopy(hold, 0, temp, data.length, more);
        data = temp;
      }
      if((0 != max) && (data.length == max)) { break; }
    };
    // Only delivered bytes are subtracted; the rest are back on the queue.
    if(null != data) { byteCount -= data.length; }
    return data;
  }
  
  public synchronized int getByteCount() { return byteCount; }

  public int nextChunkSize() {
    byte[] temp = queue.peek();
    int size = (null == temp) ? 0 : temp.length;
    return size;
  }
    
}
