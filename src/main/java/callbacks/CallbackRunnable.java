package callbacks;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessorNode;
import androidx.camera.lifecycle.LifecycleCameraProviderImpl;
import androidx.camera.video.internal.audio.AudioStream;
import androidx.camera.video.internal.audio.SilentAudioStream;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.util.Consumer;
import androidx.window.area.WindowAreaControllerImpl;
import androidx.window.area.WindowAreaPresentationSessionCallback;
import androidx.window.area.WindowAreaSessionCallback;
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi0;

import com.lorradex.ng.TaskRunner;
import com.lorradex.ng.Task;

import bluetooth.ConnectTask;
import bluetooth.PairingTask;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugins.webviewflutter.InstanceManager;

import xyz.calretra.amps.mediation.share.PunchlineAdManager;
import xyz.calretra.amps.tool.widget.AMPSControlMoveFrameLayout;

/**
 * One Runnable type serves many posted callbacks. The payload must be of the type that its
 * taskType case casts to, or run throws ClassCastException.
 */
public final class CallbackRunnable implements Runnable {
    public final int taskType;
    public final Object payload;

    public CallbackRunnable(int taskType, Object payload) {
        this.taskType = taskType;
        this.payload = payload;
    }

    // Dispatches the payload to the callback selected by taskType.
    @Override
    public final void run() {
        int effectiveTaskType = this.taskType;
        Object taskObj = this.payload;
        // Only 0 to 15 have their own cases. Any other value, including a negative one, falls to
        // default and casts the payload to AMPSControlMoveFrameLayout.
        switch (effectiveTaskType) {
            case 0:
                TaskRunner.runTask((Task) taskObj);
                return;
            case 1:
                Camera2CameraControl.d((Camera2CameraControl) taskObj);
                return;
            case 2:
                Futures.g((CallbackToFutureAdapter.Completer) taskObj);
                return;
            case 3:
                DualSurfaceProcessor.d((DualSurfaceProcessor) taskObj);
                return;
            case 4:
                DualSurfaceProcessorNode.a((DualSurfaceProcessorNode) taskObj);
                return;
            case 5:
                LifecycleCameraProviderImpl.a((LifecycleCameraProviderImpl) taskObj);
                return;
            case 6:
                SilentAudioStream.a((AudioStream.AudioStreamCallback) taskObj);
                return;
            case 7:
                WindowAreaControllerImpl.b((WindowAreaPresentationSessionCallback) taskObj);
                return;
            case 8:
                WindowAreaControllerImpl.a((WindowAreaSessionCallback) taskObj);
                return;
            case 9:
                WindowAreaControllerImpl.RearDisplaySessionConsumer.b((WindowAreaControllerImpl.RearDisplaySessionConsumer) taskObj);
                return;
            case 10:
                ExtensionWindowBackendApi0.a((Consumer) taskObj);
                return;
            // Answers a pending Flutter method call as not implemented.
            case 11:
                ((MethodChannel.Result) taskObj).notImplemented();
                return;
            // Fails the connect task with a fixed error code and message.
            case 12:
                ((ConnectTask) taskObj).fail("bluetooth_connect_timeout", "Bluetooth connection timed out");
                return;
            // Fails the pairing task with a fixed error code and message.
            case 13:
                ((PairingTask) taskObj).fail("bluetooth_pairing_timeout", "Bluetooth pairing timed out");
                return;
            case 14:
                PlatformViewsController.c((PlatformViewsController) taskObj);
                return;
            case 15:
                InstanceManager.a((InstanceManager) taskObj);
                return;
            default:
                PunchlineAdManager.b((AMPSControlMoveFrameLayout) taskObj);
                return;
        }
    }
}
