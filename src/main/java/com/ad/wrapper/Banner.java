package com.ad.wrapper;

/**
 * The banner source; RewardedVideo locks on this class when it creates its single instance.
 */
public class Banner {
}
