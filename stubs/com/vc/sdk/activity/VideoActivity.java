package com.vc.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for the P2P video SDK's call screen base (com.vc.sdk, native VoIP, not served). It holds
 * the call's signalling (P2PController), a controller for the audio/video state and the local
 * camera, and the local surface the subclass's layout provides. No media is captured or played.
 */
public class VideoActivity extends Activity {
    protected P2PController p2pController;
    protected Controller myController;
    protected VcCamera myCamera;
    protected View localSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        p2pController = new P2PController();
        myController = new Controller();
    }

    protected void initGLSurfaceView(int id) {
    }

    protected void initLocalSurfaceView(int id) {
        localSurfaceView = findViewById(id);
    }

    protected boolean audioStart() {
        return true;
    }

    protected void registerOrientationListener() {
    }

    protected void startOrientationListener() {
    }

    /** Stops audio and gives the camera back. */
    protected void release() {
        if (myCamera != null) myCamera.open = false;
    }

    /** Audio/video state of the call: which mode the peer is asked for, mic and sound on/off. */
    public static class Controller {
        public boolean mMicphone;
        public boolean mSound;
        public boolean video = true;
        private VcCamera camera;

        public void switchVideoChat(long peerAccount) {
            video = true;
        }

        public void switchAudioChat(long peerAccount) {
            video = false;
        }

        public VcCamera getVcCamera() {
            if (camera == null) camera = new VcCamera();
            camera.open = true;
            return camera;
        }
    }

    /** The local camera: open or not, front or back. */
    public static class VcCamera {
        public boolean open;
        public boolean front = true;
    }

    /** Switches the local camera between front and back; the id names the local surface. */
    public class SwitchCameraRunnable implements Runnable {
        private final int surfaceId;

        public SwitchCameraRunnable(int surfaceId) {
            this.surfaceId = surfaceId;
        }

        @Override
        public void run() {
            if (myCamera != null && findViewById(surfaceId) != null) myCamera.front = !myCamera.front;
        }
    }
}
