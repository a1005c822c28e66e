/*
 * Declares an empty final class that has no fields or methods.
 */
package net.pubnative.lite.sdk.models;

public final class SdkModels {}
