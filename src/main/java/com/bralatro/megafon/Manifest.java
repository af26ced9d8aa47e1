/*
 * Holds the app's custom maps-receive permission name as a constant.
 */
package com.bralatro.megafon;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE = "com.bralatro.megafon.permission.MAPS_RECEIVE";
  }
}
