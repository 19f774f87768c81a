package viscount;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SerialRecvQueue {
  
  ConcurrentLinkedQueue<byte[]> queue;
  int byteCount = 0;
  
  public SerialRecvQueue() {
    queue = new ConcurrentLinkedQueue<>();
  }
  
  public boolean isEmpty() {
    return queue.isEmpty();
  }

  /**
   * byteCount is a plain int updated from the listener thread and read from others without
   * locking.
   */
  public void pushData(byte[] data) {
    queue.add(data);
    byteCount += data.length;
  }
  
  /**
   * Joins queued chunks into one array; a max of 0 means no limit.
   */
  public byte[] pullData(int max) {
    byte[] data = null, hold;
    int taken = 0;
    while((hold = queue.poll()) != null) {
      taken += hold.length;
      if(null == data) {
        // Bytes past max in the first chunk are discarded, not put back on the queue.
        if((0 != max) && (hold.length > max)) {
          data = new byte[max];
          System.arraycopy(hold, 0, data, 0, max);
        } else {
          data = hold;
        }
      } else {
        int sz = data.length;
        int more = hold.length;
        sz += more;
        if((0 != max) && (sz > max)) {
          sz = max;
          // Only the part of the chunk that fits is copied, and the rest of it is dropped.
          more = sz - data.length;
        }
        byte[] temp = new byte[sz];
        System.arraycopy(data, 0, temp, 0, data.length);
        System.arraycopy(hold, 0, temp, data.length, more);
        data = temp;
      }
      if((0 != max) && (data.length == max)) { break; }
    };
    // Every byte taken off the queue is subtracted, dropped ones too, so the count follows the queue.
    byteCount -= taken;
    return data;
  }
  
  public int getByteCount() { return byteCount; }

  public int nextChunkSize() {
    byte[] temp = queue.peek();
    int size = (null == temp) ? 0 : temp.length;
    return size;
  }
    
}
