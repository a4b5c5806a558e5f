/*
 * Empty base type for AdManager, with no state or behaviour.
 */
package com.welvirel.tl.ss.music.ads;

public class AdsBase {
}
