package com.c2c;

import static org.junit.Assert.*;

import org.junit.Test;

public class MrlDashTest {

  @Test
  public void processActionsAppliesAndInvertActionsUndoes() {
    MrlDash dash = new MrlDash();
    Controller c = dash.getController();
    c.setSimulated(true);
    c.set(2);
    int[] actions = {RecipeStep.SET, RecipeStep.CLEAR, RecipeStep.NO_ACTION};

    dash.processActions(actions);
    assertTrue(c.get(0));
    assertFalse(c.get(1));
    assertTrue(c.get(2));

    dash.invertActions(actions);
    assertFalse(c.get(0));
    assertTrue(c.get(1));
    assertTrue(c.get(2));
    dash.dispose();
  }
}
