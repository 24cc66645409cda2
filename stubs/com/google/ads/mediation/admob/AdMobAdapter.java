package com.google.ads.mediation.admob;

/**
 * Stand-in for the ad SDK's mediation adapter class: it only names the network whose extras an
 * ad request carries.
 */
public class AdMobAdapter {
}
