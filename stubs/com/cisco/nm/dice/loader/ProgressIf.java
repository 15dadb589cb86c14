// Stand-in for the device-manager loader's progress interface, which the launcher window implements.
package com.cisco.nm.dice.loader;

public interface ProgressIf {
    void updateStatus(int status, int percentComplete, String message);
}
