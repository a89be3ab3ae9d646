/*
 * Holds the app's custom permission names as string constants, grouped in a nested permission
 * class for use from code.
 */
package com.miui.player;

public final class Manifest {
   public final static class permission {
      /** Allows an application to download contents **/
      public static final String ACCESS_DOWNLOAD_MANAGER = "android.permission.music.ACCESS_DOWNLOAD_MANAGER";

      public static final String C2D_MESSAGE = "com.miui.playerlite.permission.C2D_MESSAGE";
   }
}
