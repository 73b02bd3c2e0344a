package com.c2c;

/**
 * One of the controller's eight outputs, as the main screen holds them.
 */
public class Output {
}
