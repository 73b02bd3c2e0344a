/*
 * Checks that ImageSource loads an image from the class path by name plus suffix, here a 4 by 3
 * one, and that a missing image fails naming it in quotes.
 */
package calbefen;

import static org.junit.Assert.*;

import java.awt.Image;

import org.junit.Test;

public class ImageSourceTest {

  @Test
  public void loadsImagesFromTheClassPathAndNamesAMissingOne() {
    Image[] images = ImageSource.getImages(new String[] {"dot"}, ".png");
    assertEquals(4, images[0].getWidth(null));
    assertEquals(3, images[0].getHeight(null));
    try {
      ImageSource.getImage("missing.png");
      fail();
    } catch (RuntimeException expected) {
      assertTrue(expected.getMessage().contains("\"missing.png\""));
    }
  }
}
