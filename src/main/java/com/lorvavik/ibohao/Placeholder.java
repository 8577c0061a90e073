package com.lorvavik.ibohao;

/**
 * Marker argument of BackgroundTask's constructor; it holds nothing.
 */
final class Placeholder {
}
