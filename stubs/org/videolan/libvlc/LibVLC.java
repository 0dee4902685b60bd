/* Stand-in for libVLC's instance. The player it makes is a plain clock (see MediaPlayer); no native code. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void release() {
    }
}
