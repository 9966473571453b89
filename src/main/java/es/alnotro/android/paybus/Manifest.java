/*
 * Exposes the app's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package es.alnotro.android.paybus;

public final class Manifest {
  public final static class permission {
    public static final String C2D_MESSAGE = "es.alnotro.android.paybus.permission.C2D_MESSAGE";
  }
}
