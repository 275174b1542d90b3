package com.telvorio;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileDescriptor;

/**
 * Robolectric's MediaRecorder, which also keeps the file descriptor it is given to write to (Robolectric's own
 * forgets it), so the host can write a clip where a device's recorder writes.
 */
@Implements(MediaRecorder.class)
public class ShadowFileMediaRecorder extends ShadowMediaRecorder {
    public FileDescriptor outputFd;

    @Implementation
    @Override
    protected void setOutputFile(FileDescriptor fd) {
        outputFd = fd;
        super.setOutputFile(fd);
    }
}
