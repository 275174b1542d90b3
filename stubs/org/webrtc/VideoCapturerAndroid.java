// Stand-in for WebRTC's Android camera capturer (org.webrtc), part of a native media engine that can't
// load here. create() gives a capturer only when the device has the camera the name describes
// ("Camera <index>, Facing <front|back>, Orientation <degrees>", checked against android.hardware.Camera);
// the camera is never opened, as no frames are captured.
package org.webrtc;

import android.hardware.Camera;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCapturerAndroid implements CameraVideoCapturer {
    private static final Pattern NAME = Pattern.compile("Camera (\\d+), Facing (front|back), Orientation (\\d+)");

    private VideoCapturerAndroid() {
    }

    public static VideoCapturerAndroid create(String name, CameraEventsHandler eventsHandler) {
        Matcher m = NAME.matcher(name);
        if (!m.matches() || Integer.parseInt(m.group(1)) >= Camera.getNumberOfCameras()) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(m.group(1)), info);
        int facing = m.group(2).equals("front")
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (info.facing != facing || info.orientation != Integer.parseInt(m.group(3))) {
            return null;
        }
        return new VideoCapturerAndroid();
    }
}
