import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import calbefen.AudioListener;
import calbefen.FrameBuilder;
import calbefen.GraphicsSource;
import calbefen.ImageSource;
import calbefen.MidiMusic;

/**
An example of the calbefen library: a sprite bounces across a window while a
short tune plays, and everything stops when the tune ends.
*/
public class Example extends FrameBuilder
{
    private Image sprite;
    private int x;

    public void init()
    {
        sprite = ImageSource.getImage("sprite.png");
    }

    // the sprite crosses the buffer and back, 200 pixels a second
    public void updateState()
    {
        int range = bufferWidth - sprite.getWidth(null);
        // 5 ms per step gives 200 steps a second; the % folds the time into one round trip of 2 *
        // range. With range 300, 1,700,000 ms gives step 340 % 600 = 340. The sprite must be
        // narrower than the buffer, since range 0 would make the % divide by zero.
        int step = (int) (System.currentTimeMillis() / 5 % (2 * range));
        // The second half of the trip runs back: step 340 with range 300 gives x = 260.
        x = step < range ? step : 2 * range - step;
    }

    public boolean isBackgroundSame()
    {
        // True lets the builder redraw only the regions a buffer's last frame marked, not the
        // whole background.
        return true;
    }

    public void renderBackground(Graphics g)
    {
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    // the clip is already set to the region
    public void renderBackground(Graphics g, int x, int y, int width, int height)
    {
        renderBackground(g);
    }

    public void renderForeground(Graphics g)
    {
        drawSprite(g, sprite, x, bufferHeight / 2);
    }

    public static void main(String[] args) throws Exception
    {
        // not a display mode of the screen, so this opens a window
        GraphicsSource.enterDisplayMode(400, 300);
        GraphicsSource.setRenderListener(new Example());
        GraphicsSource.startAnimation();

        final Object ended = new Object();
        MidiMusic music = new MidiMusic(ClassLoader.getSystemResource("music.mid"), new AudioListener()
        {
            public void audioStopped()
            {
                System.out.println("The music has ended.");
                synchronized (ended)
                {
                    ended.notify();
                }
            }
        });
        // Play starts under the lock, and audioStopped needs that lock to notify, so its notify
        // can only come once wait has released it and is never lost.
        synchronized (ended)
        {
            music.play();
            ended.wait();
        }

        // Music first, then the animation, then the display mode.
        music.dispose();
        GraphicsSource.stopAnimation();
        GraphicsSource.exitDisplayMode();
    }
}
