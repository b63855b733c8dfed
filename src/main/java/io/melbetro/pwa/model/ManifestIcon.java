package io.melbetro.pwa.model;

// For a sized icon fileId gives the ETag; for the unsized large icon it is the current source file
// id that a versioned URL must match.
public record ManifestIcon(String fileName, long size, byte[] data, long lastUpdated, long fileId) {
}
