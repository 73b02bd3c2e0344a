package calbefen;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

/**
The ImageSource class provides the ability to load images
contained in your games and applications images directory.
If you have any problems with loading images using this class,
then you can exit full-screen mode or exit the virtual machine
to trouble shoot.

@see calbefen.GraphicsSource
*/
public class ImageSource
{    
    /**
     * Path prefix looked up on the system class path.
     */
    public static final String IMAGES_DIR = "images/";

    // this device is used to convert the BufferedImage to a compatible image for faster rendering
    private static GraphicsConfiguration graphicsConfiguration;

    /**
    Obtains an array of images with each image name associated with a string
    in the array of image names.

    @param names the prefix of the image to be loaded
    @param suffix the suffix of the image to be loaded

    @return an array of images with each image name associated with a string in the given array of names

    @throws RuntimeException if any image fails to load
    */
    public static Image[] getImages(String[] names, String suffix)
    {
        // allocate an array of images with the specified size
        final int SIZE = names.length;
        Image[] images = new Image[SIZE];

        // load each image
        for (int i = 0; i < SIZE; i++)
            images[i] = getImage(names[i] + suffix);

        // return the image array
        return images;
    }

    /**
    Obtains an image located in the images directory of the system class path.

    @param fileName the file name of the image to be loaded
    
    @return an image according to the image file name

    @throws RuntimeException if the image fails to load
    */
    public static Image getImage(String fileName)
    {
        // initialize the graphics configuration if necessary
        try
        {
            // The configuration is looked up once and cached; there is no lock, so two threads may
            // both look it up.
            if (graphicsConfiguration == null)
                graphicsConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();

            // remove the leading and trailing whitespace
            fileName = fileName.trim();

            // obtain the URL of the image to be loaded
            URL fileURL = ClassLoader.getSystemResource(IMAGES_DIR + fileName);

            // the URL does not exist in the CLASSPATH
            if (fileURL == null) throw new RuntimeException("Unable to locate file.");

            // read the image according to the URL
            BufferedImage fileImage = ImageIO.read(fileURL);

            // create an image that is compatible with this graphics configuration
            BufferedImage compatibleImage = graphicsConfiguration.createCompatibleImage(fileImage.getWidth(), fileImage.getHeight(), BufferedImage.BITMASK);

            // get the drawing context of the image
            Graphics graphics = null;
            try
            {
                graphics = compatibleImage.getGraphics();

                // draw the image to the drawing context
                graphics.drawImage(fileImage, 0, 0, null);
            }
            finally
            {
                // drawing context was not null
                if (graphics != null) graphics.dispose();
            }

            // return the image
            return compatibleImage;
        }

        // throwable will always be non-null if an exception occurrs
        catch (Throwable throwable)
        {
            // Errors and checked exceptions alike come out as a RuntimeException naming the
            // trimmed file.
            throw new RuntimeException("Error loading image \"" + fileName + "\".", throwable);
        }
    }

    private ImageSource()
    {
    }
}
