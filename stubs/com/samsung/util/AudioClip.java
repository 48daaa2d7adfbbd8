package com.samsung.util;

/**
 * Stand-in for a phone maker's sound API, which no package registry serves: the constructor, play
 * and stop that GameCanvas calls. It makes no sound.
 */
public class AudioClip {
    public AudioClip(int type, byte[] data, int offset, int length) {
    }

    public void play(int loops, int volume) {
    }

    public void stop() {
    }
}
