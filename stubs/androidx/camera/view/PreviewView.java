// Stand-in for CameraX: there is no camera device and no SurfaceView/TextureView here. While a
// bound Preview has a request open on this view, the view draws the stand-in camera's frame, one
// plain dark-grey colour, under its children.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.StandInCamera;
import androidx.core.content.ContextCompat;

/** Shows a Preview's frame. Used on the main thread. */
public final class PreviewView extends FrameLayout {
    private ImplementationMode mImplementationMode = ImplementationMode.PERFORMANCE;
    /** The request being shown, or null when no preview is bound to this view. */
    private SurfaceRequest mShownRequest;

    private final Preview.SurfaceProvider mSurfaceProvider = request -> {
        mShownRequest = request;
        request.addRequestCancellationListener(ContextCompat.getMainExecutor(getContext()), () -> {
            if (mShownRequest == request) {
                mShownRequest = null;
                invalidate();
            }
        });
        invalidate();
    };

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Pass this to Preview.setSurfaceProvider to show the preview here. */
    public Preview.SurfaceProvider getSurfaceProvider() {
        return mSurfaceProvider;
    }

    public ImplementationMode getImplementationMode() {
        return mImplementationMode;
    }

    /** Kept for the caller; this view draws the frame itself in either mode. */
    public void setImplementationMode(ImplementationMode implementationMode) {
        mImplementationMode = implementationMode;
    }

    /** The frame now shown, at this view's size, or null when no preview is shown. */
    public Bitmap getBitmap() {
        if (mShownRequest == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(StandInCamera.FRAME_COLOR);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShownRequest != null) {
            canvas.drawColor(StandInCamera.FRAME_COLOR);
        }
    }

    /** How the real view would render: PERFORMANCE a SurfaceView, COMPATIBLE a TextureView. */
    public enum ImplementationMode {
        PERFORMANCE,
        COMPATIBLE
    }
}
