// Stand-in for the device-manager loader's applet: holds the receiver of the loader's progress.
package com.cisco.nm.dice.loader;

public class SgzApplet {
    static ProgressIf progressReceiver;

    public static void setProgressReceiver(ProgressIf receiver) {
        progressReceiver = receiver;
    }
}
