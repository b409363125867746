/*
 * Plain mutable pair: an enabled flag starting true and a count starting at zero.
 */
package app.core;

public final class StateHolder {
  public boolean enabled = true;
  public int count = 0;
}
