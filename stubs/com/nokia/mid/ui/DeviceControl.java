// Stand-in for the phone maker's device API: the vibrator is a device, so this only keeps its state.
package com.nokia.mid.ui;

public final class DeviceControl
{
    public static int vibraFrequency;
    public static long vibraUntil;

    public static void startVibra(int frequency, long duration)
    {
        vibraFrequency = frequency;
        vibraUntil = System.currentTimeMillis() + duration;
    }
}
