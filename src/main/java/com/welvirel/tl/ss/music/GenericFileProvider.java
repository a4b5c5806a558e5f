package com.welvirel.tl.ss.music;

import android.annotation.SuppressLint;

import b.h.e.b_2;

/**
 * Lint check suppressed; the class adds no behaviour beyond b_2.
 */
@SuppressLint("Registered")
public class GenericFileProvider extends b_2 {}
