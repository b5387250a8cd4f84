/*
 * A minimal contract for services with an init step.
 */
package galnofen.android.core.services;

public interface Service {

  public void init();

}
