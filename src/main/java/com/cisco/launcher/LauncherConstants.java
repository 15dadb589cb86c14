package com.cisco.launcher;

public class LauncherConstants {
    // The kind of installer that the /install option accepts.
    public static final String CONFIG_TYPE = ".msi";
}
