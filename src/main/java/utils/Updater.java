package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Updater handler queries the updates URL to retrieve the singular RSS URL for
 *    the supplied project ID. Then it queries the RSS feed to compare versions.
 *
 */
public class Updater {

   public static final String DfltUpdateURL = "https://webservices.vendor.example/updates";
   public static final String updateListCmd = "/software/lst/";

   public static final int PLATFORM_NONE = 0;
   public static final int PLATFORM_WIN = 1;
   public static final int PLATFORM_MAC = 2;
   public static final int PLATFORM_LINUX = 3;

   private static final String platformID[] = {
      "",
      "_win",
      "_mac",
      "_lin"
   };

   private String updateURL;
   private String updateID;
   private int updatePlatform = PLATFORM_NONE;
   private String restriction = "";

   private String rssFeed = null;

   private final Pattern Ver_pat = Pattern.compile("^.*sparkle:version=\"(\\d[^\"]*)\"");
   private final Pattern NumX_pat = Pattern.compile("^(\\d+)([A-Za-z])?$");

   /**
    * Constructor. Requires the updates URL. ID is required to identify the feed specifics.
    *    Upgrades may defined by extra platform ID (platform platformID),
    *    platform arch (LINUX only), and lowest ability flavor (in that order).
    * @param id The mandatory feed ID
    * @param url A URL on an rss and platform ID aware feed query service
    */
   public Updater(String id, String url){
      updateURL = url;
      updateID = id;
   }

   /**
    * Constructor. Creates an Updater handler using the default updates URL.
    * @param id The mandatory feed ID
    */
   public Updater(String id){
      updateURL = DfltUpdateURL;
      updateID = id;
   }

   /**
    * Set the platform restriction for this update request. If a restriction ID is
    *    provided, a sub-restriction should not be included. Default no restrictions.
    * @param platform The top level platform to narrow the update by
    * @param subRestrict Second level of restriction with the top level platform like
    *    LINUX architecture or blank for generic
    */
   public void setPlatformRestriction (int platform, String subRestrict) {
      updatePlatform = platform;
      restriction = (null!=subRestrict) ? subRestrict : "";
   }

   /**
    * Ensures the RSS feed has been retrieved, then queries the latest version. If
    *    a newer version exists the return value is {@code 1}. If we are at the latest
    *    version the value is {@code 0}. If an error occurs the value is {@code < 0}.
    * @param currentVer The current software version to query for
    * @return {@code 1}=newer version exists, {@code 0}=not newer version, {@code < 0}=Error status.
    */
   public int checkForNewVersion(String currentVer) {
      // checkRSS returns 1 only when a feed URL is known, so the feed is read only in that case; 0
      // and errors pass through unchanged.
      int st = checkRSS();
      if (st > 0) {
         st = -1;
         try (BufferedReader rdr = new BufferedReader(
                    new InputStreamReader(new URL(rssFeed).openStream())
            )) {
            String line;
            while ((line = rdr.readLine()) != null) {
               // Once any line is read, "no version found" becomes -2 instead of -1 (feed
               // unreadable).
               st = -2;
               Matcher m = Ver_pat.matcher(line);
               if (m.find()) {
                  String newver = m.group(1);

                  // Compare versions with marketing style alpha portions
                  int vc = versionCompare(newver, currentVer);
                  // Only the first sparkle:version line is compared; the feed's first entry is
                  // taken as the latest.
                  st = (vc > 0) ? 1 : 0;
                  Logger.getLogger(this.getClass().getName()).log(Level.INFO,
                          String.format("Version compare: %s >? %s = %d", newver, currentVer, vc)
                  );

                  break;
               }
            }

         } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
         }

      }
      return st;
   }

   /**
    * Retrieves the first/latest feed from the specified URL.
    * @return {@code 1}=Success, {@code 0} = no feed, {@code < 0}=Error status
    */
   private int checkRSS() {
      int st = -1;   // invalid URL
      String srv = updateURL;
      int pos = srv.indexOf("/", 8);
      if (pos > 0) {
         // attempt to get server URL
         srv = srv.substring(0, pos);
      }
      try {
         // check connections as this seems to "hang" the system
         URL url = new URL(srv);
         // Probe the bare server first so an unreachable host fails here with -1 before building
         // the feed query.
         url.openStream().close(); // check connection
         st = 0;
      } catch (Exception te) {
         Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
                 String.format("URL access failed: %s", te.getMessage())
         );
         rssFeed = null;
      }

      if (0 == st) {
         if (null == rssFeed) {
            // Haven't retrieved feed - do so now
            String pltfrm = platformID[updatePlatform];
            // Query is base URL + list command + ID + platform suffix + restriction, e.g. ID "cam"
            // with PLATFORM_WIN gives ".../software/lst/cam_win".
            String url = String.format("%s%s%s%s%s", updateURL, updateListCmd, updateID, pltfrm, restriction);
            st = -2;   // no data retrieved
            try (BufferedReader rdr = new BufferedReader(
                       new InputStreamReader(new URL(url).openStream())
               )) {
               boolean getNext = false;
               String line;
               int fp;
               while ((line = rdr.readLine()) != null) {
                  if (getNext) {
                     line = line.trim();
                     // Lines of 10 characters or fewer are treated as not holding a URL, so the
                     // next line is tried.
                     if (line.length() > 10) {
                        rssFeed = line;
                        break;
                     }
                  } else if ((fp = line.indexOf("<feed>")) >= 0) {
                     line = line.substring(fp+6).trim();
                     if (line.length() > 10) {
                        rssFeed = line;
                        break;
                     }
                     getNext = true;
                  } else if ((fp = line.indexOf("</updates>")) >= 0) {
                     // Reaching </updates> without a feed means no feed for this ID, reported as 0
                     // rather than an error.
                     st = 0;     // No fead - exit
                     break;
                  }
               }
               if (null != rssFeed) {
                  if ((fp = rssFeed.indexOf("</feed>")) >= 10) {
                     // strip rest of line if same line contains </feed>
                     rssFeed = rssFeed.substring(0, fp).trim();
                  }
                  if (rssFeed.length() < 10) {
                     // Invalid local URL
                     rssFeed = null;
                  }
                  if (null != rssFeed)
                     st = 1;
               }
            } catch (IOException e) {
               Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
               // Clearing rssFeed makes the next call retry the lookup; a found feed is cached for
               // the object's lifetime.
               rssFeed = null;
            }
         } else {
            // The feed found by an earlier call is read again.
            st = 1;
         }
      }

      return st;
   }

   /**
    * Compares dotted versions segment by segment; missing segments count as "0" and a missing
    * letter counts as 127, above every letter, so "2.1a" < "2.1b" < "2.1".
    */
   private int versionCompare(String newv, String oldv) {
      int cv = 0;
      String[] np = newv.split("\\.");
      String[] op = oldv.split("\\.");
      int maxlen = (np.length<op.length) ? op.length : np.length;
      for (int i=0; i<maxlen; i++) {
         String npp = "0", opp = "0";
         if (i<np.length) npp = np[i];
         if (i<op.length) opp = op[i];
         Matcher nm = NumX_pat.matcher(npp);
         Matcher om = NumX_pat.matcher(opp);
         if (nm.matches() && om.matches()) {
            int ni = Integer.parseInt(nm.group(1));
            int oi = Integer.parseInt(om.group(1));
            // Returns the raw difference, not -1/0/1; only its sign is used by callers.
            cv = ni-oi;
            if (0 != cv) 
               break;
            String nl = nm.group(2);
            String ol = om.group(2);
            if (null != nl || null != ol) {
               byte[] nb = (null != nl) ? nl.getBytes() : new byte[] {(byte)127};
               byte[] ob = (null != ol) ? ol.getBytes() : new byte[] {(byte)127};
               cv = nb[0]-ob[0];
               if (0 != cv) 
                  break;
            }
         }
         else {
            // A segment that is not digits plus an optional single letter stops comparison,
            // leaving the result from earlier segments.
            break;
         }
      }
      return cv;
   }

}
