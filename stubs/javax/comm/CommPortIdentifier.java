/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves. Only the
 * members the program calls are here; the work is handed on to jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/** Names a port, by its system name (ttyS0) or its device path, and opens it. */
public class CommPortIdentifier {
  public static final int PORT_SERIAL = 1;

  private final String name;
  private final com.fazecast.jSerialComm.SerialPort port;

  private CommPortIdentifier(String name, com.fazecast.jSerialComm.SerialPort port) {
    this.name = name;
    this.port = port;
  }

  /** Every port jSerialComm lists, once each by its system port name. */
  public static Enumeration getPortIdentifiers() {
    Vector ids = new Vector();
    Set names = new HashSet();
    com.fazecast.jSerialComm.SerialPort[] ports = com.fazecast.jSerialComm.SerialPort.getCommPorts();
    for (int i = 0; i < ports.length; i++) {
      String name = ports[i].getSystemPortName();
      // jSerialComm lists a port this process holds open a second time
      if (names.add(name)) {
        ids.add(new CommPortIdentifier(name, ports[i]));
      }
    }
    return ids.elements();
  }

  public static CommPortIdentifier getPortIdentifier(String name) throws IOException {
    try {
      return new CommPortIdentifier(name, com.fazecast.jSerialComm.SerialPort.getCommPort(name));
    } catch (RuntimeException ex) {
      // javax.comm throws NoSuchPortException for an unknown name; this stub throws IOException.
      throw new IOException("No such port: " + name, ex);
    }
  }

  public String getName() {
    return name;
  }

  public int getPortType() {
    // Always serial here; javax.comm also reports parallel ports.
    return PORT_SERIAL;
  }

  /** Opens the port through jSerialComm; the owner and timeout are not used. */
  public CommPort open(String owner, int timeout) throws IOException {
    if (!port.openPort()) {
      throw new IOException("Unable to open port " + name);
    }
    SerialPort result = new SerialPort() {
      public InputStream getInputStream() {
        return port.getInputStream();
      }

      public OutputStream getOutputStream() {
        return port.getOutputStream();
      }

      public void close() {
        port.closePort();
      }
    };
    result.name = name;
    return result;
  }
}
