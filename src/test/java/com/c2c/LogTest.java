/*
 * Captures System.out to check that at level Warn only warn, error and fatal lines print, each
 * prefixed by its level in brackets.
 */
package com.c2c;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogTest {

  @Test
  public void aLevelShowsItselfAndWhatIsMoreSevere() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      Log.setLogLevel(Log.Warn);
      Log.debug("a");
      Log.info("b");
      Log.warn("c");
      Log.error("d");
      Log.fatal("e");
    } finally {
      // Output and level are put back even when a log call throws.
      System.setOut(out);
      Log.setLogLevel(Log.Info);
    }
    assertEquals("[warn] c|[error] d|[fatal] e|",
        buf.toString().replace(System.lineSeparator(), "|"));
  }
}
