/*
 * Tests FrameBuilder's dirty-region bookkeeping through a subclass that logs each background
 * redraw. Regions marked partly outside the buffer are trimmed and those wholly outside are
 * dropped. Later uncleared frames redraw only the regions last marked on the same buffer, until
 * the background is reported changed.
 */
package calbefen;

import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FrameBuilderTest {

  /** Records what it redraws of the background and marks the region it is given. */
  static class Recorder extends FrameBuilder {
    /**
     * Holds "all" for each full background draw and "x,y,width,height" for each partial one, in
     * call order.
     */
    List<String> drawn = new ArrayList<>();
    boolean same = true;
    /**
     * Null marks nothing; otherwise renderForeground marks this x, y, width and height on every
     * frame.
     */
    int[] mark;

    public void init() { }
    public void updateState() { }
    public boolean isBackgroundSame() { return same; }
    public void renderBackground(Graphics g) { drawn.add("all"); }
    public void renderBackground(Graphics g, int x, int y, int width, int height) {
      drawn.add(x + "," + y + "," + width + "," + height);
    }
    public void renderForeground(Graphics g) {
      if (mark != null) markDirtyRegion(mark[0], mark[1], mark[2], mark[3]);
    }
  }

  Graphics g = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB).getGraphics();

  @Test
  public void markDirtyRegionTrimsToTheBufferAndDropsWhatIsOutside() {
    Recorder f = new Recorder();
    f.init(false, 100, 50);
    f.render(g, true, 0);
    // The region (-5,40,20,20) is trimmed to x 0..15 and y 40..50, giving 0,40,15,10. The next two
    // lie wholly right of or above the 100 by 50 buffer and add nothing.
    f.markDirtyRegion(-5, 40, 20, 20);
    f.markDirtyRegion(101, 0, 10, 10);
    f.markDirtyRegion(0, -30, 10, 10);

    assertEquals(1, f.frameInfoHistory[0].dirtyRegionCount);
    FrameBuilder.Region r = f.regionHistory[0][0];
    assertEquals("0,40,15,10", r.x + "," + r.y + "," + r.width + "," + r.height);
  }

  @Test
  public void renderRestoresTheLastRegionsOfEachBufferUntilTheBackgroundChanges() {
    Recorder f = new Recorder();
    f.init(true, 100, 50);
    f.mark = new int[] {10, 10, 5, 5};
    f.render(g, true, 0);
    f.mark = new int[] {20, 20, 5, 5};
    f.render(g, true, 1);
    f.mark = new int[] {30, 30, 5, 5};
    // The first uncleared frame of buffer 0 is still drawn in full, while buffer 1 restores only
    // 20,20,5,5, the region marked the last time it was drawn.
    f.render(g, false, 0);
    f.render(g, false, 1);
    assertEquals(Arrays.asList("all", "all", "all", "20,20,5,5"), f.drawn);

    f.drawn.clear();
    f.render(g, false, 0);
    f.updateModel();
    f.render(g, false, 1);
    // Once isBackgroundSame is false at updateModel, the next uncleared frame is drawn in full, as
    // is the cleared one after it.
    f.same = false;
    f.updateModel();
    f.render(g, false, 0);
    f.render(g, true, 0);
    assertEquals(Arrays.asList("30,30,5,5", "30,30,5,5", "all", "all"), f.drawn);
  }
}
