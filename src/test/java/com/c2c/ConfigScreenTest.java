/*
 * Drives the settings screen of a freshly started dashboard through its buttons, lists and option
 * dialogs. It then checks the recipe files under config/recipes, the saved config/user.properties
 * and the controller. Each test starts the program from the scratch config and stops its poller
 * afterwards. The tests cover creating, renaming, reordering, editing and deleting recipes, the
 * refusals for the manual and active ones, skin and port choices, and port scans that finish after
 * the view has changed.
 */
package com.c2c;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigScreenTest {

  MrlDash dash;
  ConfigScreen settings;

  @Before
  public void openSettings() throws Exception {
    // Clicking Settings on the main screen swaps the content pane for the ConfigScreen.
    dash = Dash.start();
    Dash.click(Dash.find(dash.main, JButton.class, "Settings"));
    settings = (ConfigScreen) dash.getContentPane();
  }

  @After
  public void stop() {
    Dash.stop(dash);
  }

  JButton button(String text) {
    return Dash.find(settings, JButton.class, text);
  }

  /** The recipes list of the main config view. */
  JList recipes() {
    // Found by type alone, so this relies on the recipes list coming first in component order.
    return Dash.find(settings, JList.class, null);
  }

  void select(JList list, Object value) throws Exception {
    // Runs on the event thread; false asks the list not to scroll to the value.
    Dash.onEdt(() -> list.setSelectedValue(value, false));
  }

  static Properties saved() throws Exception {
    Properties p = new Properties();
    // Reads the preferences the program wrote into the scratch config in the working directory.
    p.load(new FileInputStream("config/user.properties"));
    return p;
  }

  @Test
  public void newRecipeIsNamedInADialogSavedAndLoadedAtTheNextStart() throws Exception {
    // invokeLater rather than onEdt, because the modal name dialog blocks doClick until answered
    // and would hang an invokeAndWait.
    SwingUtilities.invokeLater(button("New")::doClick);
    Dash.answer(null, "Cancel");
    // Cancelling the name dialog leaves only the three bundled recipes.
    assertEquals(3, dash.getRecipes().size());

    SwingUtilities.invokeLater(button("New")::doClick);
    Dash.answer("Wipers", "OK");
    // OK moves straight on to editing the new recipe, and its file is already written.
    Dash.waitFor(() -> settings.state == settings.RECIPE_EDIT);
    assertTrue(new File("config/recipes/Wipers.xml").exists());

    // A full restart through main shows the new recipe is read back from disk.
    Dash.stop(dash);
    MrlDash.main(new String[0]);
    dash = MrlDash.instance;
    assertNotNull(dash.findRecipe("Wipers"));
  }

  @Test
  public void renameRemovesTheOldFileAndKeepsTheButtonLocation() throws Exception {
    select(recipes(), dash.findRecipe("Headlights"));
    Dash.click(button("Edit"));
    Dash.onEdt(() -> Dash.find(settings, JTextField.class, "Headlights").setText("Beams"));
    Dash.click(button("Save"));

    assertFalse(new File("config/recipes/Headlights.xml").exists());
    assertTrue(new File("config/recipes/Beams.xml").exists());
    // The first recipe button follows the new name in the saved preferences.
    assertEquals("Beams", saved().getProperty("button0.recipe"));
  }

  @Test
  public void stepSaveKeepsTheDurationForANonNumberAndUpAndDownReorder() throws Exception {
    Recipe horn = dash.findRecipe("Horn");
    select(recipes(), horn);
    Dash.click(button("Edit"));
    JList steps = Dash.find(settings, JList.class, null);
    // Moves the second start step to index 0 and back, checking both the recipe's own list and the
    // list model shown.
    Object second = horn.getStartSteps().get(1);
    select(steps, second);
    Dash.click(button("Up"));
    assertSame(second, horn.getStartSteps().get(0));
    assertSame(second, steps.getModel().getElementAt(0));
    JButton down = button("Down");
    assertTrue(down.isShowing());
    // The Down button's bounds, seen from the grandparent, must lie inside its parent, so the
    // layout does not cut it off.
    assertTrue(down.getParent().getBounds().contains(SwingUtilities.convertRectangle(
        down.getParent(), down.getBounds(), down.getParent().getParent())));
    Dash.click(down);
    assertSame(second, horn.getStartSteps().get(1));
    assertSame(second, steps.getModel().getElementAt(1));

    Dash.click(button("Edit"));
    // Finds the duration field by its current text, the step's 300 ms.
    JTextField duration = Dash.find(settings, JTextField.class, "300");
    Dash.onEdt(() -> duration.setText("750"));
    Dash.click(button("Save"));
    assertEquals(750, ((RecipeStep) second).getTimeMillis());
    // A value that is not a number leaves the last saved 750 in place.
    Dash.onEdt(() -> duration.setText("soon"));
    Dash.click(button("Save"));
    assertEquals(750, ((RecipeStep) second).getTimeMillis());

    // Back leaves one view at a time, step edit then recipe edit, and Cancel returns to the main
    // screen.
    Dash.click(button("Back"));
    assertEquals(settings.RECIPE_EDIT, settings.state);
    Dash.click(button("Back"));
    assertEquals(settings.MAIN_CONFIG, settings.state);
    Dash.click(button("Cancel"));
    assertTrue(dash.getContentPane() instanceof MainScreen);
  }

  @Test
  public void editRefusesTheManualRecipeAndDeleteAnActiveOne() throws Exception {
    select(recipes(), dash.findRecipe("Remote Start"));
    SwingUtilities.invokeLater(button("Edit")::doClick);
    // Remote Start is the recipe that cannot be edited, and the dialog says so.
    assertEquals("You cannot modify this recipe.", Dash.answer(null, "OK"));

    Recipe lights = dash.findRecipe("Headlights");
    // Starting Headlights makes the Delete below be refused while the recipe runs.
    dash.startRecipe(lights, new RecipeButton());
    Dash.waitFor(() -> dash.isRecipeActive(lights));
    select(recipes(), lights);
    SwingUtilities.invokeLater(button("Delete")::doClick);
    assertTrue(Dash.answer(null, "OK").contains("currently active"));
    assertTrue(new File("config/recipes/Headlights.xml").exists());

    dash.endRecipe(lights);
    Dash.waitFor(() -> !dash.isRecipeActive(lights));
    // Once the recipe has ended, Delete removes both the file and the recipe with no dialog, since
    // a plain click would block on one.
    Dash.click(button("Delete"));
    assertFalse(new File("config/recipes/Headlights.xml").exists());
    assertNull(dash.findRecipe("Headlights"));
  }

  /** Waits for every port scan to end, then for the panels they hand to the event thread. */
  static void scansEnd() throws Exception {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      // Port-scan threads are recognised by their class being nested in ConfigScreen, and joining
      // each waits out the scans.
      if (t.getClass().getEnclosingClass() == ConfigScreen.class) t.join();
    }
    // An empty event-thread task runs after any panel additions the scans queued before it.
    Dash.onEdt(() -> { });
  }

  @Test
  public void aLatePortScanAddsItsPanelOnlyToTheViewItWasStartedFor() throws Exception {
    // Two scans start here, yet only three lists are expected (recipes, skins, ports), so the
    // earlier view's late scan adds no second ports list.
    Dash.onEdt(() -> { settings.showMainConfig(); settings.showMainConfig(); });
    scansEnd();
    assertEquals(3, Dash.all(settings, JList.class, null).size());

    Dash.onEdt(() -> {
      settings.showMainConfig();
      settings.editingRecipe = dash.findRecipe("Horn");
      settings.showRecipeEdit();
    });
    scansEnd();
    // The scan started for the main config ended after the switch to recipe edit and must add
    // nothing to it.
    assertEquals(2, Dash.all(settings, JList.class, null).size());
  }

  @Test
  public void skinAndPortChoicesApplyAndSetAsDefaultStoresThem() throws Exception {
    // The second list in component order holds the skins.
    JList skins = Dash.all(settings, JList.class, null).get(1);
    select(skins, new Skin("night"));
    assertEquals("night", dash.getSkin().getId());
    TachControl tach = Dash.find(dash.main, TachControl.class, null);
    // Painting after the skin change must leave the tach control with two children.
    Dash.onEdt(() -> tach.paintComponent(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB).getGraphics()));
    assertEquals(2, tach.getComponentCount());
    Dash.click(Dash.find(skins.getParent().getParent().getParent(), JButton.class, "Set As Default"));
    assertEquals("night", saved().getProperty("defaultSkin"));

    Controller c = dash.getController();
    ControllerTest.MemoryPort port = new ControllerTest.MemoryPort(new byte[0]);
    // Stops the poller and fits a memory port marked not simulated, so choosing a port entry below
    // can be seen to close it.
    c.stopPoller = true;
    c.poller.interrupt();
    c.port = port;
    c.setSimulated(false);
    Dash.click(button("Cancel"));
    Dash.click(Dash.find(dash.main, JButton.class, "Settings"));
    settings = (ConfigScreen) dash.getContentPane();
    // The ports list appears only once the scan for the reopened settings ends.
    Dash.waitFor(() -> Dash.all(settings, JList.class, null).size() == 3);
    JList ports = Dash.all(settings, JList.class, null).get(2);
    // Entry 0 is the simulated connection, as the stored default "Simulated" confirms.
    Dash.onEdt(() -> ports.setSelectedIndex(0));
    assertTrue(c.isSimulated());
    assertTrue(port.closed);
    Dash.click(Dash.find(ports.getParent().getParent().getParent(), JButton.class, "Set As Default"));
    assertEquals("Simulated", saved().getProperty("defaultPort"));
  }
}
