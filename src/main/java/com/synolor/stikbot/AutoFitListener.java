package com.synolor.stikbot;

/**
 * The listener AutoFitTextureView keeps (setAutoFitTextureViewListener); CameraFragment is one.
 * The view calls nothing on it, so it declares no methods.
 */
public interface AutoFitListener {
}
