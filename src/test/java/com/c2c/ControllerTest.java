/*
 * Tests Controller against an in-memory serial port. Set and clear each write a seven-byte command
 * and notify listeners, and indices outside 0 to 7 throw. A tach poll sends a three-byte request
 * and decodes the reply high byte first. Tach value and gain are clamped, a null port means
 * simulation and closes the old port, and a new port ends the previous poller thread.
 */
package com.c2c;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;

import org.junit.Test;

public class ControllerTest {

  /** A port on in-memory streams: the reply can be read once the tach request has been written. */
  static class MemoryPort extends SerialPort {
    /**
     * Holds every byte the controller writes, in order.
     */
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    ByteArrayInputStream reply;
    boolean closed;

    MemoryPort(byte[] reply) {
      name = "memory";
      this.reply = new ByteArrayInputStream(reply);
    }

    public InputStream getInputStream() {
      // The reply is withheld until at least three bytes have been written, so a read made before
      // the request finds nothing.
      return sent.size() < 3 ? new ByteArrayInputStream(new byte[0]) : reply;
    }

    public OutputStream getOutputStream() {
      return sent;
    }

    public void close() {
      closed = true;
    }
  }

  static class Counter implements ControllerListener {
    int outputs;
    public void outputChange(Controller c) { outputs++; }
    public void tachChange(Controller c) { }
    public void portChange(Controller c) { }
  }

  @Test
  public void setAndClearWriteTheRowOfEachOutputAndNotify() {
    // Last command byte for each output: outputs 0 to 3 count down from 24, and 4 to 7 count up
    // from 17.
    int[] last = {24, 23, 22, 21, 17, 18, 19, 20};
    for (int i = 0; i < 8; i++) {
      Controller c = new Controller();
      MemoryPort port = new MemoryPort(new byte[0]);
      c.port = port;
      Counter counter = new Counter();
      c.addListener(counter);

      c.set(i);
      assertTrue(c.get(i));
      c.clear(i);
      assertFalse(c.get(i));
      // Set and clear write the same seven-byte frame, differing only in the fourth byte, with two
      // 0xFF bytes and then the output's own last byte.
      assertArrayEquals(new byte[] {0x41, 5, 0x53, 0x4F, -1, -1, (byte) last[i],
          0x41, 5, 0x53, 0x46, -1, -1, (byte) last[i]}, port.sent.toByteArray());
      // One notification for each change.
      assertEquals(2, counter.outputs);
    }
  }

  @Test
  public void anIndexOutsideTheOutputsThrows() {
    Controller c = new Controller();
    // Bounds are checked even when simulating, so 8 and -1 both throw.
    c.setSimulated(true);
    try {
      c.set(8);
      fail();
    } catch (IllegalArgumentException expected) { }
    try {
      c.clear(-1);
      fail();
    } catch (IllegalArgumentException expected) { }
  }

  @Test
  public void pollTachSendsTheRequestAndReadsTheLastTwoBytesHighFirst() {
    Controller c = new Controller();
    MemoryPort port = new MemoryPort(new byte[] {65, 3, 49, 0x01, 0x2C});
    c.port = port;
    // The last two reply bytes 0x01 and 0x2C make 1 * 256 + 44 = 300.
    assertEquals(300, c.pollTach());
    assertArrayEquals(new byte[] {65, 1, 49}, port.sent.toByteArray());

    c.port = new MemoryPort(new byte[] {1, 2, 3, 4});
    // A reply of other bytes yields 0 rather than its last two bytes.
    assertEquals(0, c.pollTach());
  }

  @Test
  public void tachValueAndGainAreClamped() {
    Controller c = new Controller();
    // The value is clamped to 0..9000 and the gain to 0.01..5.0.
    c.setTachValue(9500);
    assertEquals(9000, c.getTachValue());
    c.setTachValue(-5);
    assertEquals(0, c.getTachValue());
    c.setTachGain(10);
    assertEquals(5.0, c.getTachGain(), 0);
    c.setTachGain(0);
    assertEquals(0.01, c.getTachGain(), 0);
  }

  @Test
  public void setPortNullSimulatesAndClosesTheOldPort() {
    Controller c = new Controller();
    MemoryPort port = new MemoryPort(new byte[0]);
    c.port = port;
    // The poller this starts is stopped by hand at the end of the test.
    c.setPort(null);
    assertTrue(port.closed);
    assertTrue(c.isSimulated());
    assertNull(c.getPort());
    c.stopPoller = true;
    c.poller.interrupt();
  }

  @Test
  public void aNewPortEndsThePollerOfTheOldOne() throws Exception {
    Controller c = new Controller();
    c.setPort(null);
    Thread first = c.poller;
    // the first poller wakes to report its tach only once the new one has cleared the stop flag
    c.addListener(new Counter() {
      public void tachChange(Controller c) {
        if (Thread.currentThread() == first) Dash.waitFor(() -> c.poller != first && !c.stopPoller);
      }
    });
    c.setPort(null);
    // With the stop flag already cleared, the first poller can end only by seeing that it is no
    // longer c.poller; join gives it up to 3 s.
    first.join(3000);
    // Clean-up, so neither poller outlives the test.
    c.stopPoller = true;
    first.interrupt();
    c.poller.interrupt();
    assertFalse(first.isAlive());
  }
}
