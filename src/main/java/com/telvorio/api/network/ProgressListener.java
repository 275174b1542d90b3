/*
 * Callback contract receiving progress as an integer percent.
 */
package com.telvorio.api.network;

public interface ProgressListener {
    void onProgress(int percent);
}
