/*
 * Prints messages to standard output with a level tag, but only when the current level lets that
 * severity through. The levels rank Debug, Info, Warn, Error, Fatal, and the default Info hides
 * debug messages.
 */
package com.c2c;

public class Log {
  public static final String Debug = "Debug";
  public static final String Info = "Info";
  public static final String Warn = "Warn";
  public static final String Error = "Error";
  public static final String Fatal = "Fatal";

  static String level = Info;

  /**
   * Levels are matched with == against the constants, so only these constant objects select a
   * level; any other string makes every method below print nothing.
   */
  public static void setLogLevel(String l) {
    level = l;
  }

  public static void debug(Object msg) {
    // Each method prints if the level is its own or a lower one, so with Warn set, only warn,
    // error and fatal print.
    if (level == Debug) {
      System.out.println("[debug] " + msg);
    }
  }

  public static void info(Object msg) {
    if (level == Debug || level == Info) {
      System.out.println("[info] " + msg);
    }
  }

  public static void warn(Object msg) {
    if (level == Debug || level == Info || level == Warn) {
      System.out.println("[warn] " + msg);
    }
  }

  public static void error(Object msg) {
    if (level == Debug || level == Info || level == Warn || level == Error) {
      System.out.println("[error] " + msg);
    }
  }

  public static void fatal(Object msg) {
    if (level == Debug || level == Info || level == Warn || level == Error ||
        level == Fatal) {
      System.out.println("[fatal] " + msg);
    }
  }
}
