/*
 * Frame callbacks: init receives buffer size, then each frame calls updateModel before render.
 */
package calbefen;

import java.awt.Graphics;

public interface RenderListener
{
    public void init(boolean isPageFlipping, int bufferWidth, int bufferHeight);

    public void updateModel();

    public void render(Graphics g, boolean bufferCleared, int bufferIndex);
}
