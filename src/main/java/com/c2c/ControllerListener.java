package com.c2c;

/**
 * ControllerListener is an observer to Controller
 */

public interface ControllerListener {

  /**
   * Fired when outputs of the controller are set or cleared
   * @param c Controller
   */
  public void outputChange(Controller c);

  /**
   * Fired when tach value of the controller is updated
   * @param c Controller
   */
  public void tachChange(Controller c);

  /**
   * Fired when port is set.
   * @param c Controller
   */
  public void portChange(Controller c);
}
