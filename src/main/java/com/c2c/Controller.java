package com.c2c;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;

import javax.comm.SerialPort;

public class Controller {
  MrlDash dash = MrlDash.instance;

  SerialPort port;

  //
  // number of outputs.
  //

  final int OUTPUT_COUNT = MrlDash.OUTPUT_COUNT;

  //
  // state of each output according to Controller perspective
  //

  boolean[] outputs = new boolean[OUTPUT_COUNT];

  //
  // current tach reading
  //

  int tachValue;

  //
  // for testing, Controller is simulated
  //

  boolean simulated;

  public boolean get(int i) {
    return outputs[i];
  }

  public void set(int i) {
    if (i < 0 || i >= OUTPUT_COUNT) {
      throw new IllegalArgumentException("index: " + i);
    }
    if (!isSimulated()) {
      send(setCommands[i]);
    }
    Log.debug("Pin " + i + " set.");
    outputs[i] = true;
    fireOutputChange();
  }

  public void clear(int i) {
    if (i < 0 || i >= OUTPUT_COUNT) {
      throw new IllegalArgumentException("index: " + i);
    }

    if (!isSimulated()) {
      send(clearCommands[i]);
    }

    Log.debug("Pin " + i + " cleared.");
    outputs[i] = false;
    fireOutputChange();
  }


  //
  // implementing observable
  //

  HashSet listeners = new HashSet();

  public void addListener(ControllerListener cl) {
    listeners.add(cl);
  }

  public void removeListener(ControllerListener cl) {
    listeners.remove(cl);
  }

  void fireOutputChange() {
    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      ControllerListener cl = (ControllerListener) it.next();
      cl.outputChange(this);
    }
  }

  void fireTachChange() {
    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      ControllerListener cl = (ControllerListener) it.next();
      cl.tachChange(this);
    }
  }

  void firePortChange() {
    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      ControllerListener cl = (ControllerListener) it.next();
      cl.portChange(this);
    }
  }

  /**
   * Everytime a new port has been estabilished, new data will go to output (info).
   * After the first read from a port we'll flip this property.
   */
  boolean newPort = true;

  /**
   * Controller is the only one talking directly to the Serial port. THis method does it all.
   */
  synchronized public int pollTach() {
    if (isSimulated()) {
      throw new IllegalStateException();
    }

    // The tach request is three bytes and the reply is expected to be five bytes, of which only
    // the last two hold the reading.
    int[] tachCmd = new int[]{65, 1, 49};
    int replyLength = 5;
    try {
      // 
      // clear the garbage that's in the reply queue
      //
      clearGarbage();

      //
      // send tach request command
      //
      send(tachCmd);

      //
      // wait for some time for a reply; if none arrives log an error
      //
      InputStream is = port.getInputStream();

      int count = 0;
      // This waits at most four sleeps of 50 ms, about 200 ms, because the fifth pass breaks out
      // before sleeping.
      while (is.available() < replyLength) {
        if (++count == 5) break;
        Thread.sleep(50);
      }
      if (is.available() < replyLength) {
        Log.error("No response from Tach Request! Received just " + is.available() + " bytes");
        // A missing reply is reported as a reading of 0, so the poller's average drops rather than
        // stopping.
        return 0;
      }

      //
      // extract the tach reading from the last two bytes (high, low)
      //

      byte[] reply = new byte[replyLength];
      is.read(reply);

      // The high byte comes second to last and the low byte last. Masking with 0xFF keeps negative
      // byte values unsigned, so reply bytes ...0x01,0x2C give 1*256+44 = 300.
      int tach = (reply[replyLength - 2] & 0xFF) * 256 + (reply[replyLength - 1] & 0xFF);

      // This logs a confirmation only on the first good reading after each setPort call.
      if (newPort) {
        newPort = false;
        Log.info("Port " + this.getPort().getName() + " Ok.  Received: " + tach);
      }
      Log.debug("Tach 16 bit value: " + tach);

      return tach;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // Any I/O or interrupt failure also returns 0, so callers cannot tell a failure from a
      // stopped engine.
      return 0;
    }
  }

  int counter = 0;

  //
  // for interrupting the polling
  //

  boolean stopPoller;

  volatile TachPoller poller;

  synchronized void clearGarbage() {
    try {
      InputStream is = port.getInputStream();
      int garbage = is.available();
      if (garbage > 0) {
        // This reads and discards whatever is already queued so that a stale byte is not taken as
        // part of the next reply.
        is.read(new byte[garbage]);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Controller is the only one allowed to send commands to the serial port
   * @param cmd int[]   0x41 in the first elemnet is advisable.
   */
  synchronized void send(int[] cmd) {
    // Sending with no port fails loudly, so callers must check isSimulated() first, as set() and
    // clear() do.
    if (port == null) {
      throw new IllegalArgumentException("No port!");
    }

    // clear anything that was previously sitting in the input queue
    clearGarbage();

    try {
      OutputStream os = port.getOutputStream();
      for (int i = 0; i < cmd.length; ++i) {
        os.write(cmd[i]);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // A write failure is rethrown unchecked, so set() and clear() leave the outputs array
      // unchanged when the port write fails.
      throw new RuntimeException(ex);
    }
  }

  public SerialPort getPort() {
    return this.port;
  }

  /**
   * Polls tach until interrupted or stopped; simulates readings while isSimulated() is true.
   */
  class TachPoller extends Thread {
    public void run() {
      stopPoller = false;
      Log.info("Tach poll started.");
      int numSamples = 4;
      // The loop ends on either interrupt() or stopPoller, or once a newer poller has replaced this
      // one. The flag matters because the interrupted status is lost when a sleep below catches
      // InterruptedException, and a newer poller clears the flag as it starts.
      while (!isInterrupted() && !stopPoller && poller == this) {
        if (simulated) {
          //
          // if we are simulated we'll receive a made-up reading now and then
          //
          if (simulatedCarOn) {
            try {
              Thread.sleep(2000);
            }
            catch (InterruptedException ex) {
            }
            // A simulated running car reads between 850 and 900 before gain, which is about 382 to
            // 405 at the default gain of 0.45.
            setTachValue((int) (tachGain * (900 - (50 * Math.random()))));
          }
          else {
            try {
              Thread.sleep(2000);
            }
            catch (InterruptedException ex) {
            }
            setTachValue(0);
          }
        }
        else {
          try {
            Thread.sleep(100);
          }
          catch (InterruptedException ex) {
          }

          //
          // poll tach to be stable
          //

          int total = 0;
          // Four polls are averaged to smooth the reading, and any failed poll counts as a 0
          // sample. With gain 0.45 and samples 1000, 1000, 1000, 0 the result is (0.45*3000)/4 =
          // 337.
          for (int i = 0; i < numSamples; ++i) {
            total += pollTach();
          }

          setTachValue((int) ((tachGain * total) / numSamples));
        }
      }

      Log.info("TachPoller interrupted.");
    }
  }

  double tachGain = 0.45;

  public void setPort(SerialPort port) {
    // Resetting this flag makes the next successful reading on the new port log its confirmation
    // line.
    newPort = true;

    if (poller != null) {
      poller.interrupt();
    }
    // The old poller is both interrupted and flagged to stop, because an interrupt swallowed
    // during its sleep would not end the loop on its own.
    stopPoller = true;


    SerialPort oldPort = this.port;
    if (oldPort != null) {
      try {
        // play nice close the old port
        Log.info("Closing old port: " + oldPort.getName());
        // This closes the old port before the new one is stored; this.port still refers to oldPort
        // at this point.
        this.port.close();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    this.port = port;

    // A null port switches the controller to simulation mode, which the poller and set() and
    // clear() rely on.
    if (port == null) {
      simulated = true;
      Log.info("Port has been set to Simulation");
    }
    else {
      simulated = false;
      Log.info("Port has been set to " + port.getName());
    }

    firePortChange();
    // Every port change starts a fresh poller, including the switch to simulation.
    poller = new TachPoller();
    poller.start();
  }

  public int getTachValue() {
    return tachValue;
  }

  /**
   * Fires tach change.
   * @param tachValue int
   */
  public void setTachValue(int tachValue) {
    // Tach readings are clamped to the range 0 to 9000 before listeners are notified.
    this.tachValue = Math.max(0, Math.min(9000, tachValue));
    fireTachChange();
  }


  public void simulateTach() {
    (new Thread(new SimulateTach())).start();
  }

  public void simulateCrank(int crankTo, int ms) {
    (new Thread(new SimulateCrank(crankTo, ms))).start();
  }

  class SimulateCrank implements Runnable {
    int crankTo;
    int ms;

    SimulateCrank(int crankTo, int ms) {
      this.crankTo = crankTo;
      this.ms = ms;
    }

    public void run() {
      stopPoller = true;
      // This assumes a poller already exists, which is true only after setPort has been called at
      // least once.
      poller.interrupt();

      setTachValue(0);
      try {
        // The crank ramps through 0, then half of crankTo, then crankTo, with ms/5 between steps.
        // For crankTo=800 and ms=1000 that is 0, 400, 800 at 200 ms intervals.
        Thread.sleep(ms / 5);
      }
      catch (InterruptedException ex) {
      }
      setTachValue(crankTo / 2);
      try {
        Thread.sleep(ms / 5);
      }
      catch (InterruptedException ex) {
      }
      setTachValue(crankTo);

      try {
        Thread.sleep(ms / 2);
      }
      catch (InterruptedException ex) {
      }

      // Below 1000 the simulated engine stalls and winds down through 3/4 and 1/4 of crankTo to 0,
      // and polling is not restarted. Otherwise the engine is treated as running and polling
      // resumes.
      if (crankTo < 1000) {

        try {
          Thread.sleep(ms / 2);
        }
        catch (InterruptedException ex) {
        }
        setTachValue(3 * crankTo / 4);
        try {
          Thread.sleep(ms / 5);
        }
        catch (InterruptedException ex) {
        }
        setTachValue(1 * crankTo / 4);
        try {
          Thread.sleep(ms / 5);
        }
        catch (InterruptedException ex) {
        }
        setTachValue(0);
        try {
          Thread.sleep(ms / 5);
        }
        catch (InterruptedException ex) {
        }
      }
      else {
        poller = new TachPoller();
        poller.start();
      }
    }
  }

  class SimulateTach implements Runnable {
    public void run() {
      poller.interrupt();
      stopPoller = true;
      for (int i = 0; i < 10; ++i) {
        // This raises the reading by 100 each second for ten seconds, stopping at the 9000 clamp,
        // and then polling resumes.
        setTachValue(getTachValue() + 100);
        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException ex) {
        }
      }
      poller = new TachPoller();
      poller.start();
    }
  }

  public void simulateOutputs() {
    (new Thread(new SimulateOutputs())).start();
  }

  public boolean isSimulated() {
    return simulated;
  }

  public void setSimulated(boolean simulated) {
    this.simulated = simulated;
  }

  public void setSimulatedCarOn(boolean simulatedCarOn) {
    this.simulatedCarOn = simulatedCarOn;
  }

  public boolean isSimulatedCarOn() {
    return this.simulatedCarOn;
  }

  public double getTachGain() {
    return this.tachGain;
  }

  public void setTachGain(double tachGain) {
    // Gain is clamped to the range 0.01 to 5.0.
    this.tachGain = Math.max(0.01, Math.min(5d, tachGain));
    Log.info("Setting tach gain to " + this.tachGain);
  }

  class SimulateOutputs implements Runnable {
    public void run() {
      // This only lights and then clears the indicator state one at a time, a second apart; no
      // commands go to the port.
      for (int i = 0; i < OUTPUT_COUNT; ++i) {
        outputs[i] = true;
        fireOutputChange();
        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException ex) {
        }
      }
      for (int i = 0; i < OUTPUT_COUNT; ++i) {
        outputs[i] = false;
        fireOutputChange();
        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException ex) {
        }
      }
    }
  }

  /**
   * The rows are indexed by output number minus one. They differ from setCommands only in the
   * fourth byte, and the last byte of outputs 5 to 8 runs in the opposite order to outputs 1 to 4.
   */
  final int[][] clearCommands = new int[][]{
    {0x41, 5, 0x53, 0x46, 255, 255, 24}, //01
    {0x41, 5, 0x53, 0x46, 255, 255, 23}, //02
    {0x41, 5, 0x53, 0x46, 255, 255, 22}, //03
    {0x41, 5, 0x53, 0x46, 255, 255, 21}, //04

    {0x41, 5, 0x53, 0x46, 255, 255, 17}, //05
    {0x41, 5, 0x53, 0x46, 255, 255, 18}, //06
    {0x41, 5, 0x53, 0x46, 255, 255, 19}, //07
    {0x41, 5, 0x53, 0x46, 255, 255, 20}, //08
  };

  final int[][] setCommands = new int[][]{
    {0x41, 5, 0x53, 0x4F, 255, 255, 24}, //01
    {0x41, 5, 0x53, 0x4F, 255, 255, 23}, //02
    {0x41, 5, 0x53, 0x4F, 255, 255, 22}, //03
    {0x41, 5, 0x53, 0x4F, 255, 255, 21}, //04

    {0x41, 5, 0x53, 0x4F, 255, 255, 17}, //05
    {0x41, 5, 0x53, 0x4F, 255, 255, 18}, //06
    {0x41, 5, 0x53, 0x4F, 255, 255, 19}, //07
    {0x41, 5, 0x53, 0x4F, 255, 255, 20}, //08
  };

  /**
    * For Simulation!  not reflect the actual state of this
    * car, the status of the simulated car.
    */
  private boolean simulatedCarOn;
}
