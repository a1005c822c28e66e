/*
 * Stand-in for the ad SDK's ExoPlayer cache key factory: its one shared instance.
 */
package com.maticoo.sdk.video.exo.upstream.cache;

public class l_2 {

    public static final l_2 a = new l_2();
}
