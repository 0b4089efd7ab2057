// Stand-in for CameraX: there is no camera device here. The provider hands out one stand-in camera
// per lens facing (plain frame, real zoom and torch state) and attaches use cases to it; a bound
// Preview then shows the frame in its PreviewView.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.ImmediateFuture;
import androidx.camera.core.impl.StandInCamera;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Binds use cases to cameras for a lifecycle. Used on the main thread. */
public final class ProcessCameraProvider {
    private static ProcessCameraProvider sInstance;

    private final Map<Integer, StandInCamera> mCameras = new HashMap<>();
    /** Every bound use case and the lifecycle it is bound to. */
    private final Map<UseCase, LifecycleOwner> mBound = new LinkedHashMap<>();
    private final Map<LifecycleOwner, LifecycleEventObserver> mObservers = new HashMap<>();

    private ProcessCameraProvider() {
    }

    /** The process-wide provider, in an already completed future (nothing to open). */
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(
            Context context) {
        if (sInstance == null) {
            sInstance = new ProcessCameraProvider();
        }
        return ImmediateFuture.of(sInstance);
    }

    /**
     * Binds the use cases to the camera the selector names (the back camera when it names none).
     * They stay bound until unbindAll or until the lifecycle is destroyed.
     */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector,
            UseCase... useCases) {
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to bind use cases to a destroyed lifecycle");
        }
        Integer selected = cameraSelector.getLensFacing();
        int lensFacing = selected != null ? selected : CameraSelector.LENS_FACING_BACK;
        StandInCamera camera = mCameras.get(lensFacing);
        if (camera == null) {
            camera = new StandInCamera(lensFacing);
            mCameras.put(lensFacing, camera);
        }
        for (UseCase useCase : useCases) {
            if (mBound.containsKey(useCase)) {
                continue;
            }
            mBound.put(useCase, lifecycleOwner);
            useCase.bindToCamera(camera);
        }
        if (!mObservers.containsKey(lifecycleOwner)) {
            LifecycleEventObserver observer = (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    unbind(useCasesOf(source));
                }
            };
            mObservers.put(lifecycleOwner, observer);
            lifecycleOwner.getLifecycle().addObserver(observer);
        }
        return camera;
    }

    public void unbindAll() {
        unbind(new ArrayList<>(mBound.keySet()));
    }

    private List<UseCase> useCasesOf(LifecycleOwner owner) {
        List<UseCase> useCases = new ArrayList<>();
        for (Map.Entry<UseCase, LifecycleOwner> entry : mBound.entrySet()) {
            if (entry.getValue() == owner) {
                useCases.add(entry.getKey());
            }
        }
        return useCases;
    }

    private void unbind(List<UseCase> useCases) {
        for (UseCase useCase : useCases) {
            LifecycleOwner owner = mBound.remove(useCase);
            useCase.unbindFromCamera(useCase.getCamera());
            if (!mBound.containsValue(owner)) {
                owner.getLifecycle().removeObserver(mObservers.remove(owner));
            }
        }
        // A camera left without use cases closes.
        for (StandInCamera camera : mCameras.values()) {
            boolean inUse = false;
            for (UseCase useCase : mBound.keySet()) {
                inUse |= useCase.getCamera() == camera;
            }
            if (!inUse) {
                camera.close();
            }
        }
    }
}
