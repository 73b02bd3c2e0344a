/*
 * Describes one recipe step: an action per output, a wait in milliseconds and an optional program
 * path, kept as bean properties for XMLEncoder. MrlDash applies getActions through processActions,
 * launches a non-empty exePath when starting, and waits getTimeMillis after each step. tachOver,
 * endType and tachStepTimes are only stored and returned here.
 */
package com.c2c;

public class RecipeStep {

  private String name;
  private String description;
  /**
   * Default wait of 500 ms, kept when a saved step leaves time unset.
   */
  private int timeMillis = 500;
  private int tachOver = 1000;
  private int endType;
  private String exePath = "";

  // one action per output
  private int[] actions = new int[MrlDash.OUTPUT_COUNT];

  /**
   * Builds only an opening step tag with name, time and exePath attributes; values go in as they
   * are, so a null name becomes the text null.
   */
  public String toXml()
  {
    String s = "<step ";
    s += "name=\"" + name + "\" ";
    s += "time=\"" + timeMillis + "\" ";
    s += "exePath=\"" + exePath + "\" ";
    s += ">\n";

    return s;
  }

  // step end types
  public static int TIMED = 0;
  public static int HELD = 1;
  public static int CLICK = 2;
  public static int TACH = 3;

  // output actions
  public static int NO_ACTION = 0;
  /**
   * Values held in the actions array; processActions and invertActions test each entry against SET
   * and CLEAR.
   */
  public static int SET = 1;
  public static int CLEAR = 2;

  private String tachStepTimes;

  public int[] getActions()
  {
    return actions;
  }

  public void setActions(int[] actions)
  {
    this.actions = actions;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getDescription()
  {
    return description;
  }

  public void setTimeMillis(int timeMillis)
  {
    this.timeMillis = timeMillis;
  }

  public int getTimeMillis()
  {
    return timeMillis;
  }

  public void setTachOver(int tachOver)
  {
    this.tachOver = tachOver;
  }

  public int getTachOver()
  {
    return tachOver;
  }

  public void setEndType(int endType)
  {
    this.endType = endType;
  }

  public int getEndType()
  {
    return endType;
  }

  public void setExePath(String exePath)
  {
    this.exePath = exePath;
  }

  public String getExePath()
  {
    return exePath;
  }

  public String toString()
  {
    return name;
  }

  public void setTachStepTimes(String tachStepTimes)
  {
    this.tachStepTimes = tachStepTimes;
  }

  public String getTachStepTimes()
  {
    return tachStepTimes;
  }
}
