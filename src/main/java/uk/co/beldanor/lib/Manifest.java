/*
 * Holds the push-message permission name as a string constant.
 */
package uk.co.beldanor.lib;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.example.cabapp.permission.C2D_MESSAGE";
  }
}
