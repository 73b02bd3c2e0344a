/*
 * Runs a dashboard window that drives eight numbered outputs through a Controller and plays
 * recipes of timed steps on them. In main the frame is built and published in instance, then
 * createMainScreen calls loadStuff, which reads preferences, XML recipe files, plug-in recipe
 * classes and the skin, before a MainScreen is shown. After that the port named by the defaultPort
 * preference is handed to the controller, or null when it is Simulated or cannot be opened.
 * Buttons call startRecipe and endRecipe, each of which hands the work to a new thread:
 * StartRecipe registers the recipe in activeRecipes and applies its start steps, and EndRecipe
 * applies the end steps and removes the entry. persist writes the preferences and one XML file per
 * recipe under config.
 */
package com.c2c;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class MrlDash extends JFrame {

  /**
   * RecipeStep sizes its default actions array with this, and testConnection walks outputs 0 to 7.
   */
  public static final int OUTPUT_COUNT = 8;

  /**
   * Maps each running recipe to the button that started it. Start and end threads read and change
   * it at once, so it is synchronized, and a start checks and puts under its lock.
   */
  Map activeRecipes = Collections.synchronizedMap(new HashMap());

  /**
   * loadStuff builds a skin from the defaultSkin preference only while this is null, so a skin set
   * earlier through setSkin survives a reload.
   */
  Skin skin;

  /**
   * Null until main assigns it; RecipeButton copies it into its dash field when constructed.
   */
  public static MrlDash instance;

  Controller controller = new Controller();

  ArrayList buttons;

  /**
   * Keyed by recipe name, and replaced by a new map on each loadStuff call, so findRecipe only
   * sees recipes from the latest load.
   */
  HashMap recipes;

  /**
   * Created anew in loadStuff; persist writes it back to user.properties.
   */
  private Properties userPrefs;

  MainScreen main;

  /**
   * The icon step and the debug log step each catch their own failure, so neither stops the frame
   * from being built.
   */
  public MrlDash()
  {
    // load the window icon
    try {
      // The path is relative to this class's package, so the icon is looked up as
      // com/c2c/images/icon.png on the class path.
      setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("images/icon.png")));
    } catch (Exception ex) {
      System.out.println(ex.getMessage());
    }

    // write the startup environment to debug.log
    FileOutputStream debugLog;
    PrintWriter out;

    try
    {
        // Opened without append, so debug.log in the working directory is overwritten on each
        // start.
        debugLog = new FileOutputStream("debug.log");
        out = new PrintWriter(debugLog);
      out.write("\nLOCAL DIR IS: " + System.getProperty("user.dir"));
      out.write("\nLIBRARY PATH IS: " + System.getProperty("java.library.path"));
      out.write("\nCLASS PATH IS: " + System.getProperty("java.class.path"));

      out.println("END DEBUG....");

      out.close();
    }
    catch (Exception e){
      System.out.println("Exception in writing to output stream");
    }
  }

  /*
   * Applies one action per output: SET sets the output,
   * CLEAR clears it.
   */
  public void processActions(int[] actions)
  {
      // Entry i drives output i, and any value other than SET or CLEAR leaves that output alone;
      // for example {SET, NO_ACTION, CLEAR} sets output 0, skips 1 and clears 2.
      for (int i = 0; i < actions.length; i++) {
          if (actions[i] == RecipeStep.SET) {
              controller.set(i);
          }
          else if (actions[i] == RecipeStep.CLEAR) {
              controller.clear(i);
          }
          // else means nothing
      }
  }

  /**
   * Mirror of processActions for the same array: {SET, CLEAR} clears output 0 and sets output 1,
   * and other values are skipped.
   */
  public void invertActions(int[] actions)
  {
      for (int i = 0; i < actions.length; i++) {
          if (actions[i] == RecipeStep.SET) {
              controller.clear(i);
          }
          else if (actions[i] == RecipeStep.CLEAR) {
              controller.set(i);
          }
      }

  }

  /**
   * Returns at once; whether the recipe may start is decided on the new thread, so a second start
   * of a running recipe is dropped there.
   */
  public void startRecipe(Recipe recipe, RecipeButton pushed)
  {
   StartRecipe sr = new StartRecipe(recipe, pushed);
   Thread thread = new Thread(sr);
   thread.start();
  }

  /**
   * True from when StartRecipe registers the recipe until EndRecipe removes it; a manual recipe
   * stays in the map after its start thread returns.
   */
  public boolean isRecipeActive(Recipe recipe)
  {
    return activeRecipes.containsKey(recipe);
  }

  /**
   * Gives null when the recipe is not active.
   */
  public RecipeButton buttonForActiveRecipe(Recipe recipe)
  {
    return (RecipeButton)activeRecipes.get(recipe);
  }

  /**
   * Returns at once; ending a recipe not in activeRecipes only logs on the new thread.
   */
  public void endRecipe(Recipe recipe)
  {
   EndRecipe sr = new EndRecipe(recipe);
   Thread thread = new Thread(sr);
   thread.start();
  }

  public Controller getController()
  {
    return controller;
  }

  public void setContent(JComponent jc)
  {
    // The whole content pane is swapped, then validated and repainted so the new component is laid
    // out and drawn at once.
    setContentPane(jc);
    invalidate();
    validate();
    repaint();
  }

  public static void main(String[] args) {

    // dialogs use look-and-feel window decorations
    JDialog.setDefaultLookAndFeelDecorated(true);

    final MrlDash dash = new MrlDash();
    // Set before createMainScreen, so any RecipeButton built from here on gets this frame as its
    // dash.
    instance = dash;

    dash.addWindowListener(
        new WindowAdapter(){
          public void windowClosing(WindowEvent e)
          {
            System.exit(0);
          }
        });

    dash.createMainScreen();
    dash.setTitle("SoftDash PC 1.0");

    // Read after createMainScreen, since loadStuff is what fills the preferences.
    Properties p = dash.getUserPrefs();
    String defaultPort = p.getProperty("defaultPort");
    try {
        // Comparing from the literal keeps a missing defaultPort (null) from throwing here; it
        // goes to the else branch.
        if ("Simulated".equals(defaultPort)) {
          dash.getController().setPort(null);
          Log.info("Loaded default port Simulated");
        } else {
          SerialPort port = (SerialPort)dash.openPort(defaultPort);
          dash.getController().setPort(port);
          // When openPort has returned null, port.getName() throws, so the catch below logs a
          // warning and sets a null port as well.
          Log.info("Loaded default port " + port.getName());
        }
    } catch (Exception ex) {
          Log.warn("Unable to load default port: " + ex.getMessage());
          dash.getController().setPort(null);
    }

    // the first command line argument "fullscreen" selects full screen mode
    String screenMode = null;

    if (args.length >=1) {
        screenMode = args[0];
    }

    // Any first argument other than fullscreen, like no argument at all, gives a decorated
    // 1024x768 window.
    if (screenMode != null) {

        if (screenMode.equals("fullscreen")) {
            try {
              // setUndecorated is only allowed before the frame is displayable, which is why it
              // comes before setVisible.
              dash.setUndecorated(true);
              GraphicsEnvironment graphicsEnvironment =
                GraphicsEnvironment.getLocalGraphicsEnvironment();

              GraphicsDevice graphicsDevice =
                graphicsEnvironment.getDefaultScreenDevice();

              graphicsDevice.setFullScreenWindow(dash);
            }
            catch (Exception ex) {
              // A failure here is only printed; the frame is still made visible below.
              ex.printStackTrace();
            }
        } else {
            dash.setSize(1024, 768);
        }
    } else {
        dash.setSize(1024, 768);
    }

    dash.setVisible(true);
  }

  /**
   * Loads user preferences, recipes and the skin, then shows the main screen.
   */
  public void createMainScreen()
  {
    // RecipeButton calls this again after dropping a stale button preference, so each call reloads
    // everything and builds a new MainScreen.
    loadStuff();

    main = new MainScreen();
    setContent(main);
  }


  /**
   * Returns the skin.
   * @return Skin
   */
  public Skin getSkin() {
    return skin;
  }

  /**
   * Sets the skin.
   * @param skin The skin to set
   */
  public void setSkin(Skin skin) {
    this.skin = skin;
  }

  ArrayList createTestButtons()
  {
    ArrayList l = new ArrayList();
    return l;
  }

  private void testConnection()
  {
    // Sets output 0 for 2500 ms, then sets outputs 0 to 7 and clears them 7 down to 0, 250 ms
    // apart: 2500 + 16 x 250 = 6500 ms in all.
    SerialPort port = (SerialPort)openPort("COM1");

    assert port != null;

    try {
      port.getInputStream();
      port.getOutputStream();

      Log.debug("Port open.");
      controller.setPort(port);

      controller.set(0);
      Thread.sleep(2500);
      controller.clear(0);

      for(int i=0; i<OUTPUT_COUNT; i++) {
        controller.set(i);
        Thread.sleep(250);
      }

      for(int i=OUTPUT_COUNT-1; i>=0; i--) {
        controller.clear(i);
        Thread.sleep(250);
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  /**
   * Opens the named port, or returns null if it is not available.
   */
  public CommPort openPort(String name)
  {
    // Opened with owner name "Connect2Car SoftDash" and a 9600 ms timeout for the open call. Any
    // failure, such as an unknown name, a port in use or a timeout, gives null.
    CommPort result = null;
    try {
      CommPortIdentifier idT = CommPortIdentifier.getPortIdentifier(name);
      result = idT.open("Connect2Car SoftDash", 9600);
    }
    catch (Exception e) {
      Log.debug("Port not available: " + name );
      return null;
    }
    return result;
  }

  /**
   * Returns state of an output.
   */
  public boolean get(int i)
  {
    return controller.get(i);
  }

  public ArrayList getButtons()
  {
    return buttons;
  }

  public void setButtons(ArrayList buttons)
  {
    this.buttons = buttons;
  }

  public HashMap getRecipes()
  {
    return recipes;
  }

  /**
   * Keys are recipe.getName() for XML recipes and the name property for plug-ins; gives null when
   * absent, which RecipeButton treats as a stale button.
   */
  public Recipe findRecipe(String name)
  {
    return (Recipe)recipes.get(name);
  }
  /**
   * Sets the recipes.
   * @param recipes The recipes to set
   */
  public void setRecipes(HashMap recipes)
  {
    this.recipes = recipes;
  }

  public void setUserPrefs(Properties userPrefs) {
    this.userPrefs = userPrefs;
  }

  public Properties getUserPrefs() {
    return userPrefs;
  }


  public void persist()
  {
    // user preferences
    try {
      // Writes into config under the working directory, and falls back to the working directory
      // itself when config is missing and cannot be made.
      File saveDir = new File( System.getProperty("user.dir") + System.getProperty("file.separator") +
                  "config");

      if (!saveDir.exists()) {
          if (!saveDir.mkdir()) {
            saveDir = new File(System.getProperty("user.dir"));
          }
      }

      // Failures are only printed.
      try (FileOutputStream out = new FileOutputStream(new File(saveDir,"user.properties"))) {
        userPrefs.store(out,
        "USER SAVED SETTINGS... ");
      }

    } catch (Exception ex) {
      System.out.println("Could not save user settings: " + ex.getMessage());
    }

    // recipes, one XML file each
    String path = "config" + System.getProperty("file.separator") + "recipes" + System.getProperty("file.separator");

    // mkdirs makes both config and recipes as needed, relative to the process working directory.
    File file = new File(path);
    file.mkdirs();

    Iterator it = getRecipes().values().iterator();
    while (it.hasNext()) {
      try {
        Recipe r = (Recipe)it.next();

        // Named as the recipe name plus .xml, the form loadStuff scans for, so a saved recipe is
        // found again on the next load.
        FileOutputStream recipeStream = new FileOutputStream(
            path + r.getName() + ".xml");

          XMLEncoder recipeEncoder = new XMLEncoder(recipeStream);

          // Encoding problems go to this listener instead of being thrown, so they are printed and
          // writing goes on.
          recipeEncoder.setExceptionListener(new ExceptionListener(){
            public void exceptionThrown(Exception e){
              e.printStackTrace();
            }
          });

          recipeEncoder.writeObject(r);
          recipeEncoder.close();
      }
      catch(Exception ex) {
        // A failure on one recipe is printed and the loop goes on to the next.
        ex.printStackTrace();
      }

    }

  }

  public void loadStuff()
  {
    // Preferences come first because the plug-in entries and defaultSkin are read from them.
    userPrefs = new Properties();

    try (FileInputStream in = new FileInputStream(System.getProperty("user.dir") +
                                         System.getProperty("file.separator") +
                                         "config" +
                                         System.getProperty("file.separator") +
                                         "user.properties")) {
      // ./config/user.properties
      userPrefs.load(in);
    } catch (Exception ex) {
      try {
        // Tried when the config file is missing or unreadable, using the copy on the class path
        // next to this class; if that fails too, the preferences stay empty.
        userPrefs.load(getClass().getResourceAsStream("config/user.properties"));
      } catch (Exception ex2) {
        System.out.println("Could not load User Properties :" + ex2.getMessage());
      }
    }

    String path = System.getProperty("user.dir") + System.getProperty("file.separator") +
              "config" + System.getProperty("file.separator") + "recipes" + System.getProperty("file.separator");

    File file = new File(path);
    recipes = new HashMap();

    try {
      // recipes
      File in[] = file.listFiles();

      // listFiles returns null when the folder is missing, and then there are no recipe files.
      for(int i=0;in != null && i < in.length;++i) {
          if (!in[i].isDirectory()) {
            if (in[i].getName().endsWith(".xml")) {
              Log.info("Found recipe " + in[i].getName());
              // Each file holds one Recipe written by XMLEncoder; the map key is the recipe's own
              // name, not the file name, so a later file with the same name replaces an earlier
              // one.
              XMLDecoder d = new XMLDecoder(new FileInputStream(in[i]));

              d.setExceptionListener(
                new ExceptionListener() {
                  public void exceptionThrown(Exception e) {
                    e.printStackTrace();
                  }
                }
              );

              Recipe recipe;
              try {
                recipe = (Recipe)d.readObject();
              } finally {
                // Closed in finally so the file is released even when decoding throws.
                d.close();
              }
              recipes.put(recipe.getName(), recipe);
            }
          }
      }

      // plug-in recipes named in the user preferences
      int MAX_BUTTONS = 12;
      // Checks keys button0 to button11; for each that names a recipeClass, the recipeProps file
      // gives the name used as the map key.
      for(int i=0; i<MAX_BUTTONS;i++) {
        if (userPrefs.getProperty("button" + i + ".recipeClass") != null) {
          String clsName = userPrefs.getProperty("button" + i + ".recipeClass");
          String propFile = userPrefs.getProperty("button" + i + ".recipeProps");

          Properties props = new Properties();
          // If this file fails to load, props stays empty and recipeName is null, so the plug-in
          // goes in under a null key.
          try (FileInputStream stream = new FileInputStream( propFile )) {
            props.load( stream );
          } catch(Exception ex) {
            ex.printStackTrace();
          }


          String recipeName = props.getProperty("name");
          Recipe r;
          // A class or instantiation error skips this plug-in only.
          try {
            Class cls = Class.forName(clsName);
            // Needs a public no-argument constructor; a subclass can override isManual,
            // manualStart and manualEnd to take over starting and ending.
            r = (Recipe) cls.newInstance();
          } catch (Exception ex) {
            ex.printStackTrace();
            continue;
          }

          Log.info("Found plug-in recipe " + r);
          // Plug-ins are put after the XML files, so one sharing a name with an XML recipe
          // replaces it.
          recipes.put(recipeName, r);
        }
      }

    } catch (Exception ex) {
          // An error outside the per-plug-in try, such as one from decoding, stops loading the
          // rest but keeps the recipes already put.
          ex.printStackTrace();
    }

    // load skin
      if (skin == null) {
          String skinId = userPrefs.getProperty("defaultSkin");



          if (skinId == null) {
              // Without a defaultSkin preference the user is told, and the exception leaves
              // createMainScreen before any screen is built.
              JOptionPane.showMessageDialog(this, "No skin found!");
              throw new IllegalStateException();
          }

          skin = new Skin(skinId);

      }
  }

  /**
   * Runs the start steps of a recipe, looping while the recipe is set to loop
   * and the button stays active.
   */
  class StartRecipe implements Runnable
  {

    Recipe recipe;
    RecipeButton pushed;

    StartRecipe(Recipe recipe, RecipeButton pushed)
    {
      this.recipe = recipe;
      this.pushed = pushed;
    }

    public void run()
    {
      try {
        synchronized (activeRecipes) {
          // If the recipe is already running this thread returns without touching outputs, and the
          // entry keeps pointing at the first button.
          if (activeRecipes.containsKey(recipe)) {
            Log.debug("Not starting active recipe "+recipe);
            return;
          }
          activeRecipes.put(recipe, pushed);
        }

        // A manual recipe hands control to manualStart and stays in activeRecipes until EndRecipe;
        // its start steps are not run.
        if(recipe.isManual()) {
          Log.info("Starting manual recipe " + recipe);
          recipe.manualStart();
          return;
        } else {
          Log.info("Starting normal recipe " + recipe);
        }

        ArrayList steps = recipe.getStartSteps();

        for (int i = 0; i < steps.size(); ++i) {
          RecipeStep step = (RecipeStep)steps.get(i);

          int[] actions = step.getActions();
          processActions(actions);

          String exe = step.getExePath();

          // The default empty exePath runs nothing; otherwise Runtime.exec starts the command
          // without waiting for it, and a launch error is only printed.
          if (exe != null && exe.length() >= 1) {
            try {

              Runtime r = Runtime.getRuntime();
              r.exec(exe);

            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }

          int time = step.getTimeMillis();
          // A time of zero or less skips the wait; the boolean from sleep is ignored because the
          // check below catches a released button.
          if (time > 0) {
              sleep(time, pushed);
          }

          // Returning does not remove the recipe from activeRecipes; that is left to EndRecipe,
          // which the button starts as it goes inactive.
          if (!pushed.active()) {
              // user popped button to end loop.
              return;
          }

          // restart from the first step when looping
          if (i == (steps.size()-1) && recipe.isLoop()) {
            // The loop's ++i brings i back to 0, so a three-step looping recipe runs 0, 1, 2, 0,
            // 1, 2 and so on until the button goes inactive.
            i = -1;
          }
        }
      } catch(Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Poll interval in ms while a step waits, so a released button is seen within about one
     * interval.
     */
    int recipeDt = 25;

    boolean sleep(int time, RecipeButton button)
    {
      // Waits in 25 ms slices and rounds up: a 110 ms step runs slices at t = 0, 25, 50, 75, 100,
      // which is 125 ms. It returns false as soon as the button is inactive after a slice, and an
      // interrupt is printed with the wait going on.
      for (int t=0; t<time; t+=recipeDt) {

        try {
          Thread.sleep(recipeDt);
          if (! button.active()) {
            return false;
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      return true;
    }

  }

  /**
   * Runs the end steps of an active recipe and marks it inactive.
   */
  class EndRecipe implements Runnable
  {

    Recipe recipe;

    EndRecipe(Recipe recipe)
    {
      this.recipe = recipe;
    }

    public void run()
    {
      try {

        // The entry is removed only in the finally below, so the recipe counts as active while its
        // end steps run and a start issued meanwhile is dropped.
        if (! activeRecipes.containsKey(recipe)) {
          Log.debug("Not ending inactive recipe "+recipe);
          return;
        }

        // Only manualEnd runs for a manual recipe; the return still passes through the finally
        // that removes it.
        if(recipe.isManual()) {
          Log.info("Stopping manual recipe " + recipe);
          recipe.manualEnd();
          return;
        } else {
          Log.info("Ending normal recipe " + recipe);
        }

        ArrayList steps = recipe.getEndSteps();

        // End steps only apply output actions and wait their full time with no button check; their
        // exePath is not launched, and an interrupt only cuts one wait short.
        for(int i=0; i<steps.size(); i++) {
          RecipeStep step = (RecipeStep)steps.get(i);
          int[] actions = step.getActions();

          processActions(actions);
          int time = step.getTimeMillis();
          try {  Thread.sleep(time);  } catch (InterruptedException ex) { }
        }

      } catch(Exception e) {
        e.printStackTrace();
      } finally {
        // Runs on every path, including the early returns and any failure, so the recipe is never
        // left marked active after an end.
        activeRecipes.remove(recipe);
      }

    }
  }

}
