/*
 * Holds the map-receive permission name as a constant string.
 */
package com.tallavex.x220.main;

public final class Manifest {
   public static final class permission {
      public static final String MAPS_RECEIVE="com.tallavex.x220.main.permission.MAPS_RECEIVE";
   }
}
