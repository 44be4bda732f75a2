// Stand-in for the phone maker's tone player: a device, so it plays nothing; a sound counts as
// playing for a time that grows with its data and loops, as a tune would.
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private long endTime;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
        endTime = 0;
    }

    public void play(int loops)
    {
        endTime = System.currentTimeMillis() + (long) data.length * 20 * Math.max(1, loops);
    }

    public void stop()
    {
        endTime = 0;
    }

    public int getState()
    {
        return System.currentTimeMillis() < endTime ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
