/*
 * Mutable holder; priority starts at -1 and enabled at false.
 */
package app.state;

public final class TaskState {
  public String label;
  public int priority = -1;
  public boolean enabled = false;
}
