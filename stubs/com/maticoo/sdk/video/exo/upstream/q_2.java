/*
 * Stand-in for the ad SDK's ExoPlayer data spec: the uri to load (a) and its custom cache key (h).
 */
package com.maticoo.sdk.video.exo.upstream;

import android.net.Uri;

public class q_2 {

    public final Uri a;
    public final String h;

    public q_2(Uri a, String h) {
        this.a = a;
        this.h = h;
    }
}
