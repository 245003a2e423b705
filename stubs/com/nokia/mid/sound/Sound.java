/*
 * Stand-in for the Nokia sound API, which no package registry serves. The speaker is a device:
 * nothing is heard, but a played sound reports SOUND_PLAYING for one millisecond per data byte
 * and every loop, then SOUND_STOPPED.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private long endsAt;

    /**
     * Unlike Nokia's Sound, this ignores type and never parses data.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        endsAt = System.currentTimeMillis() + (long) data.length * loop;
    }

    public void stop() {
        endsAt = 0;
    }

    public void release() {
        data = null;
        endsAt = 0;
    }

    public int getState() {
        if (data == null) {
            return SOUND_UNINITIALIZED;
        }
        return System.currentTimeMillis() < endsAt ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
