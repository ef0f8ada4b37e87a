package com.brivetia.singbox.test;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brivetia.singbox.test";
  public static final String BUILD_TYPE = "release";
  public static final String RAYBOX_COMMIT = "a7271fd63a1d5946b7563f15827528e2d516f6b4";
  public static final boolean RAYBOX_DIRTY = false;
  public static final boolean RAYBOX_NAIVE_QUIC_SUPPORTED = true;
  public static final String RAYBOX_AAR_SHA256 = "2add780c320bc75bd78abf2c82f8c6d582bb18a03ad2897dfd6c3bc3008e430a";
  public static final String RAYBOX_SOURCE_DIGEST = "a05800dd1215f44d96f600c41f739fe2a8785915057f6d275d9d3c8dd52dba31";
}
