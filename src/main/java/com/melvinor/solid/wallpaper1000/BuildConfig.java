package com.melvinor.solid.wallpaper1000;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
