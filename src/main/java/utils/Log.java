package utils;

/**
 * Standard logging interface for both CLI standalone user translation and
 *    GUI ticker display of tool status messages.
 */
public interface Log
{
   /**
    * Lower numbers are more severe; filtering by level passes messages at or below a threshold.
    */
   public static final int ERR_LEVEL = 0;
   public static final int WRN_LEVEL = 1;
   public static final int NTC_LEVEL = 2;
   public static final int INF_LEVEL = 3;
   public static final int DBG_LEVEL = 4;

   /**
    * Default threshold shows errors only.
    */
   public static final int DfltLevel = ERR_LEVEL;

   /**
    * Standard status logging call. For command line standalone operations this may
    *    log directly to the console if in a standalone mode or to a reporting
    *    server.
    * @param lvl log level for message filtering {@link ERR_LEVEL}, {@link WRN_LEVEL},
    *    {@link NTC_LEVEL}, {@link INF_LEVEL}, or {@link DBG_LEVEL}
    * @param msg message to be added to the log.
    */
   public void Log(int lvl, String msg);

} // interface
