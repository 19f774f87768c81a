package utils;

/**
 *  Provides OS host information. Mainly intended for use with native binary DLL/SO
 *     selection. Static values allow direct access comparisons with OS base types.
 * 
 */
public class PlatformID {

   /** Base OS type for other based modules using this to determine DLL/SO platform */
   public static final int PlatformOther = 0;
   /** Logical base OS type returned by {@link getPlatform} for Mac OSX */
   public static final int PlatformMacOSX = 1;
   /** Logical base OS type returned by {@link getPlatform} for Widnows */
   public static final int PlatformWindows = 2;

   /**
    * Cached result; -1 means not yet detected, so the os.name lookup runs once per JVM.
    */
   public static int DetectedPlatform = -1;

   /** 
    *  Retrieves the current OS platform name from {@code System.getProperty()} and converts
    *     to an OS type value for use with subsequent calls. Since MacOSX is the only 64 bit
    *     MAC platform, "arch" property is not being checked. 
    * @return An numeric reference to the current OS this Java VM is running on
    */
   public static int getPlatform() {

      if (DetectedPlatform < 0) {
         // Matching is case-insensitive prefix only; Linux and every other OS map to
         // PlatformOther.
         String platformName = System.getProperty("os.name").toLowerCase();
         if (platformName.startsWith("mac os x")) {
            DetectedPlatform = PlatformMacOSX;
         } else if (platformName.startsWith("windows")) {
            DetectedPlatform = PlatformWindows;
         }
         else
            DetectedPlatform = PlatformOther;
      }
      return DetectedPlatform;
   }
}
