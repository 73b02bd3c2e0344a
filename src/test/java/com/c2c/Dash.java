package com.c2c;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Starts the program as its users do, in a scratch copy of config/, and drives its windows. */
class Dash {

  /** Replaces ./config with the project's config/, leaving out a saved user.properties. */
  static void scratchConfig() throws IOException {
    Path to = Paths.get("config");
    if (Files.exists(to)) {
      try (Stream<Path> old = Files.walk(to)) {
        // Reverse order deletes each folder's contents before the folder itself. A failed delete
        // is ignored, and the copy below then throws.
        old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
    // The basedir property must be set; a null first argument makes Paths.get throw.
    Path from = Paths.get(System.getProperty("basedir"), "config");
    try (Stream<Path> files = Files.walk(from)) {
      // The walk gives each folder before its contents, and copying a folder makes an empty one.
      // The root relativizes to an empty path and creates config itself.
      for (Path p : (Iterable<Path>) files::iterator) {
        if (!p.getFileName().toString().equals("user.properties")) {
          Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
      }
    }
  }

  static MrlDash start() throws Exception {
    // MouseEvent's class initializer takes the toolkit lock: run it before a window can take events
    Class.forName(MouseEvent.class.getName());
    scratchConfig();
    MrlDash.main(new String[0]);
    return MrlDash.instance;
  }

  static void stop(MrlDash dash) {
    Controller c = dash.getController();
    // The poller is stopped before the window goes.
    c.stopPoller = true;
    c.poller.interrupt();
    dash.dispose();
  }

  static void waitFor(BooleanSupplier condition) {
    // This waits up to 15 seconds; an interrupt only cuts a sleep short.
    for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
      if (System.currentTimeMillis() > end) fail("timed out");
      try { Thread.sleep(20); } catch (InterruptedException ex) { }
    }
  }

  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  static void click(AbstractButton b) throws Exception {
    onEdt(b::doClick);
  }

  static void mouse(Component c, int id, int y) throws Exception {
    // One left-button click count at x 5, sent on the event thread.
    onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, y, 1, false,
        MouseEvent.BUTTON1)));
  }

  /** The first component of the type under root whose text is the given one, or any if null. */
  static <T extends Component> T find(Container root, Class<T> type, String text) {
    List<T> found = all(root, type, text);
    return found.isEmpty() ? null : found.get(0);
  }

  static <T extends Component> List<T> all(Container root, Class<T> type, String text) {
    List<T> found = new ArrayList<>();
    for (Component c : root.getComponents()) {
      // Only buttons, labels and text components have a text here; other components match only
      // when text is null.
      String t = c instanceof AbstractButton ? ((AbstractButton) c).getText()
          : c instanceof JLabel ? ((JLabel) c).getText()
          : c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
      if (type.isInstance(c) && (text == null || text.equals(t))) found.add(type.cast(c));
      // The search goes depth first with parents before children, so find gives the outermost
      // match.
      if (c instanceof Container) found.addAll(all((Container) c, type, text));
    }
    return found;
  }

  /** Waits for an option pane, types input when it asks for some, presses button; gives its message. */
  static String answer(String input, String button) throws Exception {
    JDialog[] dialog = new JDialog[1];
    waitFor(() -> {
      for (Window w : Window.getWindows()) {
        // If several dialogs show, the last one in the list is used.
        if (w instanceof JDialog && w.isShowing()) dialog[0] = (JDialog) w;
      }
      return dialog[0] != null;
    });
    JOptionPane pane = find(dialog[0], JOptionPane.class, null);
    onEdt(() -> {
      // The input goes into the pane's first text field.
      if (input != null) find(pane, JTextField.class, null).setText(input);
      find(pane, AbstractButton.class, button).doClick();
    });
    waitFor(() -> !dialog[0].isShowing());
    // The message is an Object, so it is turned into a String.
    return String.valueOf(pane.getMessage());
  }
}
