/*
 * Builds a three-level settings panel for the dashboard: a main view of recipes, skins and
 * communication ports, a recipe editor with activation and deactivation step lists, and a step
 * editor. Each show method clears the shared content panel, sets the state field and the
 * editingRecipe and editingStep fields, and places its widgets at absolute pixel bounds. The Back
 * action reads state to rebuild the level above, so the recipe editor needs editingRecipe set
 * first and the step editor also needs editingStep. Edits change objects held by MrlDash and are
 * saved through its persist call, while default port and skin choices are written to
 * config/user.properties.
 */
package com.c2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Allow the user to modify a bunch of settings. */
public class ConfigScreen extends JPanel {
	/**
	 * Shared dashboard instance. Every view goes through it for recipes, preferences, ports, the
	 * controller and the skin.
	 */
	MrlDash dash = MrlDash.instance;
	/**
	 * Builds the title, button bar and content panel once; only the content panel is rebuilt
	 * afterwards. showMainConfig must run last because it fills contentPnl, which is created just
	 * above it.
	 */
	public ConfigScreen(String title, ConfigForm form) {
		titleLabel = new JLabel(title, JLabel.CENTER);
		titleLabel.setFont(new Font("Arial", Font.BOLD, 25));
		
		nextBtn = new JButton("Next");
		backBtn = new JButton("Back");
		cancelBtn = new JButton("Cancel");
		
		this.setLayout(new BorderLayout());
		
			JPanel buttonPnl = new JPanel();
			buttonPnl.add(cancelBtn);
			buttonPnl.add(backBtn);
			// setAction replaces the button text with each action's name. The actions are field
			// initializers, so they already exist when the constructor body runs.
			cancelBtn.setAction(defaultCancelAction);
			backBtn.setAction(defaultBackAction);
			this.add(buttonPnl, BorderLayout.SOUTH);
		
			this.add(titleLabel, BorderLayout.NORTH);
			contentPnl = new JPanel();
			contentPnl.setLayout(new BorderLayout());
			this.add(contentPnl);
			
			showMainConfig();
	}
	

	/**
	 * Tells which of the three views is shown. The Back action decides where to go from this
	 * value.
	 */
	int state = 0;
	// counts the builds of the main config view, so a port scan adds its panel to its own build only
	int mainConfigs = 0;
	final int MAIN_CONFIG=0;
	final int RECIPE_EDIT=1;
	final int STEP_EDIT = 2;
	
	/**
	 * Must be set before showRecipeEdit or showStepEdit runs, since both throw
	 * IllegalStateException when it is null. showMainConfig clears it.
	 */
	Recipe editingRecipe; // current edited recipe
	/**
	 * Set before showStepEdit. showRecipeEdit and showMainConfig clear it, so a step is only
	 * edited with its recipe view behind it.
	 */
	RecipeStep editingStep; // current edited recipe step.
	
	/**
	 * Narrow margins let three buttons fit across a 235-pixel-wide list panel.
	 */
	JButton createButton(String s) {
		JButton b = new JButton(s);
		b.setMargin(new Insets(2, 4, 2, 4));
		return b;
	}
	
	/**
	 * One entry of the connection list; toString gives the shown text, such as "Simulated (open)".
	 * PortBean keeps Object's identity equals, so setSelectedValue must be given the very bean
	 * that was added to the model, as the scan does.
	 */
	class PortBean {
		String name;
		boolean open;
		PortBean(String name, boolean open) {
			this.name = name;
			this.open = open;
		}
		public String toString() {
			return name+" ("+(open?"open":"closed")+")";
		}
	}
	void showMainConfig() {
		contentPnl.removeAll();
		contentPnl.setLayout(null);
		
		this.editingRecipe = null;
		this.editingStep = null;
		this.state = MAIN_CONFIG;
		// Number of this build, captured for the scan thread. It compares this number with
		// mainConfigs before attaching its panel.
		final int mainConfig = ++mainConfigs;
		
		// Each panel is 265 by 215 pixels. Its list is 235 by 150 at (15, 20), and its button row
		// sits at y = 20 + 150 + 5 = 175.
		final int cellHeight = 30;
		final int x1 = 15;
		final int y1 = 20;
		final int sw = 235;
		final int sh = 150;
		final int bh = 25;
		
		final int px = 0;
		final int py = 0;
		final int pw = 265;		
		final int ph = 215;

		int bCount = 3;
		// With three buttons, bw = (235 - 15) / 3 = 73 pixels with 5-pixel gaps, so the buttons
		// start at x = 20, 98 and 176.
		int bw = (sw - 5*bCount)/bCount;
		
		final JPanel connectPnl = new JPanel();
		connectPnl.setLayout(null);
		connectPnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Connection"));
			final DefaultListModel model = new DefaultListModel();
				
			final JList connectList = new JList(model);
			connectList.setFixedCellHeight(cellHeight);
				
			final JScrollPane connectScroll = new JScrollPane(connectList);
			connectPnl.add(connectScroll);
			connectScroll.setBounds(x1, y1, sw, sh);				
			
			// Probing opens each port and may take time, so it runs on its own thread. Meanwhile
			// the recipe and skin panels are built and shown at once.
			new Thread() {
				public void run () {
					
					// A null controller port counts as "Simulated". This name decides which entry
					// is preselected and which port is accepted without opening it.
					final SerialPort curPort = dash.getController().getPort();
					String selName = curPort==null?"Simulated":curPort.getName();
					Log.info("Current Port is "+selName);
					// The simulated entry is always first, at index 0. The selection listener
					// falls back to this index on errors.
					PortBean simPort = new PortBean("Simulated", true); 
					model.addElement(simPort);
					if (dash.getController().isSimulated()) connectList.setSelectedValue(simPort, true);
					PortBean selectedPort = null;

					// iterate over all available ports, even the ones that are not available for use
					for (Enumeration e = CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements();) {
						// Each port is handled in its own try block, so an exception from one port
						// is printed and the loop goes on to the next.
						try {
							final CommPortIdentifier id = (CommPortIdentifier) e.nextElement();
							Log.info("Scanning port "+id.getName());
							// we don't really have to test the current port,
							// so I am going to assume the ports already set
							// were OK.
							boolean ok = id.getName().equalsIgnoreCase(selName);
							// selectMe remembers the name match, so only the current port gets
							// selected. ok can later turn true for other ports as well.
							boolean selectMe = ok;
							if (!ok) {
								// check serial ports
								 if (id.getPortType() != CommPortIdentifier.PORT_SERIAL) {
									 Log.info("Skipping parallel port "+id.getName());
								} else {
									// Only serial-type identifiers reach this point. A port that
									// opens is accepted only if it really is a SerialPort, and it
									// is closed again at once so that a later selection can open
									// it.
									CommPort test = dash.openPort(id.getName());
									if (test==null) {
										Log.info("Could not open "+id.getName());
									} else {
										
										Log.info("Port "+id.getName()+" ok.");
										if (test instanceof SerialPort) {
											Log.info("Serial port "+id.getName()+" Ok.");
											ok = true;
										} else {
											Log.info("Non-serial port "+id.getName()+" rejected.");
										}
										Log.info("Closing port "+test.getName());
										test.close();
									}
								}
							} else {
								Log.info("Current port "+id.getName()+" automatically ok.");
							}
							// Accepted ports are added with open set to true. A port that fails is
							// left out of the list rather than shown as closed.
							if (ok) {
								Log.info("We're Ok.");
								PortBean portBean = new PortBean(id.getName(), true);
								model.addElement(portBean);
								if (selectMe) connectList.setSelectedValue(portBean, true);	
							}
						} catch (Exception e1) {
							// well, not this port I guess.
							e1.printStackTrace();
						}
					}
					
					// Placed under the list at y = 175, inset 5 pixels on each side of the
					// 235-pixel list width.
					final JButton setDefault = createButton("Set As Default");
					connectPnl.add(setDefault);
					setDefault.setBounds(x1+5, y1+sh+5, sw-10, 25);
					setDefault.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// save current port name as default on file
							try {
								// The property is set on the prefs object that dash returns, so
								// the change also stays in memory. With nothing selected, pb is
								// null and the resulting exception is caught and printed before
								// any file is written.
								Properties p = dash.getUserPrefs();
								PortBean pb = (PortBean)connectList.getSelectedValue();
								p.setProperty("defaultPort", pb.name);
								try (FileOutputStream out = new FileOutputStream("config/user.properties")) {
									p.store(out, "I like Gouda Cheese");
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
					
					// Attached only after the scan, so selections made while the list fills do not
					// switch the controller's port.
					connectList.addListSelectionListener(new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent e) {
							Log.debug("List change: "+e);
							// Ignores intermediate events while a selection is still changing, so
							// a port is opened once for each final choice.
							if (e.getValueIsAdjusting()) return;
							PortBean pb = (PortBean)connectList.getSelectedValue();
							try {
								// "Simulated" sets the controller port to null; any other name is
								// opened through dash and cast to SerialPort. A failure, or a bean
								// not marked open, moves the selection back to index 0, the
								// simulated entry, which fires this listener again.
								if (pb.open) {
									if (pb.name.equals("Simulated")) 
										dash.getController().setPort(null);
									else 
										dash.getController().setPort((SerialPort)dash.openPort(pb.name));
								} else {
									JOptionPane.showMessageDialog(dash, "Please select an open port.");
									connectList.setSelectedIndex(0);
								}
							} catch (Exception ex) {
								connectList.setSelectedIndex(0);
								ex.printStackTrace();
							}
							setDefault.setEnabled(connectList.getSelectedValue()!=null);
						}
					});
					// Swing components must be touched on the event thread, so the finished
					// connection panel is added from here rather than from the scanning thread. It
					// sits to the right of the recipes panel, at x = pw = 265, unless the view it
					// was scanned for has been left or built again meanwhile.
					SwingUtilities.invokeLater(new Runnable(){ 
							public void run() {
								if (state != MAIN_CONFIG || mainConfig != mainConfigs) return;
								contentPnl.add(connectPnl);
								connectPnl.setBounds(px+pw, py, pw, ph);					
								dash.invalidate();
								dash.validate();
								dash.repaint();	
							}});
				}				
			}.start();		
				
		final JPanel recPnl = new JPanel();
		recPnl.setLayout(null);
		recPnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Recipes"));
			final DefaultListModel recModel = new DefaultListModel();
			// Recipes appear in the iteration order of the map that dash returns. Each element is
			// a Recipe shown through its toString.
			for (Iterator it = dash.getRecipes().values().iterator(); it.hasNext(); )
				recModel.addElement(it.next());
				
			final JList recList = new JList(recModel);
			recList.setFixedCellHeight(cellHeight);
				
			final JScrollPane recScroll = new JScrollPane(recList);
			recPnl.add(recScroll);
			recScroll.setBounds(x1, y1, sw, sh);

			JButton create = createButton("New");
			recPnl.add(create);
			create.setBounds(x1+5, y1+sh+5, bw, bh);
			create.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The suggested name counts existing recipes, so with two stored it is
					// "Recipe3". Cancelling returns null and keeps the new recipe out of the map,
					// though editingRecipe still points to it until the next view resets it.
					editingRecipe = new Recipe();
					String name = JOptionPane.showInputDialog(dash, "Please choose a name for this recipe.",
						"Recipe"+(dash.getRecipes().size()+1));
					if (name == null) return;						
					editingRecipe.setName(name);
					// The recipe is stored under its name, so an existing recipe with that name is
					// replaced in the map.
					dash.getRecipes().put(editingRecipe.getName(), editingRecipe);
					dash.persist();
					showRecipeEdit();
				}
			});
			final JButton edit = createButton("Edit");
			recPnl.add(edit);
			edit.setBounds(x1+5+(bw+5), y1+sh+5, bw, bh);
			edit.setEnabled(false);
			edit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Edit and Delete are enabled only while there is a selection, so sel is not
					// null here. Manual recipes are checked before active ones here; Delete checks
					// them in the reverse order.
					Recipe sel = (Recipe)recList.getSelectedValue();
					if (sel.isManual()) {
						JOptionPane.showMessageDialog(dash, "You cannot modify this recipe.");
						return;
					}
					if (dash.isRecipeActive(sel)) {
						JOptionPane.showMessageDialog(dash, "This recipe is currently active.  You cannot modify or delete active recipes.");
						return;
					}
					editingRecipe = sel;
					showRecipeEdit();
				}
			});

			final JButton delete = createButton("Delete");
			recPnl.add(delete);
			delete.setBounds(x1+5+(bw+5)*2, y1+sh+5, bw, bh);
			delete.setEnabled(false);
			delete.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Recipe sel = (Recipe)recList.getSelectedValue();
					if (dash.isRecipeActive(sel)) {
						JOptionPane.showMessageDialog(dash, "This recipe is currently active.  You cannot modify or delete active recipes.");
						return;
					}
					if (sel.isManual()) {
						JOptionPane.showMessageDialog(dash, "You cannot delete this recipe.");
						return;
					}
					try {
						// File.delete reports failure by returning false, which is ignored here.
						// The map entry and list row are removed either way.
						File f = new File("config/recipes/"+sel.getName()+".xml");
						f.delete();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					dash.getRecipes().remove(sel.getName());
					recModel.removeElement(sel);
				}
			});
		// Keeps Edit and Delete enabled only while a recipe is selected.
		recList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				edit.setEnabled(recList.getSelectedValue()!=null);
				delete.setEnabled(recList.getSelectedValue()!=null);
			}
		});
				
		contentPnl.add(recPnl);
		recPnl.setBounds(px, py, pw, ph);

		// The skins panel sits under the recipes panel at y = ph = 215. The connection panel later
		// takes the slot to the right of the recipes panel.
		final JPanel skinPnl = new JPanel();
		skinPnl.setLayout(null);
		skinPnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Skins"));

			// The list holds Skin objects. The current skin is preselected by equals and scrolled
			// into view.
			final JList skinList = new JList(Skin.availableSkins().toArray());
			skinList.setFixedCellHeight(cellHeight);
			skinList.setSelectedValue(dash.getSkin(), true);
				
			final JScrollPane skinScroll = new JScrollPane(skinList);
			skinPnl.add(skinScroll);
			skinScroll.setBounds(x1, y1, sw, sh);
			
			JButton setDefault = createButton("Set As Default");
			skinPnl.add(setDefault);
			setDefault.setBounds(x1+5, y1+sh+5, sw-10, 25);
			// Stores the selected skin's id as defaultSkin. With nothing selected, the exception
			// is caught and printed and no file is written.
			setDefault.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// save current skin name as default on file
					try {
						Properties p = dash.getUserPrefs();
						Skin skin = (Skin)skinList.getSelectedValue();
						p.setProperty("defaultSkin", skin.getId());
						try (FileOutputStream out = new FileOutputStream("config/user.properties")) {
							p.store(out, "Acme Dashboards Ltd");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
				
			// Picking a skin applies it at once. A cleared selection, which gives null, is
			// ignored.
			skinList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					Skin skin = (Skin)skinList.getSelectedValue();
					if (skin == null) return;
					dash.setSkin(skin);
				}
			});				

				
		contentPnl.add(skinPnl);
		skinPnl.setBounds(px, py+ph, pw, ph);
		// The recipe and skin panels show now; the connection panel arrives later from the scan
		// thread.
		contentPnl.revalidate();
		
		dash.invalidate();
		dash.validate();
		dash.repaint();	
	}	
	
	/**
	 * Applies the editor fields to editingRecipe and then persists. button is a slot from 0 to 11,
	 * or -1 for "Not Shown".
	 */
	void saveRecipeChanges(String name, boolean loop, int button) {
		// handle name change;
		String oldName = editingRecipe.getName();
		// On a rename, the old XML file is deleted and the map entry moves from the old key to the
		// new one. Any recipe already stored under the new name is replaced.
		if (!oldName.equals(name)) {
			try {
				File f = new File("config/recipes/"+oldName+".xml");
				f.delete();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			dash.getRecipes().remove(oldName);
			dash.getRecipes().put(name, editingRecipe);
		}
		editingRecipe.setName(name);

		// handle non-name changes
		editingRecipe.setLoop(loop);
		
		// handle location 
		Properties userPrefs = dash.getUserPrefs();
		// Twelve slots use the keys button0.recipe through button11.recipe. Any slot that holds
		// the old or the new name is cleared, then the chosen slot is set. For example, recipe "A"
		// in button3, renamed "B" and given slot 5, ends with button3 removed and button5.recipe =
		// B. A button of -1 matches no i, so the recipe only loses its slots.
		for (int i=0; i < 12; i++) {
			if (userPrefs.getProperty("button"+i+".recipe")!=null) {
				String recName = userPrefs.getProperty("button"+i+".recipe");
				if (recName.equals(oldName) ||
						recName.equals(name))
					userPrefs.remove("button"+i+".recipe");
			}
			if (i==button)
				userPrefs.setProperty("button"+i+".recipe", name); 
		}					
		
		dash.persist();
		
	}
	
	/**
	 * Returns the first slot from 0 to 11 whose stored name equals the recipe's name, or -1 if
	 * none does. The caller adds 1 to turn this into a combo index.
	 */
	int findButtonLocation(Recipe r) {
		Properties userPrefs = dash.getUserPrefs();
		for (int i=0; i < 12; i++) {
			if (userPrefs.getProperty("button"+i+".recipe")!=null) {
				String recName = userPrefs.getProperty("button"+i+".recipe");
				if (recName.equals(r.getName()))
					return i;
			}
		}	
		return -1;
	}
	
	void showRecipeEdit() {
		contentPnl.removeAll();
		contentPnl.setLayout(null);
		
		if (editingRecipe == null) throw new IllegalStateException();
		editingStep = null;
		this.state = RECIPE_EDIT;		

		// The info panel is 350 by 170 at the top. The two step panels, 350 by 235 each, sit side
		// by side at y = 170, at x = 0 and x = 350.
		final int cellHeight = 30;
		final int x1 = 15;
		final int y1 = 20;
		final int sw = 325;
		final int sh = 160;
		
		final int px = 0;
		final int py = 0;
		final int pw = 350;		
		final int ph = 170;
		final int stepsHeight = 235;

		// Rows are 35 pixels apart: name at y = 15, button at 50, loop at 85, and Save and Done at
		// 120.
		int rows = 0;
		JPanel recipeData = new JPanel();
		recipeData.setLayout(null);
		recipeData.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Recipe Information"));			
			final JTextField name = new JTextField();
			name.setText(editingRecipe.getName());
			JLabel nameLabel = new JLabel("Name");
			recipeData.add(name);
			name.setBounds(55, 15+rows*35,	180, 25);
			recipeData.add(nameLabel);
			nameLabel.setBounds(10, 15+rows*35, 40, 25);
			
			rows++;
			// Index 0 means no slot and index k means slot k - 1. This matches the +1 after
			// findButtonLocation and the -1 passed to saveRecipeChanges; for example, slot 4 shows
			// as index 5.
			String[] choices = {
					"Not Shown", "Location 0", "Location 1", "Location 2", "Location 3", 
					"Location 4", "Location 5", "Location 6", "Location 7", 
					"Location 8", "Location 9", "Location 10", "Location 11",
			};
			final JComboBox button = new JComboBox(choices);
			int initial = findButtonLocation(editingRecipe)+1;
			button.setSelectedIndex(initial);
			JLabel buttonLabel = new JLabel("Button");
			recipeData.add(button);
			button.setBounds(55, 15+rows*35, 180, 25);
			recipeData.add(buttonLabel);
			buttonLabel.setBounds(10, 15+rows*35, 40, 25);
			
			rows++;
			final JCheckBox loop = new JCheckBox("Loop Continuously");
			loop.setSelected(editingRecipe.isLoop());
			recipeData.add(loop);
			loop.setBounds(10, 15+rows*35, 180, 25);
			
			rows++;			
			final JButton save = new JButton("Save");
			recipeData.add(save);
			save.setBounds(10, 15+rows*35, 75, 25);
			save.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Save keeps this view open. Done saves the same fields, then clicks backBtn,
					// whose action sees RECIPE_EDIT and returns to the main view.
					saveRecipeChanges(name.getText(), loop.isSelected(), button.getSelectedIndex()-1);
				}
			});
			
			final JButton done = new JButton("Done");
			recipeData.add(done);
			done.setBounds(95, 15+rows*35, 75, 25);
			done.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveRecipeChanges(name.getText(), loop.isSelected(), button.getSelectedIndex()-1);
					backBtn.doClick();
				}
			});
			
		contentPnl.add(recipeData);
		recipeData.setBounds(px, py, pw, ph);
		
		JPanel stepPnl = new JPanel();
		stepPnl.setLayout(null);
		stepPnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Recipe '"+editingRecipe+"' Activation Steps"));
			// Filled from the recipe's start steps. Each button below changes the model and the
			// recipe's list by hand to keep them in step.
			final DefaultListModel model = new DefaultListModel();
			for (Iterator it = editingRecipe.getStartSteps().iterator(); it.hasNext(); )
				model.addElement(it.next());
				
			final JList stepList = new JList(model);
			stepList.setFixedCellHeight(cellHeight);
				
			final JScrollPane stepScroll = new JScrollPane(stepList);
			stepPnl.add(stepScroll);
			stepScroll.setBounds(x1, y1, sw, sh);

			final JButton delete = createButton("Delete");
			final JButton create = createButton("New");
			final JButton edit = createButton("Edit");
			final JButton up = createButton("Up");
			final JButton down = createButton("Down");
			final JPanel bp = new JPanel();
			stepPnl.add(bp); bp.setBounds(x1, y1+sh+5, sw, 30);
			bp.add(create);
			create.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A new step is appended with the name "Step n+1", so the third step is "Step
					// 3". It is persisted and opened in the step editor.
					editingStep = new RecipeStep();
					editingStep.setName("Step "+(editingRecipe.getStartSteps().size()+1));
					editingRecipe.getStartSteps().add(editingStep);
 					dash.persist();
					showStepEdit();
				}
			});

			bp.add(edit);
			edit.setEnabled(false);
			edit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// editingStep is the same object that the list holds, so the step editor
					// changes it in place.
					editingStep = (RecipeStep)stepList.getSelectedValue();
					showStepEdit();
				}
			});
			bp.add(delete);
			delete.setEnabled(false);
			delete.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Delete is enabled only while a step is selected. The row leaves the model
					// and the recipe's start steps, then the change is persisted.
					RecipeStep r = (RecipeStep)stepList.getSelectedValue();
					model.removeElement(r);	
					editingRecipe.getStartSteps().remove(r);
					dash.persist();
				}
			});
			bp.add(up);
			up.setEnabled(false);
			up.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// move selected element one up
					RecipeStep r = (RecipeStep)stepList.getSelectedValue();
					int idx = stepList.getSelectedIndex();
					ArrayList list = editingRecipe.getStartSteps();
					list.remove(r);
					list.add(idx-1, r);
					model.removeElement(r);	
					model.insertElementAt(r, Math.max(0, idx-1));
					stepList.setSelectedValue(r, true);
 					dash.persist();
				}
			});
			bp.add(down);
			down.setEnabled(false);
			down.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// move selected element one down
					RecipeStep r = (RecipeStep)stepList.getSelectedValue();
					int idx = stepList.getSelectedIndex();
					ArrayList list = editingRecipe.getStartSteps();
					list.remove(r);
					list.add(idx+1, r);
					model.removeElement(r);	
					model.insertElementAt(r, Math.max(0, idx+1));
					stepList.setSelectedValue(r, true);
 					dash.persist();
				}
			});
			
		// Recomputed on each selection change: Up is off on the first row and Down is off on the
		// last.
		stepList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				boolean b = (stepList.getSelectedValue()!=null);
				edit.setEnabled(b);
				delete.setEnabled(b);
				up.setEnabled(b && stepList.getSelectedIndex() > 0);
				down.setEnabled(b && stepList.getSelectedIndex() < model.getSize()-1);
			}
		});
				
		contentPnl.add(stepPnl);
		stepPnl.setBounds(px, py+ph, pw, stepsHeight);

		// The deactivation panel mirrors the activation one, but it works on getEndSteps and sits
		// to its right at x = 350.
		JPanel stepPnl1 = new JPanel();
		stepPnl1.setLayout(null);
		stepPnl1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Recipe '"+editingRecipe+"' Deactivation Steps"));

			final DefaultListModel model1 = new DefaultListModel();
				
			for (Iterator it = editingRecipe.getEndSteps().iterator(); it.hasNext(); )
				model1.addElement(it.next());
				
			final JList stepList1 = new JList(model1);
			stepList1.setFixedCellHeight(cellHeight);
				
			final JScrollPane stepScroll1 = new JScrollPane(stepList1);
			stepPnl1.add(stepScroll1);
			stepScroll1.setBounds(x1, y1, sw, sh);

			final JButton delete1 = createButton("Delete");
			final JButton create1 = createButton("New");
			final JButton edit1 = createButton("Edit");
			final JButton up1 = createButton("Up");
			final JButton down1 = createButton("Down");
			final JPanel bp1 = new JPanel();
			stepPnl1.add(bp1); bp1.setBounds(x1, y1+sh+5, sw, 30);
			bp1.add(create1);
			create1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editingStep = new RecipeStep();
					// Names and appends by the count of end steps, separately from the start
					// steps.
					editingStep.setName("Step "+(editingRecipe.getEndSteps().size()+1));
					editingRecipe.getEndSteps().add(editingStep);
 					dash.persist();
					showStepEdit();
				}
			});

			bp1.add(edit1);
			edit1.setEnabled(false);
			edit1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editingStep = (RecipeStep)stepList1.getSelectedValue();
					showStepEdit();
				}
			});
			bp1.add(delete1);
			delete1.setEnabled(false);
			delete1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					RecipeStep r = (RecipeStep)stepList1.getSelectedValue();
					model1.removeElement(r);	
					editingRecipe.getEndSteps().remove(r);
					dash.persist();
				}
			});
			bp1.add(up1);
			up1.setEnabled(false);
			up1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// move selected element one up
					RecipeStep r = (RecipeStep)stepList1.getSelectedValue();
					int idx = stepList1.getSelectedIndex();
					ArrayList list = editingRecipe.getEndSteps();
					list.remove(r);
					list.add(idx-1, r);
					model1.removeElement(r);	
					model1.insertElementAt(r, Math.max(0, idx-1));
					stepList1.setSelectedValue(r, true);
 					dash.persist();
				}
			});
			bp1.add(down1);
			down1.setEnabled(false);
			down1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// move selected element one down
					RecipeStep r = (RecipeStep)stepList1.getSelectedValue();
					int idx = stepList1.getSelectedIndex();
					ArrayList list = editingRecipe.getEndSteps();
					list.remove(r);
					list.add(idx+1, r);
					model1.removeElement(r);	
					model1.insertElementAt(r, Math.max(0, idx+1));
					stepList1.setSelectedValue(r, true);
 					dash.persist();
				}
			});
			
		stepList1.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				boolean b = (stepList1.getSelectedValue()!=null);
				edit1.setEnabled(b);
				delete1.setEnabled(b);
				up1.setEnabled(b && stepList1.getSelectedIndex() > 0);
				down1.setEnabled(b && stepList1.getSelectedIndex() < model1.getSize()-1);
			}
		});
				
		contentPnl.add(stepPnl1);
		stepPnl1.setBounds(px+pw, py+ph, pw, stepsHeight);
		
		contentPnl.revalidate();
		
		dash.invalidate();
		dash.validate();
		dash.repaint();	
	}	
	
	void showStepEdit() {
		contentPnl.removeAll();
		contentPnl.setLayout(null);

		if (editingRecipe == null) throw new IllegalStateException();
		if (editingStep == null) throw new IllegalStateException();
		this.state = STEP_EDIT;		

		// A single 365 by 365 panel with rows 30 pixels apart: name at y = 30, exe at 60, duration
		// at 90 and tach at 120. The outputs box runs from 150 to 330, and Save sits at 330 once
		// rows goes from 5 to 11.
		final int px = 0;
		final int py = 0;
		final int pw = 365;		
		final int ph = 365;

		final JPanel stepPnl = new JPanel();
		stepPnl.setLayout(null);
		stepPnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Editing Step '"+editingStep));			
			final JTextField name = new JTextField();
			name.setText(editingStep.getName());
			JLabel nameLabel = new JLabel("Name");
			int rows = 1;
			int labelWidth = 125;
			stepPnl.add(name);
			name.setBounds(labelWidth+15, rows*30,	180, 25);
			stepPnl.add(nameLabel);
			nameLabel.setBounds(10, rows*30, labelWidth, 18);
			
			rows++;
			// One combo per output, kept in an array so that Save can read them all.
			JComboBox[] actionCombos = new JComboBox[MrlDash.OUTPUT_COUNT];
			final JTextField timeMillis = new JTextField();
			final JTextField tachThresh = new JTextField();
			final JTextField exePath = new JTextField();
			JLabel exeLabel = new JLabel("Launch .exe");
			stepPnl.add(exeLabel);
			exeLabel.setBounds(10, rows*30, labelWidth, 18);
			stepPnl.add(exePath);
			exePath.setBounds(labelWidth+15, rows*30, 180, 25);
			exePath.setText(editingStep.getExePath());
			rows++;
			timeMillis.setText(editingStep.getTimeMillis()+"");
			JLabel timeLabel = new JLabel("Step Duration(ms)");
			stepPnl.add(timeLabel);
			timeLabel.setBounds(10, rows*30, labelWidth, 18);
			stepPnl.add(timeMillis);
			timeMillis.setBounds(labelWidth+15, rows*30,	180, 25);
			rows++;
			tachThresh.setText(editingStep.getTachOver()+"");
			JLabel tachLabel = new JLabel("Tach Over");
			stepPnl.add(tachLabel);
			tachLabel.setBounds(10, rows*30, labelWidth, 18);
			stepPnl.add(tachThresh);
			tachThresh.setBounds(labelWidth+15, rows*30, 180, 25);
			rows++;
			
			final JPanel actionPnl = new JPanel();
			actionPnl.setLayout(new GridLayout(4, 2, 5, 5));
			actionPnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "MFC Output Actions"));
				// The step's action array is read by output index, so it must hold at least
				// OUTPUT_COUNT entries. Each value is used as a combo index (0 Do Nothing, 1
				// Output On, 2 Output Off), and Save writes the indexes back the same way.
				int[] curActions = editingStep.getActions();
				for (int i=0; i < MrlDash.OUTPUT_COUNT; i++) {
					JPanel p = new JPanel();
					actionCombos[i] = new JComboBox(new String[]{"Do Nothing", "Output On",
						 "Output Off", 
					});
					actionCombos[i].setSelectedIndex(curActions[i]);
					// Labels count from 1, so output 0 shows as "1".
					JLabel label = new JLabel(i+1+"");
					p.add(label);
					p.add(actionCombos[i]);
					label.setBounds(0, 0, 15, 25);
					actionCombos[i].setBounds(20, 0, 150, 25);
					actionPnl.add(p);
				}
				stepPnl.add(actionPnl);
				actionPnl.setBounds(10, rows*30, 300, 180);
				
			rows += 6;			
			final JButton save = new JButton("Save");
			stepPnl.add(save);
			save.setBounds(10, rows*30, 75, 25);
			save.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Updates the step in place and persists, staying in this editor. Tach or
					// duration text that does not parse leaves the old value with no message. The
					// raw duration text goes to setTachStepTimes whatever it holds.
					editingStep.setName(name.getText());
					editingStep.setExePath(exePath.getText());
					try {
						editingStep.setTachOver(Integer.parseInt(tachThresh.getText()));
					} catch (Exception ex) { }
					editingStep.setTachStepTimes(timeMillis.getText());
					try {
						editingStep.setTimeMillis(Integer.parseInt(timeMillis.getText()));
					} catch (Exception ex) { }
					int[] stepActions = new int[MrlDash.OUTPUT_COUNT];
					for (int i=0; i < MrlDash.OUTPUT_COUNT; i++) {
						stepActions[i] = actionCombos[i].getSelectedIndex();
					}
					editingStep.setActions(stepActions);
 					dash.persist();
				}
			});
			
			stepPnl.add(new JPanel());
			
		contentPnl.add(stepPnl);
		stepPnl.setBounds(px, py, pw, ph);
		contentPnl.revalidate();
		
		dash.invalidate();
		dash.validate();
		dash.repaint();	
	}	
	/**
	 * From any view, goes straight to the dashboard's main screen. Changes already persisted stay.
	 */
	Action defaultCancelAction = new AbstractAction("Cancel", null) {
		public void actionPerformed(ActionEvent event) {
			dash.createMainScreen();
		}
	};
	
	/**
	 * Goes one level up: step editor to recipe editor, recipe editor to main config, and main
	 * config to the main screen. The recipe editor is rebuilt from editingRecipe, which is still
	 * set at that point.
	 */
	Action defaultBackAction = new AbstractAction("Back", null) {
		public void actionPerformed(ActionEvent event) {
			if (state == MAIN_CONFIG) {
				dash.createMainScreen();
			} else if (state == RECIPE_EDIT) {
				showMainConfig();
			} else if (state == STEP_EDIT) {
				showRecipeEdit();
			}
		}
	};

	public JLabel getTitleLabel() {
		return titleLabel;
	}

	/**
	 * Only replaces the field; the label shown in the layout stays the one made in the
	 * constructor.
	 */
	public void setTitleLabel(JLabel titleLabel) {
		this.titleLabel = titleLabel;
	}

	private JLabel titleLabel;

	public void setNextBtn(JButton nextBtn) {
		this.nextBtn = nextBtn;
	}

	public JButton getNextBtn() {
		return nextBtn;
	}

	/**
	 * Done in the recipe editor clicks whatever button this field holds. The button shown in the
	 * bar stays the original.
	 */
	public void setBackBtn(JButton backBtn) {
		this.backBtn = backBtn;
	}

	public JButton getBackBtn() {
		return backBtn;
	}

	public void setCancelBtn(JButton cancelBtn) {
		this.cancelBtn = cancelBtn;
	}

	public JButton getCancelBtn() {
		return cancelBtn;
	}

	private JButton nextBtn;
	private JButton backBtn;
	private JButton cancelBtn;
	
	/**
	 * The panel that each show method empties, switches to a null layout and refills.
	 */
	private JComponent contentPnl;
	
	/**
	 * With BorderLayout and no constraint, the new panel goes to the center. Later views are built
	 * into it.
	 */
	public void setContentPnl(JComponent pnl) {
		if (contentPnl!=null) this.remove(contentPnl);
		contentPnl = pnl;
		this.add(pnl);
	} 
	
	public JComponent getContentPnl() {
		return contentPnl;
	}
	
}
