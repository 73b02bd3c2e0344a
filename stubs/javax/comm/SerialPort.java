/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves. Only the
 * members the program calls are here; the work is handed on to jSerialComm.
 */
package javax.comm;

/** An RS-232 port; the type every opened port is cast to. */
public abstract class SerialPort extends CommPort {
}
