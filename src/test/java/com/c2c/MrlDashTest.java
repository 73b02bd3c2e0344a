/*
 * Starts the dashboard from a scratch config and drives its recipe buttons with synthetic mouse
 * clicks, presses and releases. It checks the controller's outputs, the simulated tach and car,
 * and the saved preferences. The tests cover applying and undoing step actions, what a fresh start
 * loads, toggle and push buttons, remote start with and without enough tach, the gain arrows, the
 * simulate buttons and the exit prompt. Each test that built a dashboard stops its poller and
 * disposes it afterwards.
 */
package com.c2c;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

public class MrlDashTest {

  MrlDash dash;

  @After
  public void stop() {
    // Only a test that got as far as creating a dashboard has one to stop.
    if (dash != null) Dash.stop(dash);
  }

  @Test
  public void processActionsAppliesAndInvertActionsUndoes() {
    dash = new MrlDash();
    Controller c = dash.getController();
    c.setSimulated(true);
    c.set(2);
    // Entry i acts on output i: set 0, clear 1, and leave 2 as it was.
    int[] actions = {RecipeStep.SET, RecipeStep.CLEAR, RecipeStep.NO_ACTION};

    dash.processActions(actions);
    assertTrue(c.get(0));
    assertFalse(c.get(1));
    assertTrue(c.get(2));

    // Inverting swaps set and clear and still leaves NO_ACTION alone, so output 2 stays on.
    dash.invertActions(actions);
    assertFalse(c.get(0));
    assertTrue(c.get(1));
    assertTrue(c.get(2));
    // Leaves a poller thread for the after-test stop to interrupt.
    c.setPort(null);
  }

  @Test
  public void startLoadsTheBundledPreferencesSkinRecipesAndPlugIn() throws Exception {
    dash = Dash.start();
    // Everything comes from the bundled files, since no preferences have been saved yet.
    assertFalse(new File("config/user.properties").exists());
    assertEquals("classic", dash.getSkin().getId());
    assertEquals(3, dash.getRecipes().size());
    assertTrue(dash.findRecipe("Remote Start") instanceof RemoteStartRecipe);

    Component[] slots = dash.main.getRecipeButtonPanel().getComponents();
    // There are twelve slots: the three recipes on slots 0 to 2 in order, and JLabels in the rest.
    assertEquals(12, slots.length);
    String[] names = {"Headlights", "Horn", "Remote Start"};
    int[] types = {RecipeButton.TOGGLE_BUTTON, RecipeButton.PUSH_BUTTON, RecipeButton.TOGGLE_BUTTON};
    for (int i = 0; i < 3; i++) {
      assertEquals(names[i], ((RecipeButton) slots[i]).getRecipeName());
      assertEquals(types[i], ((RecipeButton) slots[i]).getType());
    }
    for (int i = 3; i < 12; i++) {
      assertTrue(slots[i] instanceof JLabel);
    }
    // With no saved port the controller simulates and the main screen says so.
    assertTrue(dash.getController().isSimulated());
    assertNotNull(Dash.find(dash.main, JLabel.class, "Simulating Connection"));
    assertNotNull(Dash.find(dash.main, JLabel.class, "Ignition"));

    // with no recipes folder, as on a first run, the plug-in still loads
    new File("config/recipes").renameTo(new File("config/old"));
    // Reloading now finds only the built-in Remote Start plug-in.
    dash.loadStuff();
    assertEquals(1, dash.getRecipes().size());
    assertTrue(dash.getRecipes().values().iterator().next() instanceof RemoteStartRecipe);
  }

  @Test
  public void toggleRunsStartThenEndStepsAndAGoneRecipeDropsItsButton() throws Exception {
    dash = Dash.start();
    Controller c = dash.getController();
    File launched = new File("launched");
    launched.delete();
    Recipe lights = dash.findRecipe("Headlights");
    ((RecipeStep) lights.getStartSteps().get(0)).setExePath("touch launched");
    RecipeButton b = Dash.find(dash.main, RecipeButton.class, "Headlights");

    // The first click runs the start steps, turning output 5 on and creating the file; the second
    // runs the end steps and ends the recipe.
    Dash.mouse(b, MouseEvent.MOUSE_CLICKED, 5);
    Dash.waitFor(() -> c.get(5) && launched.exists());
    Dash.mouse(b, MouseEvent.MOUSE_CLICKED, 5);
    Dash.waitFor(() -> !c.get(5) && !dash.isRecipeActive(lights));

    dash.getRecipes().remove("Headlights");
    // Clicking a button whose recipe is gone clears button0.recipe and puts a label in its slot.
    Dash.mouse(b, MouseEvent.MOUSE_CLICKED, 5);
    assertNull(dash.getUserPrefs().getProperty("button0.recipe"));
    assertTrue(dash.main.getRecipeButtonPanel().getComponent(0) instanceof JLabel);
  }

  @Test
  public void pushButtonLoopsWhileHeldAndEndsOnRelease() throws Exception {
    dash = Dash.start();
    Controller c = dash.getController();
    RecipeButton b = Dash.find(dash.main, RecipeButton.class, "Horn");

    // While Horn is held, output 6 goes on, off and on again, so its steps repeat; release ends
    // the recipe with output 6 off.
    Dash.mouse(b, MouseEvent.MOUSE_PRESSED, 5);
    Dash.waitFor(() -> c.get(6));
    Dash.waitFor(() -> !c.get(6));
    Dash.waitFor(() -> c.get(6));
    Dash.mouse(b, MouseEvent.MOUSE_RELEASED, 5);
    Dash.waitFor(() -> !dash.isRecipeActive(dash.findRecipe("Horn")));
    assertFalse(c.get(6));
  }

  /** Records each change of the park output (index 4) as 1 or 0. */
  static class Park implements ControllerListener {
    volatile String seen = "";
    public void outputChange(Controller c) {
      // Appends only when output 4 changes, so repeated notices at one state add nothing; "10101"
      // means on, off, on, off, on.
      if (c.get(4) != seen.endsWith("1")) seen += c.get(4) ? "1" : "0";
    }
    public void tachChange(Controller c) { }
    public void portChange(Controller c) { }
  }

  /**
   * Rewrites the remote start settings with every wait at 0 and the given tach threshold and pulse
   * times.
   */
  static void remoteStart(String thresh, String pulses) throws Exception {
    Files.write(Paths.get("config/recipes/remote_start/remote_start.properties"),
        ("name=Remote Start\nacc1.wait=0\nacc2.wait=0\nignition.wait=0\npulse.wait=0\n"
        + "tach.thresh=" + thresh + "\npulse.times=" + pulses + "\n").getBytes());
  }

  @Test
  public void remoteStartCranksPastTheThresholdTogglesParkAndEndsOnASecondClick() throws Exception {
    dash = Dash.start();
    remoteStart("800", "1000");
    Controller c = dash.getController();
    Park park = new Park();
    c.addListener(park);
    RecipeButton b = Dash.find(dash.main, RecipeButton.class, "Remote Start");

    Dash.mouse(b, MouseEvent.MOUSE_CLICKED, 5);
    // Park is expected to toggle five times, leaving the simulated car on, outputs 0 to 2 on and 3
    // off.
    Dash.waitFor(() -> park.seen.equals("10101"));
    assertTrue(c.isSimulatedCarOn());
    assertTrue(c.get(0) && c.get(1) && c.get(2));
    assertFalse(c.get(3));

    // A second click ends the recipe, switching outputs 0 to 4 off and the simulated car with
    // them.
    Dash.mouse(b, MouseEvent.MOUSE_CLICKED, 5);
    Dash.waitFor(() -> !dash.isRecipeActive(dash.findRecipe("Remote Start")));
    assertTrue(IntStream.range(0, 5).noneMatch(c::get));
    assertFalse(c.isSimulatedCarOn());
  }

  @Test
  public void remoteStartTurnsEverythingOffWhenTheTachStaysLow() throws Exception {
    dash = Dash.start();
    // With a threshold of 5000 and two 200 pulses, the test expects output 0 to come on and then
    // all five outputs to go off.
    remoteStart("5000", "200, 200");
    Controller c = dash.getController();
    Dash.mouse(Dash.find(dash.main, RecipeButton.class, "Remote Start"), MouseEvent.MOUSE_CLICKED, 5);
    Dash.waitFor(() -> c.get(0));
    Dash.waitFor(() -> IntStream.range(0, 5).noneMatch(c::get));
    assertFalse(c.isSimulatedCarOn());
  }

  @Test
  public void gainArrowsChangeAndStoreTheGainThatTheNextStartApplies() throws Exception {
    dash = Dash.start();
    Controller c = dash.getController();
    TachControl.GainAdjust arrows = Dash.find(dash.main, TachControl.GainAdjust.class, null);

    Dash.mouse(arrows, MouseEvent.MOUSE_PRESSED, 5);
    assertEquals(0.47, c.getTachGain(), 1e-9);
    // Each press at y 25 lowers the gain by 0.02, so two take it from 0.47 to 0.43.
    Dash.mouse(arrows, MouseEvent.MOUSE_PRESSED, 25);
    Dash.mouse(arrows, MouseEvent.MOUSE_PRESSED, 25);
    assertEquals(0.43, c.getTachGain(), 1e-9);
    Properties saved = new Properties();
    saved.load(new FileInputStream("config/user.properties"));
    // Every change is stored at once as defaultTachGain.
    assertEquals(0.43, Double.parseDouble(saved.getProperty("defaultTachGain")), 1e-9);

    c.setTachGain(1);
    // Building the main screen reapplies the stored 0.43 over the 1 set just before.
    dash.createMainScreen();
    assertEquals(0.43, c.getTachGain(), 1e-9);
  }

  @Test
  public void simulateButtonsRaiseTheTachAndLightTheOutputsInTurn() throws Exception {
    dash = Dash.start();
    Controller c = dash.getController();
    Dash.click(Dash.find(dash.main, JButton.class, "Simulate Tach"));
    Dash.waitFor(() -> c.getTachValue() >= 100);

    // Simulate Outputs lights output 0 before output 1.
    Dash.click(Dash.find(dash.main, JButton.class, "Simulate Outputs"));
    Dash.waitFor(() -> c.get(0));
    assertFalse(c.get(1));
    Dash.waitFor(() -> c.get(1));
  }

  @Test
  public void exitAsksFirst() throws Exception {
    dash = Dash.start();
    JButton exit = Dash.find(dash.main, JButton.class, "Exit");
    // invokeLater, because the modal confirmation would block an onEdt call; answering No must
    // keep the window.
    javax.swing.SwingUtilities.invokeLater(exit::doClick);
    assertTrue(Dash.answer(null, "No").startsWith("Really exit"));
    assertTrue(dash.isDisplayable());
  }
}
