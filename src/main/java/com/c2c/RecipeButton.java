package com.c2c;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * Starts a recipe when used and shows its state. TOGGLE_BUTTON switches on click, PUSH_BUTTON runs
 * while the mouse is held down.
 */
public class RecipeButton extends JButton {

  /**
   * Captured when the button is created, so MrlDash.instance must be set before then.
   */
  MrlDash dash = MrlDash.instance;
  private volatile boolean active;

  public static int TOGGLE_BUTTON = 0;
  public static int PUSH_BUTTON = 1;

  private int type;

  private String recipeName;
  private int index;

  public RecipeButton()
  {
    super();
    setContentAreaFilled(false);
    setActive(false);
    setFocusPainted(false);
    addMouseListener(new MouseHandler());
    this.setFont(new Font("Arial", Font.BOLD, 25));
  }

  class MouseHandler extends MouseAdapter implements MouseListener
  {
    public void mouseClicked(MouseEvent e)
    {
      if (type == TOGGLE_BUTTON) {
        Recipe r = dash.findRecipe(recipeName);
        // The recipe no longer exists, so its preference is dropped and the screen is rebuilt. The
        // removed key is "buttonN.recipe".
        if (r == null) {
          dash.getUserPrefs().remove("button" + getIndex() + ".recipe");
          dash.persist();
          dash.createMainScreen();
          return;
        }
        if (active) {
          dash.endRecipe(r);
          setActive(false);
        }
        else {
          // active first: the recipe thread stops at once if it sees an inactive button
          setActive(true);
          dash.startRecipe(r, RecipeButton.this);
        }
      }
    }

    public void mousePressed(MouseEvent e)
    {
      if (type == PUSH_BUTTON && !active) {
        // findRecipe may return null here. The start thread then fails and only prints the error.
        setActive(true);
        dash.startRecipe(dash.findRecipe(recipeName), RecipeButton.this);
      }
    }

    public void mouseReleased(MouseEvent e)
    {
      if (type == PUSH_BUTTON && active) {
        dash.endRecipe(dash.findRecipe(recipeName));
        setActive(false);
      }
    }
  }

  public boolean active() { return active; }

  public void setActive(boolean active)
  {
    // Read by recipe threads to decide when to stop, so it must be cleared when the user releases
    // the button.
    this.active = active;

    Skin skin  = MrlDash.instance.getSkin();
    if (skin == null) {
      System.out.println("SKIN IS NULL");
    } else {
      // thick border when active, thin when inactive
      Border on  = BorderFactory.createLineBorder(MrlDash.instance.getSkin().getColor("button-border-color", Color.red), 9);
      Border off = BorderFactory.createLineBorder(MrlDash.instance.getSkin().getColor("button-border-color", Color.red), 3);

      // Border widths are 9 px when active and 3 px when inactive, in the skin's colour, with red
      // as the default.
      setBorder( active? on:off  );
    }
  }

  /**
   * Sets the type.
   * @param type The type to set
   */
  public void setType(int type)
  {
    this.type = type;
  }

  /**
   * Returns the type.
   * @return int
   */
  public int getType()
  {
    return type;
  }

  /**
   * Sets the recipeName.
   * @param recipeName The recipeName to set
   */
  public void setRecipeName(String recipeName)
  {
    this.recipeName = recipeName;
    super.setText(recipeName);
  }

  /**
   * Returns the recipeName.
   * @return String
   */
  public String getRecipeName()
  {
    return recipeName;
  }

  /**
   * Sets the index.
   * @param index The index to set
   */
  public void setIndex(int index)
  {
    this.index = index;
  }

  /**
   * Returns the index.
   * @return int
   */
  public int getIndex()
  {
    return index;
  }

}
