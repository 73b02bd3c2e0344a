/*
 * Holds a named recipe: ordered start steps, ordered end steps and a loop flag, as bean properties
 * so MrlDash can save and load it with XMLEncoder and XMLDecoder. The manual hooks suit plug-in
 * subclasses; this base reports not manual, and its manualStart and manualEnd throw.
 */
package com.c2c;

import java.util.ArrayList;

public class Recipe {

  private String name;

  private String description;

  private ArrayList endSteps = new ArrayList();
  private boolean loop;

  private ArrayList startSteps = new ArrayList();

  public Recipe()
  {
    super();
  }

  public boolean isManual(){ return false; }
  public void manualStart(){ throw new UnsupportedOperationException(); }
  public void manualEnd(){ throw new UnsupportedOperationException(); }

  public String getName() {
    return name;
  }

  /**
   * Used in MrlDash's log lines; null until setName is called.
   */
  public String toString()
  {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public void setEndSteps(ArrayList endSteps) {
    this.endSteps = endSteps;
  }

  public ArrayList getEndSteps() {
    return endSteps;
  }

  public void setLoop(boolean loop) {
    this.loop = loop;
  }

  public boolean isLoop() {
    return loop;
  }

  public void setStartSteps(ArrayList startSteps) {
    this.startSteps = startSteps;
  }

  public ArrayList getStartSteps() {
    return startSteps;
  }
}
