// Stand-in for the handset's own sound API, which cannot be had off the phone. It plays no sound:
// it reads the clip's resource and writes one line for each play and stop, naming the clip.
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {

    private final String name;

    /** Reads the named resource; a missing one throws. The type is not used here. */
    public AudioClip(int type, String name) throws IOException {
        InputStream in = AudioClip.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no sound resource " + name);
        }
        while (in.read() != -1) {
        }
        in.close();
        this.name = name;
    }

    public void play(int loop, int volume) {
        System.out.println("AudioClip play " + name + " loop " + loop + " volume " + volume);
    }

    public void stop() {
        System.out.println("AudioClip stop " + name);
    }
}
