/*
 * Builds the dashboard's main Swing panel: a grid of output indicator labels on top, a TachControl
 * on the left, a grid of twelve recipe button slots in the centre, and the connection text and
 * control buttons at the bottom. Output names come from config/outputs.properties, button slots
 * and the starting tach gain come from dash's user preferences, and colours and images come from
 * the skin. The panel registers itself as a ControllerListener, so output and port changes
 * reported by Controller update the indicator icons and the connection label. paintComponent
 * stretches the background image across the whole panel.
 */
package com.c2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class MainScreen extends JPanel implements ControllerListener {
  MrlDash dash = MrlDash.instance;

  /**
   * These arrays use the same 0-based output index as Controller.get(i), which outputChange relies
   * on to pick each label's icon.
   */
  JLabel[] outputLeds = new JLabel[MrlDash.OUTPUT_COUNT];
  Output[] outputs = new Output[MrlDash.OUTPUT_COUNT];
  ImageIcon[] onIcons = new ImageIcon[MrlDash.OUTPUT_COUNT];
  ImageIcon[] offIcons = new ImageIcon[MrlDash.OUTPUT_COUNT];
  ImageIcon bgIcon = new ImageIcon("images/bg.jpg");

  public ImageIcon getOnIcon(int i) {
    return onIcons[i];
  }

  public ImageIcon getOffIcon(int i) {
    return offIcons[i];
  }

  public JPanel getRecipeButtonPanel() {
    return recipeButtonPanel;
  }

  JPanel recipeButtonPanel;

  JLabel connectionLabel;

  public MainScreen() {
    Skin skin = dash.getSkin();
    // Replaces the icon loaded from images/bg.jpg with the skin's bg-image, which is the one
    // paintComponent draws.
    bgIcon = skin.getImageIcon("bg-image");

    Properties p = new Properties();
    // If this file is missing or unreadable, the error is only printed and p stays empty, so every
    // output label falls back to the name "1".
    try (FileInputStream in = new FileInputStream("config/outputs.properties")) {
      p.load(in);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    BorderLayout layout = new BorderLayout();
    layout.setHgap(20);
    layout.setVgap(20);
    setLayout(layout);

    //
    // output box
    //

    JPanel outputBox = new JPanel();
    outputBox.setOpaque(false);
    // The labels fill two rows of four, in output index order.
    outputBox.setLayout(new GridLayout(2, 4));
    outputBox.setPreferredSize(new Dimension(300, 100));
    outputBox.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

    for (int i = 0; i < MrlDash.OUTPUT_COUNT; ++i) {
      // Property keys are 1-based while the array is 0-based, so i = 0 reads output1.name.
      String name = p.getProperty("output" + (i + 1) + ".name", "1");
      onIcons[i] = skin.getImageIcon("led-on");
      offIcons[i] = skin.getImageIcon("led-off");
      outputLeds[i] = new JLabel(name, offIcons[i], JLabel.LEFT);
      outputLeds[i].setPreferredSize(new Dimension(125, 25));
      outputLeds[i].setFont(new Font("Arial", Font.BOLD, 20));
      // The skin's button-text-color is used for all text on this screen, falling back to red when
      // the skin lacks it.
      outputLeds[i].setForeground(skin.getColor("button-text-color", Color.red));
      outputLeds[i].setOpaque(false);
      outputBox.add(outputLeds[i]);
    }
    add(outputBox, BorderLayout.NORTH);

    //
    // buttons at the bottom
    //

    JPanel bottom = new JPanel();
    bottom.setBorder(BorderFactory.createEmptyBorder(15, 15, 30, 15));
    bottom.setOpaque(false);

    //
    // settings button
    //

    JButton setting = new JButton("Settings");
    setting.setFont(new Font("Arial", Font.BOLD, 25));
    setting.setOpaque(false);
    setting.setForeground(skin.getColor("button-text-color", Color.red));
    setting.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each click builds a fresh ConfigScreen around a new ConfigForm and hands it to dash to
        // display.
        dash.setContent(new ConfigScreen("Settings", new ConfigForm()));
      }
    });

    //
    // simulate tach button
    //

    JButton tachSimulate = new JButton("Simulate Tach");
    tachSimulate.setOpaque(false);
    tachSimulate.setForeground(skin.getColor("button-text-color", Color.red));
    tachSimulate.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Controller runs the simulation on its own thread, so this handler returns at once and
        // the event thread is not blocked.
        dash.getController().simulateTach();
      }
    });

    //
    // simulate all outputs
    //

    JButton outputSimulate = new JButton("Simulate Outputs");
    outputSimulate.setOpaque(false);
    outputSimulate.setForeground(skin.getColor("button-text-color", Color.red));
    outputSimulate.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dash.getController().simulateOutputs();
      }
    });

    //
    // exit button
    //

    JButton exit = new JButton("Exit");
    exit.setOpaque(false);
    exit.setFont(new Font("Arial", Font.BOLD, 25));
    exit.setForeground(skin.getColor("button-text-color", Color.red));
    exit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int rc = JOptionPane.showConfirmDialog(MainScreen.this,
            "Really exit SoftDash?");
        // Only Yes exits; No, Cancel or closing the dialog leaves the application running.
        if (rc == JOptionPane.YES_OPTION) {
          System.exit(0);
        }
      }
    });


    //
    // connection string label
    //

    connectionLabel = new JLabel("No Connection");
    connectionLabel.setOpaque(false);
    connectionLabel.setFont(new Font("Arial", Font.BOLD, 25));
    connectionLabel.setForeground(skin.getColor("button-text-color", Color.red));
    // The starting text follows the controller's current state. portChange applies the same choice
    // later, when the port is replaced.
    if (dash.getController().isSimulated()) {
      connectionLabel.setText("Simulating Connection");
    }
    else {
      // The port object is concatenated into the text, so its toString supplies the port
      // description.
      connectionLabel.setText("Connection on port " +
                              dash.getController().getPort());
    }

    bottom.add(connectionLabel);

    bottom.add(setting);
    setting.setOpaque(false);
    setting.setBackground(Color.black);
    bottom.add(tachSimulate);
    bottom.add(outputSimulate);
    bottom.add(exit);
    exit.setOpaque(false);
    exit.setBackground(Color.black);

    add(bottom, BorderLayout.SOUTH);

    // keep this gui informed of controller changes
    dash.getController().addListener(this);

    //
    // gauges
    //

    TachControl tach = new TachControl();
    tach.setOpaque(false);
    tach.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    add(tach, BorderLayout.WEST);

    //
    // center panel
    //

    JPanel center = new JPanel();
    center.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    center.setOpaque(false);
    center.setLayout(new BorderLayout(20, 20));

    JLabel title = new JLabel("Accessory Commands", JLabel.CENTER);
    title.setFont(new Font("Arial", Font.BOLD, 28));
    title.setForeground(skin.getColor("button-text-color", Color.red));
    center.add(title, BorderLayout.NORTH);
    recipeButtonPanel = new JPanel();
    recipeButtonPanel.setOpaque(false);
    // The 4 by 3 grid has exactly twelve cells, one for each slot index the loop below visits.
    recipeButtonPanel.setLayout(new GridLayout(4, 3, 5, 5));
    center.add(recipeButtonPanel);
    add(center);

    //
    // now add the recipe buttons
    //

    recipeButtonPanel.removeAll();

    //
    // go thru the user preferences to look for recipe buttons
    //

    Properties userPrefs = dash.getUserPrefs();
    // Every slot adds exactly one component, either a button or a placeholder, so slot i always
    // lands in grid cell i. Slot keys are 0-based, for example i = 3 reads button3.recipe.
    for (int i = 0; i < 12; ++i) {
      //
      // see if there's a button present in the user prefs
      //
      if (userPrefs.getProperty("button" + i + ".recipe") != null) {
        RecipeButton btn = new RecipeButton();
        btn.setIndex(i);
        btn.setRecipeName(userPrefs.getProperty("button" + i + ".recipe"));
        String btnType = userPrefs.getProperty("button" + i + ".type",
                                               "toggleButton");
        // The type defaults to toggleButton and is compared without case, so "ToggleButton" gives
        // a toggle button and any other value, such as "push", gives a push button.
        btn.setType("toggleButton".equalsIgnoreCase(btnType) ?
                    RecipeButton.TOGGLE_BUTTON : RecipeButton.PUSH_BUTTON);
        btn.setForeground(skin.getColor("button-text-color", Color.red));
        Border off = BorderFactory.createLineBorder(
            MrlDash.instance.getSkin().getColor("button-border-color",
            Color.red), 3);
        btn.setBorder(off);
        btn.setFont(new Font("Arial", Font.BOLD, 20));
        recipeButtonPanel.add(btn);
      }
      else if (userPrefs.getProperty("button" + i + ".recipeClass") != null) {
        String recipeClass = userPrefs.getProperty("button" + i +
                                                   ".recipeClass");
        String propFile = userPrefs.getProperty("button" + i +
                                                ".recipeProps");

        Properties props = new Properties();
        // A missing recipeProps key or an unreadable file is only printed, which leaves props
        // empty and recipeName null.
        try (FileInputStream in = new FileInputStream(propFile)) {
          props.load(in);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }

        String recipeName = props.getProperty("name");

        RecipeButton btn = new RecipeButton();
        btn.setIndex(i);
        btn.setRecipeName(recipeName);
        String btnType = userPrefs.getProperty("button" + i + ".type",
                                               "toggleButton");
        btn.setType("toggleButton".equalsIgnoreCase(btnType) ?
                    RecipeButton.TOGGLE_BUTTON : RecipeButton.PUSH_BUTTON);
        btn.setForeground(skin.getColor("button-text-color", Color.red));
        Border off = BorderFactory.createLineBorder(
            MrlDash.instance.getSkin().getColor("button-border-color",
            Color.red), 3);
        btn.setBorder(off);
        // Buttons in this branch use a smaller font (16) than those named directly by
        // buttonN.recipe (20).
        btn.setFont(new Font("Arial", Font.BOLD, 16));
        recipeButtonPanel.add(btn);
      }
      else {
        // An empty slot gets a thin bordered label so the grid still shows the cell and later
        // slots keep their positions.
        JLabel place = new JLabel();
        place.setOpaque(false);
        Border off = BorderFactory.createLineBorder(
            MrlDash.instance.getSkin().getColor("empty-button-border-color",
            Color.red), 1);
        place.setBorder(off);
        recipeButtonPanel.add(place);
      }
    }
    // A gain that is not a number throws, is printed, and leaves the controller's gain unchanged.
    // setTachGain clamps parsed values to 0.01..5, so "10" becomes 5.
    try
    {
      // initial tach gain
      dash.getController().setTachGain(new Double(userPrefs.getProperty(
      "defaultTachGain", "0.45")));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  //
  // implement contoller listener so gui stays up to date with actual state of system
  //

  public void outputChange(final Controller c) {
    // Controller fires this on whatever thread changed an output, such as the SimulateOutputs
    // thread, so the icon updates are passed to the Swing event thread. The icons read c.get(i)
    // when run, so they show the latest state.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        for (int i = 0; i < MrlDash.OUTPUT_COUNT; ++i) {
          outputLeds[i].setIcon(c.get(i) ? onIcons[i] : offIcons[i]);
          outputLeds[i].repaint();
        }
      }
    });
  }

  public void tachChange(Controller c) {

  }

  /**
   * Controller fires this after storing the new port and simulated flag, so the text reflects the
   * port just set.
   */
  public void portChange(Controller c) {
    if (dash.getController().isSimulated()) {
      connectionLabel.setText("Simulating Connection");
    }
    else {
      connectionLabel.setText("Connection on port " +
                              dash.getController().getPort());
    }
  }

  //
  // overriding paint component to put a backgroud image on the panel
  //

  public void paintComponent(Graphics g) {
    if (bgIcon != null) {
      Dimension dim = getSize();
      // The whole source image is scaled to the panel's current size, so the background stretches
      // when the panel is resized.
      Image img = bgIcon.getImage();
      g.drawImage(img, 0, 0, dim.width, dim.height,
                  0, 0, img.getWidth(this), img.getHeight(this), this);
    }
  }
}
