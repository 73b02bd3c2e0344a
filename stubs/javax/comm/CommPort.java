/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves. Only the
 * members the program calls are here; the work is handed on to jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A communications port, opened through CommPortIdentifier.open. */
public abstract class CommPort {
  protected String name;

  public String getName() {
    return name;
  }

  public abstract InputStream getInputStream() throws IOException;

  public abstract OutputStream getOutputStream() throws IOException;

  public abstract void close();

  public String toString() {
    return name;
  }
}
