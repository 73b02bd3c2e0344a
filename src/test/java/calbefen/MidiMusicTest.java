/*
 * Checks MidiMusic's listener: a tune played to its end calls it once, while stop and the restarts
 * of loop do not, and disposing another instance leaves playback running.
 */
package calbefen;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.sound.midi.Sequencer;

import org.junit.Test;

public class MidiMusicTest {

  volatile int ends;
  volatile int tracksEnded;

  @Test
  public void playReachesTheListenerStopDoesNotAndLoopStartsAgain() throws Exception {
    MidiMusic music = new MidiMusic(ClassLoader.getSystemResource("short.mid"), () -> ends++);
    MidiMusic idle = new MidiMusic(ClassLoader.getSystemResource("short.mid"));
    try {
      music.play();
      idle.dispose();
      GraphicsSourceTest.waitFor(() -> ends == 1);

      music.play();
      music.stop();
      Thread.sleep(1000);
      assertEquals(1, ends);

      // Reaches the static sequencer to count end-of-track meta events, type 47, so the loop can
      // be seen restarting.
      Field field = MidiMusic.class.getDeclaredField("sequencer");
      field.setAccessible(true);
      ((Sequencer) field.get(null)).addMetaEventListener(m -> {
        if (m.getType() == 47) tracksEnded++;
      });
      music.loop();
      GraphicsSourceTest.waitFor(() -> tracksEnded >= 2);
      assertEquals(1, ends);
    } finally {
      music.dispose();
    }
  }
}
