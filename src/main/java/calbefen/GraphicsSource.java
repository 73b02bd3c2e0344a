package calbefen;

import java.awt.BorderLayout;
import java.awt.BufferCapabilities;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;

/**
The GraphicsSource class provides the means to initialize the
game environment to full-screen or windowed mode. Also, it
is used to apply a RenderListener to a GraphicSource;
it is a part of the core mechanism for animating.
*/
public final class GraphicsSource
{
    /**
    A default window listener that implements windowClosing by exiting
    full-screen or windowed mode, if activated, and then exiting the
    virtual machine. This listener may be used in your game application
    in the event windowed mode is required.
    */
    public static final WindowAdapter DEFAULT_WINDOW_LISTENER = new WindowAdapter()
    {
        public void windowClosing(WindowEvent event)
        {
            // exit the full-screen or windowed mode
            GraphicsSource.exitDisplayMode();
            
            // exit virtual machine after normal termination
            System.exit(NORMAL_EXIT);
        }
    };
    
    ////////////////////////////////////////////////////
    //
    //  initialize a default listener
    //
    ////////////////////////////////////////////////////
    
    // default render listener
    private static final RenderListener DEFAULT_RENDER_LISTENER = new RenderListener()
    {
        // Kept from init so render can fill the whole buffer.
        private int bufferWidth;
        private int bufferHeight;
        
        public void init(boolean isPageFlipping, int bufferWidth, int bufferHeight)
        {
            // set buffer info
            this.bufferWidth = bufferWidth;
            this.bufferHeight = bufferHeight;
        }
        
        public void updateModel()
        {
            // no implementation
        }
        
        // clear the buffer if all the buffers are trash -- needs to be cleared
        public void render(Graphics graphics, boolean isBufferCleared, int bufferIndex)
        {
            // clear buffer if all the buffers are trash
            if (isBufferCleared)
            {
                // set the color to black
                graphics.setColor(Color.BLACK);
                
                // fill the buffer with black
                graphics.fillRect(0, 0, bufferWidth, bufferHeight);
            }
        }
    };
    
    ////////////////////////////////////////////////////
    //
    //  initialize a default exception handler
    //
    ////////////////////////////////////////////////////
    
    // default exception handler
    private static final ExceptionHandler DEFAULT_EXCEPTION_HANDLER = new ExceptionHandler()
    {
        // the default implementation prints the stack trace, exits display mode, and exits the system
        public void exceptionOccurred(Throwable throwable)
        {
            // print the stack trace
            throwable.printStackTrace();
            
            // exits the full-screen or windowed mode
            GraphicsSource.exitDisplayMode();
            
            // exit virtual machine with the exception status
            System.exit(EXCEPTION_EXIT);
        }
    };
    
    ////////////////////////////////////////////////////
    //
    //  final constants used in various methods
    //
    ////////////////////////////////////////////////////
    
    private static final int NO_DELAYS_PER_YIELD = 16;
    /**
     * Exit status codes passed to System.exit.
     */
    private static final int NORMAL_EXIT = 0;
    private static final int EXCEPTION_EXIT = 1;
    
    ///////////////////////////////////////////////////
    //
    // these variables are set when display mode is entered
    //
    ///////////////////////////////////////////////////
    
    private static Frame frame;
    /**
     * Set by enterDisplayMode and cleared by exitDisplayMode.
     */
    private static GraphicsDevice graphicsDevice;
    private static BufferStrategy bufferStrategy;
    
    // these variables are set by the lifecycle of a RenderListener
    private static volatile RenderListener renderListener;
    /**
     * Only full-screen mode sets this to true.
     */
    private static boolean isFullScreenMode;
    private static boolean isPageFlipping;
    private static Thread animationThread;
    /**
     * Volatile so a change made by stopAnimation is seen by the animation thread.
     */
    private static volatile boolean animating;
    private static ExceptionHandler exceptionHandler = DEFAULT_EXCEPTION_HANDLER;
    private static int bufferWidth;
    private static int bufferHeight;
    
    // this variable is set by the lifecycle of an instance
    private static DisplayMode originalDisplayMode;
    /**
     * Set only after enterDisplayMode has fully succeeded, checked by checkDisplayMode, and
     * cleared by exitDisplayMode.
     */
    private static boolean enterDisplayModeSuccessful;
    
    // index of the buffer being rendered
    private static int bufferIndex;
    
    // number of buffers the animation thread still has to clear entirely
    private static volatile int clearBufferCount;
    
    ///////////////////////////////////////////////////
    //
    //  lifecycle and live-cycle methods
    //
    ///////////////////////////////////////////////////
    
    // sets the render listener, a lifecycle and livecycle method
    public static void setRenderListener(RenderListener renderListener)
    {
        // check to see if previous method call was successful
        checkDisplayMode();
        
        // the body of this method executes in a thread other than the animation thread
        Thread thread = new Thread(new Runnable()
        {
            // The new listener is initialized off the caller's thread and published only after
            // init returns, so it is never used half-set-up.
            public void run()
            {
                try
                {
                    // retrieve the old listener
                    RenderListener oldListener = GraphicsSource.renderListener;
                    
                    // retrieve the new listener, but use default if null specified
                    RenderListener newListener = renderListener == null ? DEFAULT_RENDER_LISTENER : renderListener;
                    
                    // put the listener in a live-cycle state
                    newListener.init(isPageFlipping, bufferWidth, bufferHeight);
                    
                    // the new listener is now ready for animation; ok for the animation thread to run it
                    GraphicsSource.renderListener = newListener;
                    
                    // set the value so that the animation thread clears the entire screen
                    if (isPageFlipping)
                        clearBufferCount = 2;
                    else
                        clearBufferCount = 1;
                }
                
                // if an exception occured, handle it
                catch (Throwable throwable)
                {
                    // Any failure in init, including Errors, goes to the current handler; the
                    // default one exits the virtual machine.
                    exceptionHandler.exceptionOccurred(throwable);
                }
            }
        });
        
        // this listener should not prevent the Java virtual machine from exiting
        thread.setDaemon(true);
        
        // start the thread at the run() implementation above
        thread.start();
    }
    
    public static void clearRenderListener()
    {
        // check to see if previous method call was successful
        checkDisplayMode();
        
        // Starts the same background swap as setRenderListener, with the default listener.
        setRenderListener(DEFAULT_RENDER_LISTENER);
    }
    
    // starts animation, a lifecycle and livecycle method
    public synchronized static void startAnimation()
    {
        // check to see if previous method call was successful
        checkDisplayMode();
        
        // the animation is already running
        if (animating) return;
        
        // changing this to true lets the run() method loop in the animation thread
        animating = true;
        
        animationThread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // frames rendered since the last yield
                    int frames = 0;
                    
                    while (animating)
                    {
                        // the listener that renders this frame
                        RenderListener listener = renderListener;
                        
                        listener.updateModel();
                        
                        // the buffer is cleared entirely while clearBufferCount is above 0
                        boolean isBufferCleared = clearBufferCount > 0;
                        if (isBufferCleared) clearBufferCount--;
                        
                        Graphics graphics = bufferStrategy.getDrawGraphics();
                        try
                        {
                            listener.render(graphics, isBufferCleared, bufferIndex);
                        }
                        finally
                        {
                            graphics.dispose();
                        }
                        bufferStrategy.show();
                        
                        // with page flipping the next frame goes into the other buffer
                        if (isPageFlipping) bufferIndex = 1 - bufferIndex;
                        
                        // let other threads run now and then
                        if (++frames == NO_DELAYS_PER_YIELD)
                        {
                            frames = 0;
                            Thread.yield();
                        }
                    }
                }
                
                // if an exception occured, end the animation and handle it
                catch (Throwable throwable)
                {
                    // a handler that exits display mode must not wait on this thread
                    animating = false;
                    exceptionHandler.exceptionOccurred(throwable);
                }
            }
        });
        
        animationThread.start();
    }
    
    // stops animation, a lifecycle and livecycle method
    public synchronized static void stopAnimation()
    {
        // the animation has already stopped if the animation thread is null
        if (!animating || animationThread == null)
            return;
            
        // changing this to false stops the run() method from looping in the animation thread
        animating = false;
        
        // join with the animation thread to wait until it finishes its last rendering
        try
        {
            // Blocks until the animation loop sees animating set to false and finishes its last
            // frame.
            animationThread.join();
        }
        
        // interrupted exception should never occurr since thread.join is on a different thread
        catch(InterruptedException exception)
        {
            // The interrupt is rethrown unchecked, so stopAnimation is left with animationThread
            // not yet set to null.
            throw new RuntimeException(exception);
        }
        
        // set the animation thread to null, changed from old non-null reference
        animationThread = null;
    }
    
    // enters full-screen or windowed mode, a lifecycle method
    public synchronized static void enterDisplayMode(int width, int height)
    {
        // the notification to create a full-screen window or window has already been handled
        if (frame != null) return;
        
        // save to member variables
        bufferWidth = width;
        bufferHeight = height;
        
        try
        {
            // get the graphics environment and the default graphics device
            GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // The device is stored before getDisplayMode, which reads it.
            graphicsDevice = graphicsEnvironment.getDefaultScreenDevice();
            
            // get graphics configuration for hardware acceleration benefit
            GraphicsConfiguration graphicsConfiguration = graphicsDevice.getDefaultConfiguration();
            
            // store the original display mode
            originalDisplayMode = graphicsDevice.getDisplayMode();
            
            // a doublebuffer strategy can be used with this chosen display mode
            DisplayMode displayMode = getDisplayMode(width, height);
            
            // create a new frame for full-screen or windowed mode
            frame = new Frame(graphicsConfiguration);
            
            // ignore calls to repaint since this application, not AWT, is continously running animation regardless of changes
            frame.setIgnoreRepaint(true);
            
            // determine if full-screen or windowed mode is appropriate
            // display mode is not available if null
            if (displayMode != null && graphicsDevice.isFullScreenSupported())
            {
                //----------------
                //
                // create full-screen mode
                //
                //----------------
                
                // undecorate the frame so the user cannot change the size of the window
                frame.setUndecorated(true);
                
                // do not allow the layout manager of the frame to assist with layout decisions
                frame.setLayout(null);
                
                // hide the cursor to achieve full-screen illusion
                frame.setCursor(Toolkit.getDefaultToolkit().createCustomCursor(new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR), new Point(0, 0), "empty"));
                
                // this operation should not occur while the frame is being repainted
                synchronized (frame.getTreeLock())
                {
                    // set the default window of the graphics device to the full-screen frame
                    graphicsDevice.setFullScreenWindow(frame);
                    
                    // necessary to change the display mode
                    if (!graphicsDevice.isDisplayChangeSupported())
                        throw new RuntimeException("Display change is not supported.");
                    
                    // set the display mode of the selected graphics device
                    graphicsDevice.setDisplayMode(displayMode);
                    
                    // window is already in full-screen mode
                    isFullScreenMode = true;
                    
                    // set the buffer strategy of the frame that requests a doublebuffer for full-screen
                    frame.createBufferStrategy(2);
                    
                    // store the delegate buffer strategy
                    bufferStrategy = frame.getBufferStrategy();
                }
            }
            else
            {
                //----------------
                //
                // create windowed mode
                //
                //----------------
                
                // a canvas component can do custom rendering in frame -- size and layout is automatically handled
                Canvas canvas = new Canvas();
                
                // the canvas component should be the width and height of the application
                canvas.setSize(width, height);
                
                // put the canvas component in the center of the frame
                frame.add(canvas, BorderLayout.CENTER);
                
                // add a default windowListener to the frame
                frame.addWindowListener(DEFAULT_WINDOW_LISTENER);
                
                // pack the frame so it has a little extra room for the title bar of the frame
                frame.pack();
                
                // the frame cannot be resized in windowed mode
                frame.setResizable(false);
                
                // get the insets of the frame to determine the width and height
                Insets insets = frame.getInsets();
                
                // the frame is made resizable again to set the bounds
                frame.setResizable(true);
                
                // set the size and location of the frame with respect to the canvas component
                Point centerPoint = graphicsEnvironment.getCenterPoint();
                // The frame is grown by the insets so the canvas inside keeps exactly width by
                // height, then centered on the screen.
                int frameWidth = width + insets.left + insets.right;
                int frameHeight = height + insets.top + insets.bottom;
                frame.setBounds(centerPoint.x - frameWidth / 2, centerPoint.y - frameHeight / 2, frameWidth, frameHeight);
                
                // the frame still cannot be resized
                frame.setResizable(false);
                
                // the canvas component will ignore repaint requests
                canvas.setIgnoreRepaint(true);
                
                // create a doublebuffered strategy for the given canvas component
                canvas.createBufferStrategy(2);
                
                // obtain the delegate buffer strategy
                bufferStrategy = canvas.getBufferStrategy();
                
                // show the graphics with the new size
                frame.setVisible(true);
            }
            
            // page flipping means the buffer strategy contains two or three buffers, not one
            BufferCapabilities bufferCapabilities = bufferStrategy.getCapabilities();
            // Both the default and later listeners learn whether they get one or two buffers from
            // this.
            isPageFlipping = bufferCapabilities.isPageFlipping();
            
            // put the default listener in a life-cycle state
            DEFAULT_RENDER_LISTENER.init(isPageFlipping, bufferWidth, bufferHeight);
            
            // set the listener to the default which just clears the buffer
            renderListener = DEFAULT_RENDER_LISTENER;
            
            // set the value so that the animation thread clears the entire screen
            if (isPageFlipping)
                clearBufferCount = 2;
            else
                clearBufferCount = 1;
            
            // tag the fact that the method finished successfully
            enterDisplayModeSuccessful = true;
        }
        catch (Throwable throwable)
        {
            // Any failure here leaves enterDisplayModeSuccessful false, so the accessors keep
            // throwing. A frame already made is released, so a later call can try again.
            exitDisplayMode();
            throw new RuntimeException("Unable to enter display mode.", throwable);
        }
    }
    
    ///////////////////////////////////////////////////
    //
    // called in enterDisplayMode() to determine the highest display mode
    //
    ///////////////////////////////////////////////////
    
    private static DisplayMode getDisplayMode(int width, int height)
    {
        // get all the display modes of the graphics deivce
        DisplayMode[] displayModes = graphicsDevice.getDisplayModes();
        // Null means no mode matches the size, and then enterDisplayMode falls back to windowed
        // mode.
        DisplayMode highestDisplayMode = null;
        
        // loop through each display mode to find the best with regards to height, width, bit depth, and refresh rate
        for (int i = displayModes.length - 1; i >= 0; i--)
            
            // width and height must match exactly
            if (displayModes[i].getWidth() == width && displayModes[i].getHeight() == height
            
            // choose a display mode with the right height, width, and either a higher bit depth or refresh rate
            && (highestDisplayMode == null
            || displayModes[i].getBitDepth() > highestDisplayMode.getBitDepth()
            || (displayModes[i].getBitDepth() == highestDisplayMode.getBitDepth()
            && displayModes[i].getRefreshRate() > highestDisplayMode.getRefreshRate())))
            {
                highestDisplayMode = displayModes[i];
            }
            
            // Among exact size matches, greater bit depth wins first and refresh rate breaks ties.
            return highestDisplayMode;
    }
    
    // exits full-screen or windowed mode, a lifecycle method
    public synchronized static void exitDisplayMode()
    {
        // the notification to exit a full-screen window or window has already been handled
        if (frame == null) return;
        
        try
        {
            // make sure the animation thread has already stopped
            stopAnimation();
            
            // the frame has disposed all resources in full-screen or windowed mode
            frame.dispose();
            
            // window is no longer in full-screen mode
            isFullScreenMode = false;
            
            // the accessors need display mode to be entered again
            enterDisplayModeSuccessful = false;
            
            // allow the garbage collector to retrieve all memory that the frame used
            graphicsDevice = null;
            // Clearing frame lets enterDisplayMode run again.
            frame = null;
        }
        catch (Throwable throwable)
        {
            throw new RuntimeException("Unable to exit display mode.", throwable);
        }
    }
    
    ///////////////////////////////////////////////////
    //
    // accessors
    //
    ///////////////////////////////////////////////////
    
    public static boolean isPageFlipping()
    {
        checkDisplayMode();
        
        return isPageFlipping;
    }
    
    public static Frame getFrame()
    {
        checkDisplayMode();
        
        return frame;
    }
    
    public static void setExceptionHandler(ExceptionHandler exceptionHandler)
    {
        // Null puts back the default handler, so exceptionHandler is never null.
        if (exceptionHandler == null)
            GraphicsSource.exceptionHandler = DEFAULT_EXCEPTION_HANDLER;
        else
            GraphicsSource.exceptionHandler = exceptionHandler;
    }
    
    public static ExceptionHandler getExceptionHandler()
    {
        return exceptionHandler;
    }
    
    public static int getBufferWidth()
    {
        checkDisplayMode();
        return bufferWidth;
    }
    
    public static int getBufferHeight()
    {
        checkDisplayMode();
        return bufferHeight;
    }
    
    private static void checkDisplayMode() throws RuntimeException
    {
        if (!enterDisplayModeSuccessful)
            throw new RuntimeException("enterDisplayMode() must be executed prior to this method.");
    }
    
    ///////////////////////////////////////////////////
    //
    // a non-instantiable class
    //
    ///////////////////////////////////////////////////
    
    private GraphicsSource()
    {
    }
}
