/*
 * Probes a device over a DataTransport and watches its incoming data for a trigger marker. setPort
 * opens or tears down the transport, and setRecvNotifier hooks a callback into the serial receive
 * path. checkForValidDevice runs a two-step query handshake on a SerialTransport, and
 * checkForTrigger scans whatever bytes are currently queued. Errors go through logmsg, which drops
 * messages while elog is null.
 */
package viscount;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.Log;

public class JunoData {
  
  public static final String JUSH_GET_SUMMARY = "\rSUM\r"; 
  public static final String JUSH_GET_NAME = "\rINFO MVOL\r"; 
  public static final String JUSH_GET_TRIGSTATE = "ENABLETRIG\r"; 
  public static final String JUSH_SET_TRIGSTATE = "ENABLETRIG 1\r";
  public static final Pattern JUSH_R1_SUMMARY = Pattern.compile(".*#APIVERSION=([^#]+)#", Pattern.DOTALL);
  public static final String  JUSH_RT_SUMMARY = "#SUMMARYEOT#";
  /**
   * Used on the trimmed reply: it succeeds once the text holds a word-bounded "Name = " followed
   * by a non-space character, and group 1 is the rest.
   */
  public static final Pattern JUSH_R_NAME = Pattern.compile(".*\\bName = (\\S.*)", Pattern.DOTALL);
  /**
   * Succeeds when the trimmed reply ends in 0 or 1, and group 1 is that final digit, which
   * checkForValidDevice parses.
   */
  public static final Pattern JUSH_R_TRIGSTATE = Pattern.compile(".*([01])", Pattern.DOTALL);
  public static final String  JUSH_RT_TRIGGER = "$Mic Trigger$";
  DataTransport transport;
  Log elog = null;
  /**
   * Tracks whether a receive notifier is installed; only setRecvNotifier sets and clears it.
   */
  private boolean active = false;

  public JunoData(DataTransport xport) {
    transport = xport;
  }

  @Override
  public String toString() {
    return "JunoData";
  }

  /**
   * A null name closes the transport. The result is true if initialize did not throw; its boolean
   * result is not consulted.
   */
  public boolean setPort(String portName) {
    boolean st = false;
    if(null == portName) {
      transport.teardown();
      st = true;
    } else {
      try {
          transport.initialize(portName);
          st = true;
      } catch (Exception e) {
        logmsg(Log.ERR_LEVEL, e.getMessage());
        Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
      }
    }
    return st;
  }
  
  public void setRecvNotifier(Runnable func) {
    // The cast throws ClassCastException unless the transport is a SerialTransport.
    SerialTransport sp = (SerialTransport)transport;
    sp.setRecvNotifier(func);
    if(null != func) {
      active = true;
    } else {
      active = false;
    }
  }
  
  /**
   * Drains the receive queue into a local string until the marker appears or no bytes are pending,
   * so the marker is found only if it arrives whole within data read during this one call.
   */
  public boolean checkForTrigger() {
    boolean st = false;
    String rdata = "";
    do {
      int pending = transport.getRecvCount();
      if(pending >= 1) {
        byte[] resp = transport.recvBytes();
        rdata += new String(resp);
        if(rdata.indexOf(JUSH_RT_TRIGGER) >= 0) {
          st = true;
          logmsg(Log.DBG_LEVEL,"TRIGGER detected");
          break;
        }
      }
      // Looping goes on while the count read at the top of this pass was positive; one pass with
      // nothing pending ends the scan.
      if(pending > 0) { 
        continue; 
      } else {
        break;
      }
    } while(true);
    return st;
  }

  /**
   * Sends the name query, and when a reply matches JUSH_R_NAME, switches to the trigger-state
   * query and loops again. On the second match the final digit decides the result: a reply ending
   * in "1" gives true, and one ending in "0" gives false with a warning.
   */
  public boolean checkForValidDevice(SerialTransport xport) {
    boolean st = false;
    try {
      if(xport.ready()) {
        boolean founddev = false;
        byte[] cmd = JUSH_GET_NAME.getBytes();
        Pattern tst_pat = JUSH_R_NAME;
        boolean retry;
        do {
          retry = false;
          if(null != cmd) {
            String rdata = "";
            // Up to 25 polls 200 ms apart, about 5 s, are allowed while waiting for a first byte.
            // Once any data arrives cnt is capped at 5, so roughly one more second is allowed for
            // the reply to complete.
            int cnt = 25;
            xport.sendBytes(cmd);
            tstloop: do {
              int pending = xport.getRecvCount();
              if(pending >= 1) {
                byte[] resp = xport.recvBytes();
                rdata += new String(resp);
                // Matches against all data received since this query was sent, so replies split
                // over several events still match.
                Matcher m = tst_pat.matcher(rdata.trim());
                if(m.matches()) {
                  if(founddev) {
                    int val = Integer.parseInt(m.group(1));
                    st = (val != 0);
                    if(!st) { logmsg(Log.WRN_LEVEL, "Juno device found but not in trigger mode, so ignored"); }
                  } else {
                    founddev = true;
                    //  ENABLETRIG to get monitor state
                    cmd = JUSH_GET_TRIGSTATE.getBytes();
                    tst_pat = JUSH_R_TRIGSTATE;
                    retry = true;
                  }
                  break tstloop;
                }
                if(cnt > 5) { cnt = 5; }
              }
              Thread.sleep(200);
            } while((--cnt > 0));
            // A break out of tstloop leaves cnt above zero, so only an exhausted poll count
            // reaches here, and retry stays false, ending the outer loop.
            if(cnt <= 0) {
              logmsg(Log.NTC_LEVEL, " ..Juno check timed out..");
            }
          }
        } while(retry);
      }
    } catch (Exception e) {
      // Any failure, such as a send error or an interrupted sleep, counts as no valid device.
      st = false;
      logmsg(Log.NTC_LEVEL, " ..Juno check dev exception..");
    }
    return st;
  }
  

  private void logmsg(int lvl, String msg) {
    if(null != elog) { this.elog.Log(lvl, msg); }
  }

}
