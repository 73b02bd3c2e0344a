/*
 * Drives GraphicsSource end to end in a real 300 by 200 window. Buffer queries fail before a
 * display mode is entered, and the listener is initialised with the buffer size. Animation hands
 * the first frame over cleared and the fourth not, and stopping halts frames. A throw from render
 * reaches the exception handler, and exiting disposes the frame.
 */
package calbefen;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Graphics;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class GraphicsSourceTest {

  /** Records whether each frame came to it cleared; throws from render once asked to. */
  static class Listener implements RenderListener {
    /**
     * True only when init receives exactly the 300 by 200 buffer the test asked for.
     */
    volatile boolean initialised;
    volatile boolean fail;
    /**
     * Filled by the rendering side while the test thread polls it, hence a concurrent list.
     */
    List<Boolean> cleared = new CopyOnWriteArrayList<>();

    public void init(boolean isPageFlipping, int bufferWidth, int bufferHeight) {
      initialised = bufferWidth == 300 && bufferHeight == 200;
    }
    public void updateModel() { }
    public void render(Graphics g, boolean bufferCleared, int bufferIndex) {
      if (fail) throw new IllegalStateException("render failed");
      cleared.add(bufferCleared);
    }
  }

  static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms and fails after 500 tries, about ten seconds.
    for (int i = 0; !condition.getAsBoolean(); i++) {
      assertTrue("timed out", i < 500);
      Thread.sleep(20);
    }
  }

  @Test
  public void animatesTheListenerInAWindowAndHandsItsThrowToTheHandler() throws Exception {
    // No display mode has been entered yet, so the query must throw.
    try {
      GraphicsSource.getBufferWidth();
      fail();
    } catch (RuntimeException expected) { }

    Throwable[] handled = new Throwable[1];
    GraphicsSource.setExceptionHandler(t -> handled[0] = t);
    GraphicsSource.enterDisplayMode(300, 200);
    Frame frame = GraphicsSource.getFrame();
    assertFalse(frame.isUndecorated());
    assertEquals(300, GraphicsSource.getBufferWidth());

    Listener listener = new Listener();
    GraphicsSource.setRenderListener(listener);
    waitFor(() -> listener.initialised);
    Thread.sleep(100);
    GraphicsSource.startAnimation();
    waitFor(() -> listener.cleared.size() > 3);
    // The first frame must arrive with its buffer cleared and the fourth without.
    assertEquals(Boolean.TRUE, listener.cleared.get(0));
    assertEquals(Boolean.FALSE, listener.cleared.get(3));

    GraphicsSource.stopAnimation();
    int frames = listener.cleared.size();
    // After the pause the frame count must not have grown.
    Thread.sleep(100);
    assertEquals(frames, listener.cleared.size());

    listener.fail = true;
    GraphicsSource.startAnimation();
    waitFor(() -> handled[0] != null);
    assertEquals("render failed", handled[0].getMessage());

    GraphicsSource.exitDisplayMode();
    assertFalse(frame.isDisplayable());
  }
}
