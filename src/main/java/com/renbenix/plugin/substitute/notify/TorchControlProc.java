/*
 * Runs a remote camera command from the notification. Cmd 2 toggles the torch on the host's
 * camera, and cmd 1 asks a registered lens switcher to switch lenses. Any other value, or a
 * payload that parses to null, does nothing.
 */
package com.renbenix.plugin.substitute.notify;

import android.hardware.Camera;

import com.renbenix.common.c2c.VideoCtrl;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.plugincommon.NotificationProcessItf;
import com.renbenix.util.JsonUtils;

public class TorchControlProc implements NotificationProcessItf {

    VideoCtrl videoCtrl;

    /**
     * Re-read from the global map under "iSwitchLensProcessItf" on each cmd 1. It stays null when
     * nothing is registered there.
     */
    LensSwitcher lensSwitcher = null;

    @Override
    public void process(String notificationStr) {

        videoCtrl = JsonUtils.jsonToBean(notificationStr, VideoCtrl.class);
        if (videoCtrl == null) {
            return;
        }
        if (videoCtrl.getCmd() == 2) {
            toggleTorch();
        } else if (videoCtrl.getCmd() == 1) {

            lensSwitcher=(LensSwitcher)HostInterfaceManager.getHostApplicationItf().getGlobalMap().get("iSwitchLensProcessItf");
            if (lensSwitcher!=null)
            lensSwitcher.switchlens();
        }

    }

    /**
     * The camera comes from the host's "get_camera" method. Any exception while reading or setting
     * parameters is swallowed, and the flash stays as it was.
     */
    private void toggleTorch() {
        Camera camera = (Camera) HostInterfaceManager.getHostApplicationItf().hostMethod("get_camera", null, null);
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            camera.setParameters(parameters);
        } catch (Exception e) {

        }
    }

    public interface LensSwitcher {
        void switchlens();
    }
}
