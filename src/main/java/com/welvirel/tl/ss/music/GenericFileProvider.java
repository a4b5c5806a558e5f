package com.welvirel.tl.ss.music;

import android.annotation.SuppressLint;

import androidx.core.content.FileProvider;

/**
 * Lint check suppressed; the class adds no behaviour beyond FileProvider.
 */
@SuppressLint("Registered")
public class GenericFileProvider extends FileProvider {}
