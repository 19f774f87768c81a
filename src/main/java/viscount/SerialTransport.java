/*
 * Serial-port DataTransport built on jssc. initialize closes any current port, then openPort opens
 * the named port, applies the speed and a mode index, and registers this object as the port's
 * event listener. Incoming bytes arrive in serialEvent on the listener thread, are passed to the
 * DataLogger, queued in a SerialRecvQueue and announced through the optional notifier. recvBytes
 * and getRecvCount read that queue from other threads. Speed and mode are remembered so the
 * shorter initialize overloads reuse the last values.
 */
package viscount;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

import utils.Log;

public class SerialTransport implements DataTransport, SerialPortEventListener {

  /**
   * Name pattern handed to jssc's port listing: only names starting with COM or tty. are returned.
   */
  final static String portNamePattern = "(COM|tty\\.).*";
  /**
   * Applied with matches() to the whole name: "tty.usbserial-A1" passes through ".*serial", while
   * "tty.Bluetooth-Incoming-Port" is dropped.
   */
  final static String portPrefPattern = "(COM|.*serial|.*uart|.*modem).*";


  public static final int Baud_9600 = 9600;
  public static final int Baud_19200 = 19200;
  public static final int Default_Serial_Baud = Baud_9600;

  /**
   * Indexed by portMode, in the order that openPort's bit decoding expects: index i gives parity
   * from (i>>1)&3 and stop bits from i&1.
   */
  public final String[] serialModeList = { "8N1", "8N2", "8O1", "8O2", "8E1", "8E2" };

  private static final Pattern prefPat = Pattern.compile(portPrefPattern);

  String serialPortName = null;
  int serialPortSpeed;
  /**
   * Index into serialModeList, expected to be 0 to 5.
   */
  int serialPortMode;
  SerialPort serialPort = null;
  /**
   * Written by serialEvent on the listener thread and read by recvBytes and getRecvCount from
   * callers' threads.
   */
  SerialRecvQueue serialRecvBuffer = null;

  private Runnable recvNotifier = null;

  private DataLogger dlog = null;

  private Log elog = null;

  public static boolean acceptedName(String name) {
    Matcher m = prefPat.matcher(name);
    return m.matches();
  }
  
  public static String[] getPortList(boolean filter) {
    Pattern serpat = Pattern.compile(portNamePattern);
    String[] portNames = SerialPortList.getPortNames(serpat);
    if(filter) {
      Vector<String> flist = new Vector<>();
      for(String name : portNames) {
        if(acceptedName(name)) {
          flist.add(name);
        }
      }
      // If building the filtered array fails, an empty list is returned.
      try {
        portNames = flist.toArray(new String[0]);
      } catch (Exception e) {
        portNames = new String[0];
      }
    }
    return portNames;
  }
  
  public SerialTransport(int portSpeed, int portMode) throws Exception  {
    this.serialPortSpeed = portSpeed;
    this.serialPortMode = portMode;
    serialRecvBuffer = new SerialRecvQueue();
  }
  
  public void setLoggers(DataLogger dl, Log el) {
    this.dlog = dl;
    this.elog = el;
  }

  /**
   * Only one port is held at a time: an existing port is closed before the new one is opened.
   * openPort failures are rethrown with their message only. A portMode outside 0 to 5 makes the
   * mode log line throw after the port is already open.
   */
  public boolean initialize(String portName, int portSpeed, int portMode) throws Exception {
    if (null != this.serialPort) {
      this.teardown();
      this.serialPort = null;
    }
    this.serialPortName = portName;
    this.serialPortSpeed = portSpeed;
    this.serialPortMode = portMode;
    try {
      this.serialPort = openPort(portName, portSpeed, portMode, true);
    } catch (Exception e) {
      this.serialPort = null;
      throw new Exception(e.getMessage());
    }
    if (null == this.serialPort) {
      return false;
    } else {
      logmsg(Log.INF_LEVEL, "Using port: " + portName);
      logmsg(Log.INF_LEVEL, "Using baud: " + portSpeed);
      logmsg(Log.INF_LEVEL, "Using mode: " + serialModeList[portMode]);
      return true;
    }
  }
  
  public boolean initialize(String portName, int portSpeed) throws Exception {
    return this.initialize(portName, portSpeed, this.serialPortMode);
  }
  
  public boolean initialize() throws Exception {
    return this.initialize(this.serialPortName, this.serialPortSpeed, this.serialPortMode);
  }
  
  @Override
  public boolean initialize(String name) throws Exception {
    return this.initialize(name, this.serialPortSpeed, this.serialPortMode);
  }
  
  @Override
  public void teardown() {
    // If closePort throws, serialPort stays set, so ready() keeps reporting true.
    if (this.serialPort != null) {
      try {
        this.serialPort.closePort();
        this.serialPort = null;
      } catch (SerialPortException e) {
        // a failed close is ignored
      }
    }
  }
  
  @Override
  public String[] getNameList(boolean filter) { return getPortList(filter); }

  @Override
  public String getName() { return this.serialPortName; }

  @Override
  public boolean ready() {
    return (null != this.serialPort);
  }

  @Override
  public void sendBytes(byte[] data) throws Exception {
    // Outgoing data is logged before the port check, so it is logged even when the send then
    // fails.
    showInfo(data, 0, data.length, false);
    if(null != this.serialPort) {
      try {
        this.serialPort.writeBytes(data);
      } catch (SerialPortException e) {
        throw new Exception("Serial output error: "+e.getMessage()); 
      }
    } else {
      throw new Exception("No serial port initialized");
    }
  }

  @Override
  public byte[] recvBytes() {
    // A limit of 0 makes pullData join every queued chunk into one array; it returns null when
    // nothing is queued.
    return this.serialRecvBuffer.pullData(0);
  }

  @Override
  public int getRecvCount() {
    // Total bytes queued and not yet pulled.
    return this.serialRecvBuffer.getByteCount();
  }
  
  public int[] getPortInfo() {
    int[] rv = { this.serialPortSpeed, this.serialPortMode };
    return rv;
  }

  public void setRecvNotifier(Runnable func) {
    this.recvNotifier = func;
  }
  
  /**
   * Runs on jssc's event thread. For RXCHAR events the event value is the number of bytes waiting.
   * They are read, logged and queued before the notifier runs, so a notifier sees them in
   * getRecvCount.
   */
  @Override
  public void serialEvent(SerialPortEvent event) {
    if (event.isRXCHAR()) {
      try {
        int len = event.getEventValue();
        if(len > 0) {
          byte buf[] = serialPort.readBytes(len);
          showInfo(buf, 0, len, true);
          serialRecvBuffer.pushData(buf);
          if(null != recvNotifier) {
            recvNotifier.run();
          }
        }
      } catch (SerialPortException e) {
        // Read errors are printed and the event is dropped without queuing anything.
        System.err.println("SerialPortException: " + e.getMessage());
      }
    }
  }

  /**
   * Returns an open, configured port or throws with a message; it never returns null.
   */
  private SerialPort openPort(String portName, int portSpeed, int portMode, boolean withListener) throws Exception {
    SerialPort newPort = null;
    String emsg = null;
    try {
      newPort = new SerialPort(portName);
      newPort.openPort();
    } catch (Exception e) {
      emsg = "Unable to find/open port: " + portName;
    }
    if (null == emsg) {
      try {
        // portMode: bits 1-2 select the parity, bit 0 selects two stop bits
        int portParity;
        // For portMode 3 ("8O2"), (3>>1)&3 = 1 gives odd parity and 3&1 = 1 gives two stop bits.
        // Modes 0 and 1 fall to the default, no parity.
        switch ((portMode >> 1) & 3) {
          case 1:
            portParity = SerialPort.PARITY_ODD;
            break;
          case 2:
            portParity = SerialPort.PARITY_EVEN;
            break;
          default:
            portParity = SerialPort.PARITY_NONE;
        }
        int portStop;
        switch (portMode & 1) {
          case 1:
            portStop = SerialPort.STOPBITS_2;
            break;
          default:
            portStop = SerialPort.STOPBITS_1;
        }
        logmsg(Log.DBG_LEVEL, "Called with: " + portName + ", " + portSpeed + ", " + portParity + ", " + portStop);
        try {
          newPort.setParams(portSpeed, 8, portStop, portParity);
        } catch (SerialPortException se) {
          // The port is closed before the error is recorded, since the caller gets only the
          // exception and no port to close.
          newPort.closePort();
          // The library's stop constants are the stop bit counts, so the value is shown as is.
          emsg = "Probably an unsupported Speed/Parity/Stop (" + portSpeed + "/" + portParity + "/" + portStop + ")";
        }
        if (null == emsg) {
          if (withListener) {
            try {
              // Registering this object routes RXCHAR events to serialEvent.
              newPort.addEventListener(this);
            } catch (SerialPortException e) {
              newPort.closePort();
              emsg = "couldn't add listener";
            }
          }
        }
      } catch (Exception e) {
        // Any other failure in the setup block is reported as the port being in use.
        e.printStackTrace();
        emsg = "Port in Use";
      }
    }
    if (null != emsg) {
        throw new Exception(emsg);
    }
    return newPort;
  }
  
  /**
   * Forwards to the DataLogger when one is set; datin is true for received data and false for sent
   * data.
   */
  private void showInfo(byte[] data, int offset, int len, boolean datin) {
    if(null != this.dlog) {
      this.dlog.logData(data, offset, len, datin);
    }
  }

  
  private void logmsg(int lvl, String msg) {
    if(null != this.elog) {
      this.elog.Log(lvl, msg);
    }
  }

}
