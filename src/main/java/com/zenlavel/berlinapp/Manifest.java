/*
 * Holds permission names as string constants in a nested permission class for other code to
 * reference.
 */
package com.zenlavel.berlinapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.zenlavel.berlinapp.permission.C2D_MESSAGE";
    public static final String PushHandlerActivity="com.zenlavel.berlinapp.permission.PushHandlerActivity";
  }
}
