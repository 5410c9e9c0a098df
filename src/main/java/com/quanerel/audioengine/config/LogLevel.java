/*
 * Verbosity levels; NetworkModule turns on HTTP header logging only at VERBOSE.
 */
package com.quanerel.audioengine.config;

public enum LogLevel {
    OFF,
    ERROR,
    WARNING,
    INFO,
    VERBOSE
}
