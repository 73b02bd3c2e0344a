package calbefen;

import java.awt.Graphics;
import java.awt.Image;

/**
The FrameBuilder class is a general-purpose class for rapid animating. A typical
usage of this class is to override a number of abstract methods, init(), updateState(), 
isBackgroundSame(), renderBackground() twice, and renderForeground().
*/
public abstract class FrameBuilder implements RenderListener
{
    /**
    The default value for MAX_DIRTY_REGIONS is 64.

    @see #MAX_DIRTY_REGIONS
    */
    public static final int DEFAULT_MAX_DIRTY_REGIONS = 64;

    /**
    The maximum number of dirty rectangular regions that can be
    use in a frame. The value should be related to the complexity
    of the background.
    */
    public final int MAX_DIRTY_REGIONS;

    // number of history records
    protected int historySize;

    // MAX_DIRTY_REGIONS array for each history record
    protected Region[][] regionHistory;

    // information about the frames
    protected FrameInfo[] frameInfoHistory;

    // index to the last used record
    protected int historyIndex;

    // background number for the last frame that updated the model
    protected int backgroundNumber;

    // width and height of the buffers
    protected int bufferWidth;
    /**
     * Buffer size fixes the clip and the bounds that dirty regions are trimmed to.
     */
    protected int bufferHeight;

    /**
     * maxDirtyRegions sets how many markDirtyRegion calls one frame can take; one more overruns
     * the region array.
     */
    public FrameBuilder(int maxDirtyRegions)
    {
        MAX_DIRTY_REGIONS = maxDirtyRegions;
    }

    public FrameBuilder()
    {
        this(DEFAULT_MAX_DIRTY_REGIONS);
    }

    /**
     * Must run before render or markDirtyRegion, since it builds the one or two history records
     * they index by buffer.
     */
    public final void init(boolean isPageFlipping, int bufferWidth, int bufferHeight)
    {
        // isPageFlipping parameter determines the number of history records
        historySize = isPageFlipping ? 2 : 1;

        // create an array of Regions
        regionHistory = new Region[historySize][MAX_DIRTY_REGIONS];
        // With page flipping each buffer keeps its own record, because a buffer shows the frame
        // from two renders ago, not the last one.
        frameInfoHistory = new FrameInfo[historySize];

        // create the records
        for (int i = historySize - 1; i >= 0; i--)
        {
            // create a FrameInfo object
            frameInfoHistory[i] = new FrameInfo();

            // create the region record
            for (int j = MAX_DIRTY_REGIONS - 1; j >= 0; j--)
                regionHistory[i][j] = new Region();
        }

        // set the buffer width and height
        this.bufferWidth = bufferWidth;
        this.bufferHeight = bufferHeight;

        // The subclass init runs last, so it can already use the buffer width and height.
        init();
    }

    // for implementation in child class
    public abstract void init();

    /**
     * A changed background bumps backgroundNumber, so every buffer's stored number goes stale and
     * each gets one full repaint.
     */
    public final void updateModel()
    {
        // update the model
        updateState();

        // background has changed
        if (!isBackgroundSame())

            // increment background number
            backgroundNumber++;
    }

    /**
     * bufferIndex must be below historySize, 0 or 1 with page flipping and only 0 without.
     */
    public final void render(Graphics g, boolean isBufferCleared, int bufferIndex)
    {
        // increment background number if the buffer is cleared
        if (isBufferCleared) backgroundNumber++;

        // set the history index
        historyIndex = bufferIndex;

        // retrieve the frame info record
        FrameInfo frameInfo = frameInfoHistory[historyIndex];

        // background hasn't changed
        if (frameInfo.backgroundNumber == backgroundNumber)
        {
            // restore each dirty region
            Region[] regions = regionHistory[historyIndex];
            Region region;
            // Only regions marked the last time this buffer was drawn are restored; they still
            // hold that frame's sprites.
            for (int i = frameInfo.dirtyRegionCount - 1; i >= 0; i--)
            {
                // retrieve the region
                region = regions[i];

                // set the clip
                g.setClip(region.x, region.y, region.width, region.height);

                // render the region portion of the background
                renderBackground(g, region.x, region.y, region.width, region.height);
            }
        }

        // background is different -- render the entire background
        else
            renderBackground(g);

        // update the frame info record
        frameInfo.backgroundNumber = backgroundNumber;
        // Resetting the count before renderForeground lets drawSprite and markDirtyRegion record
        // this frame's regions for the next use of this buffer.
        frameInfo.dirtyRegionCount = 0;

        // set the clip to the whole buffer
        g.setClip(0, 0, bufferWidth, bufferHeight);

        // render the foreground
        renderForeground(g);
    }

    public abstract void updateState();

    public abstract boolean isBackgroundSame();

    public abstract void renderBackground(Graphics g);

    public abstract void renderBackground(Graphics g, int x, int y, int width, int height);

    public abstract void renderForeground(Graphics g);

    /**
     * The region is taken from the image size before drawing; an image still loading can report -1
     * for both.
     */
    public void drawSprite(Graphics g, Image image, int x, int y)
    {
        // Marking records where the sprite lands so the background can be redrawn there later.
        markDirtyRegion(x, y, image.getWidth(null), image.getHeight(null));
        g.drawImage(image, x, y, null);
    }

    /**
     * Trims the rectangle to the buffer, for example x=-5 width=20 gives x=0 width=15. A rectangle
     * fully outside is dropped, but one touching only the right or bottom edge is kept with width
     * or height 0.
     */
    public void markDirtyRegion(int x, int y, int width, int height)
    {
        // coordinates are not within the bounds of the buffer
        if (x > bufferWidth || y > bufferHeight || x + width < 0 || y + height < 0) return;

        // set the region's location and dimensions, adjusting dimensions if needed
        if (x < 0)
        {
            width += x;
            x = 0;
        }

        if (y < 0)
        {
            height += y;
            y = 0;
        }

        // Clips the far edges after the near edges are moved, so the width is measured from the
        // adjusted x.
        if (x + width > bufferWidth) width = bufferWidth - x;
        if (y + height > bufferHeight) height = bufferHeight - y;

        // retrieve the frame info record
        FrameInfo frameInfo = frameInfoHistory[historyIndex];

        // retrieve the region record based on the region counter
        Region region = regionHistory[historyIndex][frameInfo.dirtyRegionCount];

        // set the region's properties
        region.x = x;
        region.y = y;
        region.width = width;
        region.height = height;

        // increment the counter
        frameInfo.dirtyRegionCount++;
    }

    protected class Region
    {
        public int x, y, width, height;
    }

    protected class FrameInfo
    {
        // the background number when frame info was obtained
        int backgroundNumber;

        // the number of dirty records
        int dirtyRegionCount;
    }
}
