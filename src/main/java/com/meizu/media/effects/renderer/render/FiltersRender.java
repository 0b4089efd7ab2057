/*
 * Wraps a native image-filter library behind the BaseRender lifecycle. A FilterType's name string
 * goes to the native create calls, and the long handle they return is kept in mHandle. Parameter,
 * bitmap and color-table changes are not applied at once: each is wrapped in a Runnable, appended
 * to mQueue, and drained in insertion order at the start of onRender (drawing to the GL surface)
 * or process (writing into a Bitmap). Every method that touches the handle or the queue is
 * synchronized on the instance, so queued work and draining never interleave. onDestroyed releases
 * the handle and drops pending work.
 */
package com.meizu.media.effects.renderer.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.meizu.media.effects.R;

import java.util.Vector;

public class FiltersRender extends BaseRender {
    static {
        // Runs once when the class is initialized; every native method below is bound from this
        // library, so none can be called if loading fails.
        System.loadLibrary("imageproc");
    }

    /**
     * Values for the gltarget argument of nativeOnSurfaceCreated, chosen through the constructor's
     * target parameter.
     */
    public static final int GL_TEXTURE_EXTERNAL_OES = 0;
    public static final int GL_TEXTURE_EXTERNAL = 0x0001;
    protected static final int HANDLE_INVALID = 0;

    /**
     * Each constant carries the filter name passed to nativeCreate and nativeOnSurfaceCreated,
     * plus a parameter summary returned by showParameter. Each summary entry reads as type, name,
     * default value and [min, max] range; for example, FITER_DISTORTED's mRadius defaults to 0.45
     * within 0.0 to 1.0. The names match what setParameters accepts.
     */
    public enum FilterType {
        FITER_NONE("ImageFilterNone", ""),
        FITER_DISTORTED("ImageFilterDistorted", "float mRadius = 0.45[0.0, 1.0]; " +
                "float mStrength = 4.0[0.0,10.0]; " +
                "float mCenterx = 0.5[0.0, 1.0];  " +
                "float mCentery = 0.5[0.0, 1.0];"),
        FITER_EXTRUSION("ImageFilterExtrusion", "float mStrength = 0.2[-1.0,1.0]; " +
                "float mCenterx = 0.5[0.0, 1.0];  " +
                "float mCentery = 0.5[0.0, 1.0];"),
        FITER_MIRROR("ImageFilterMirror", "float mCenterx = 1.0[0.0, 1.0];  " +
                "float mCentery = 0.5[0.0, 1.0];"),
        FITER_TEMPERATURE("ImageFilterTemperature", ""),
        FITER_TIMETUNNEL("ImageFilterTimetunnel", "float mRadius = 0.45[0.0, 1.0]; "),
        FITER_XRAY("ImageFilterXray", ""),
        FITER_COLORTABLE("ImageFilterTable", "Bitmap mFilterBitmap; " +
                "float mStrength = 1.0[0.0,1.0];");

        /**
         * Package-visible so init and onCreated can read it directly.
         */
        String mFilterType;
        private String mParaShow;

        FilterType(String filter, String para) {
            mFilterType = filter;
            mParaShow = para;
        }

        public String showParameter() {
            return mParaShow;
        }

    }

    public static final float TEX_VERTICES[] = {
            0.0f, 1.0f, 0.0f, 0.0f,
            1.0f, 1.0f, 1.0f, 0.0f,
    };
    /**
     * process queues this array as "mTexVertices" before every bitmap pass.
     */
    public static final float TEX_VERTICES1[] = {
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 1.0f, 1.0f, 1.0f,
    };
    public static final float TEX_VERTICES2[] = {
            1.0f, 1.0f, 1.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
    };

    /**
     * Returns the handle stored by init; 0 is treated everywhere as no native object.
     */
    private native long nativeCreate(String FilterName);

    /**
     * Returns a fresh handle bound to the given GL target; onCreated replaces mHandle with it.
     */
    private native long nativeOnSurfaceCreated(String FilterName, int gltarget);

    private native void nativeOnSurfaceDestroyed(long handle);

    private native void nativeOnDrawFrame(long handle);

    private native void nativeSetTexture(long handle, int texId, int inputWidth,
                                         int inputeHeight, int mWidth, int mHeight);

    /**
     * Returns one of the PARAMETER_TYPE_* codes for a parameter name; setParameters switches on it
     * to pick the setter and the cast for the value.
     */
    final native int nativeGetParameterType(long handle, String name);

    final native void nativeSetParametersInteger(long handle, String name, int value);

    final native void nativeSetParametersIntegerArray(long handle, String name, int[] value);

    final native void nativeSetParametersBoolean(long handle, String name, boolean value);

    final native void nativeSetParametersBooleanArray(long handle, String name, boolean[] value);

    final native void nativeSetParametersFloat(long handle, String name, float value);

    final native void nativeSetParametersFloatArray(long handle, String name, float[] value);

    final native void nativeSetParametersDouble(long handle, String name, double value);

    final native void nativeSetParametersDoubleArray(long handle, String name, double[] value);

    final native void nativeSetParametersLong(long handle, String name, long value);

    final native void nativeSetParametersBitmap(long handle, String name, Bitmap value);

    final native void nativeSetBitmap(long handle, Bitmap input, int width, int hight);

    /**
     * Renders the current filter state into the caller's result bitmap.
     */
    private native void nativeProcess(long handle, Bitmap result);

    //parameters
    private static final int PARAMETER_TYPE_INVALID = 0;
    /**
     * These codes must agree with what nativeGetParameterType returns. A code outside 0 to 10
     * matches no case in setParameters, so the value is silently dropped.
     */
    private static final int PARAMETER_TYPE_BOOLEAN = 1;
    private static final int PARAMETER_TYPE_BOOLEAN_ARRAY = 2;
    private static final int PARAMETER_TYPE_INT = 3;
    private static final int PARAMETER_TYPE_INT_ARRAY = 4;
    private static final int PARAMETER_TYPE_FLOAT = 5;
    private static final int PARAMETER_TYPE_FLOAT_ARRAY = 6;
    private static final int PARAMETER_TYPE_DOUBLE = 7;
    private static final int PARAMETER_TYPE_DOUBLE_ARRAY = 8;
    private static final int PARAMETER_TYPE_LONG = 9;
    private static final int PARAMETER_TYPE_BITMAP = 10;

    /**
     * HANDLE_INVALID (0) means there is no native object. onCreated destroys a handle left by init
     * before replacing it.
     */
    long mHandle = HANDLE_INVALID;
    /**
     * 0 means no preview texture yet. onSizeChanged skips the native texture update while it is 0.
     */
    private int mTextureID = 0;
    private int mTarget = GL_TEXTURE_EXTERNAL;
    private FilterType mFiterType;
    /**
     * FIFO of Runnables: additions go to the end and draining removes index 0. Each Runnable reads
     * mHandle when it runs, not when it is queued.
     */
    private final Vector mQueue = new Vector();

    /**
     * Only stores the choices; no native object exists until init or onCreated.
     */
    public FiltersRender(FilterType type, int target) {
        super();
        mFiterType = type;
        mTarget = target;
    }

    /**
     * Creates a handle without any GL surface, so process can run before surface callbacks arrive.
     */
    public synchronized void init() {
        mHandle = nativeCreate(mFiterType.mFilterType);
    }

    @Override
    protected synchronized void onCreated(int x, int y, int width, int height) {
        if (mHandle != HANDLE_INVALID) {
            nativeOnSurfaceDestroyed(mHandle);
        }
        // Changes queued before this point are applied to the new handle on the next drain,
        // because the Runnables look up mHandle only when they run.
        mHandle = nativeOnSurfaceCreated(mFiterType.mFilterType, mTarget);
    }

    @Override
    protected synchronized void onDestroyed() {
        if (mHandle != HANDLE_INVALID) {
            nativeOnSurfaceDestroyed(mHandle);
            mHandle = HANDLE_INVALID;
        }
        // Pending changes are discarded, so parameters queued but not yet applied must be set
        // again after the next onCreated.
        mQueue.clear();
    }

    @Override
    protected synchronized void onRender() {
        // With no handle the queue is left intact, so changes wait until a handle exists.
        if (mHandle == HANDLE_INVALID) {
            return;
        }
        // Draining in order means a later setParameters for the same name overrides an earlier one
        // within one pass.
        while (mQueue != null && !mQueue.isEmpty()) {
            final Runnable r = (Runnable) mQueue.remove(0);
            if (r != null) {
                r.run();
            }
        }
        nativeOnDrawFrame(mHandle);
    }

    @Override
    protected synchronized void onSizeChanged(int left, int top, int right, int bottom) {
        // The arguments are ignored. The texture is resized from the BaseRender size fields, and
        // only once both a handle and a texture id exist.
        if (mHandle != HANDLE_INVALID && mTextureID != 0) {
            nativeSetTexture(mHandle, mTextureID, mInputWidth, mInputHeight,
                    mOutputWidth, mOutputHeight);
        }
    }

    public synchronized void process(Bitmap out) {
        if (mHandle == HANDLE_INVALID) {
            return;
        }
        // This flip is appended behind anything already queued. A caller's own "mTexVertices" set
        // before process is therefore applied first and then overwritten for this pass.
        setParameters("mTexVertices", TEX_VERTICES1);//bitmap flip
        while (mQueue != null && !mQueue.isEmpty()) {
            final Runnable r = (Runnable) mQueue.remove(0);
            if (r != null) {
                r.run();
            }
        }
        nativeProcess(mHandle, out);
    }

    /**
     * The value's boxed class must match the native type. If "mStrength" reports FLOAT, a Float
     * 0.5f works, but a Double 0.5 throws ClassCastException, and a null value for a primitive
     * type throws NullPointerException on unboxing. A null or empty name is skipped.
     */
    public synchronized void setParameters(final String name, final Object value) {
        // Queued; applied on the next render or process pass
        mQueue.add(new Runnable() {
            @Override
            public void run() {
                // Exceptions are caught inside the Runnable so that one bad entry cannot escape
                // the drain loop and stop the remaining entries or the draw call.
                try {
                    if (TextUtils.isEmpty(name)) {
                        return;
                    }
                    switch (nativeGetParameterType(mHandle, name)) {
                        case PARAMETER_TYPE_INVALID:
                            break;
                        case PARAMETER_TYPE_BOOLEAN:
                            nativeSetParametersBoolean(mHandle, name, (Boolean) value);
                            break;
                        case PARAMETER_TYPE_BOOLEAN_ARRAY:
                            nativeSetParametersBooleanArray(mHandle, name, (boolean[]) value);
                            break;
                        case PARAMETER_TYPE_INT:
                            nativeSetParametersInteger(mHandle, name, (Integer) value);
                            break;
                        case PARAMETER_TYPE_INT_ARRAY:
                            nativeSetParametersIntegerArray(mHandle, name, (int[]) value);
                            break;
                        case PARAMETER_TYPE_FLOAT:
                            nativeSetParametersFloat(mHandle, name, (Float) value);
                            break;
                        case PARAMETER_TYPE_FLOAT_ARRAY:
                            nativeSetParametersFloatArray(mHandle, name, (float[]) value);
                            break;
                        case PARAMETER_TYPE_DOUBLE:
                            nativeSetParametersDouble(mHandle, name, (Double) value);
                            break;
                        case PARAMETER_TYPE_DOUBLE_ARRAY:
                            nativeSetParametersDoubleArray(mHandle, name, (double[]) value);
                            break;
                        case PARAMETER_TYPE_LONG:
                            nativeSetParametersLong(mHandle, name, (Long) value);
                            break;
                        case PARAMETER_TYPE_BITMAP:
                            nativeSetParametersBitmap(mHandle, name, (Bitmap) value);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public synchronized void setPreviewTexture(int texture, float[] mtx) {
        // Re-sending the same id does nothing, so the native texture is set once per id. The
        // transform matrix mtx is not used.
        if (mTextureID != texture) {
            mTextureID = texture;
            nativeSetTexture(mHandle, mTextureID, mInputWidth, mInputHeight,
                    mOutputWidth, mOutputHeight);
        }
    }

    /**
     * A null bitmap is ignored and queues nothing.
     */
    public synchronized void SetBitmap(final Bitmap b) {
        // Queued; applied on the next render or process pass
        if (b != null) {
            mQueue.add(new Runnable() {
                @Override
                public void run() {
                    // The size is read when the Runnable runs. A 1920x1080 bitmap sets input and
                    // output to 1920 by 1080, which later onSizeChanged calls pass to
                    // nativeSetTexture.
                    int w = b.getWidth();
                    int h = b.getHeight();
                    nativeSetBitmap(mHandle, b, w, h);
                    mInputWidth = w;
                    mInputHeight = h;
                    mOutputWidth = w;
                    mOutputHeight = h;
                }
            });
        }
    }

    /**
     * Each constant holds a type number, Chinese and English names, and a drawable used as the
     * color lookup bitmap. Type numbers repeat between the two groups (1 to 13 and 1 to 16), so
     * getType does not identify a constant; lookup by position goes through
     * getFilterColorTableType.
     */
    public enum FilterColorTableType {
        FILTER_TABLE_TYPE_NONE(0, "无", "Original", R.drawable.filtertable_rgb_original),
        FILTER_TABLE_TYPE_MAROON(1, "茶色", "Maroon", R.drawable.filtertable_rgb_old_maroon),
        FILTER_TABLE_TYPE_BW(2, "黑白", "Black&White", R.drawable.filtertable_rgb_old_bw),
        FILTER_TABLE_TYPE_FILM(3, "菲林", "Film", R.drawable.filtertable_rgb_old_film),
        FILTER_TABLE_TYPE_OXIDIZATION(4, "氧化", "Oxidization", R.drawable.filtertable_rgb_old_oxidization),
        FILTER_TABLE_TYPE_ABSINTHEGREEN(5, "艾绿", "Absinthe green", R.drawable.filtertable_rgb_old_absinthe_green),
        FILTER_TABLE_TYPE_LILAC(6, "雪青", "Lilac", R.drawable.filtertable_rgb_old_lilac),
        FILTER_TABLE_TYPE_AZURE(7, "蔚蓝", "Azure", R.drawable.filtertable_rgb_old_azure),
        FILTER_TABLE_TYPE_VIRID(8, "碧绿", "Virid", R.drawable.filtertable_rgb_old_virid),
        FILTER_TABLE_TYPE_WOOD(9, "硬木", "Wood", R.drawable.filtertable_rgb_old_wood),
        FILTER_TABLE_TYPE_OLIVEYELLOW(10, "秋香", "Olive yellow", R.drawable.filtertable_rgb_old_olive_yellow),
        FILTER_TABLE_TYPE_PALEBLUE(11, "月白", "Pale blue", R.drawable.filtertable_rgb_old_pale_blue),
        FILTER_TABLE_TYPE_BROWNISHYELLOW(12, "棕黄", "Brownish yellow", R.drawable.filtertable_rgb_old_brownish_yellow),
        FILTER_TABLE_TYPE_SUNNY(13, "晴朗", "Sunny", R.drawable.filtertable_rgb_old_sunny),

        FILTER_TABLE_TYPE_SECOND_MOON(1, "月色", "Moon", R.drawable.filtertable_rgb_second_moon),
        FILTER_TABLE_TYPE_SECOND_BW(2, "黑白", "B&W", R.drawable.filtertable_rgb_second_bw),
        FILTER_TABLE_TYPE_SECOND_INK(3, "浓墨", "Ink", R.drawable.filtertable_rgb_second_ink),
        FILTER_TABLE_TYPE_SECOND_DEW(4, "露草", "Dew", R.drawable.filtertable_rgb_second_dew),
        FILTER_TABLE_TYPE_SECOND_AQUA(5, "水色", "Aqua", R.drawable.filtertable_rgb_second_aqua),
        FILTER_TABLE_TYPE_SECOND_VINE(6, "枯藤", "Vine", R.drawable.filtertable_rgb_second_vine),
        FILTER_TABLE_TYPE_SECOND_SKY(7, "天蓝", "Sky", R.drawable.filtertable_rgb_second_sky),
        FILTER_TABLE_TYPE_SECOND_CLOUDY(8, "阴天", "Cloudy", R.drawable.filtertable_rgb_second_cloudy),
        FILTER_TABLE_TYPE_SECOND_MAROON(9, "茶色", "Maroon", R.drawable.filtertable_rgb_second_maroon),
        FILTER_TABLE_TYPE_SECOND_PEACH(10, "桃色", "Peach", R.drawable.filtertable_rgb_second_peach),
        FILTER_TABLE_TYPE_SECOND_SUNNY(11, "葵花", "Sunny", R.drawable.filtertable_rgb_second_sunny),
        FILTER_TABLE_TYPE_SECOND_LILAC(12, "淡紫", "Lilac", R.drawable.filtertable_rgb_second_lilac),
        FILTER_TABLE_TYPE_SECOND_JADE(13, "翡翠", "Jade", R.drawable.filtertable_rgb_second_jade),
        FILTER_TABLE_TYPE_SECOND_WOOD(14, "沉香", "Wood", R.drawable.filtertable_rgb_second_wood),
        FILTER_TABLE_TYPE_SECOND_ORANGE(15, "橘子", "Orange", R.drawable.filtertable_rgb_second_orange),
        FILTER_TABLE_TYPE_SECOND_ASH(16, "灰青", "Ash", R.drawable.filtertable_rgb_second_ash);

        private int mType;
        int mResource;
        private String mNameCN;
        private String mNameEN;

        FilterColorTableType(int type, String filterNameCN, String filterNameEN, int res) {
            mType = type;
            mResource = res;
            mNameCN = filterNameCN;
            mNameEN = filterNameEN;
        }

        public int getType() {
            return mType;
        }

        /**
         * Returns the English name; the Chinese name has no getter.
         */
        public String getName() {
            return mNameEN;
        }

        public int getResource() {
            return mResource;
        }

        /**
         * ALL_FILTERS holds 30 entries: indices 0 to 13 are the first group and 14 to 29 the
         * second. Index 14 gives FILTER_TABLE_TYPE_SECOND_MOON, whose getType is 1. Index 30 or
         * more returns null; a negative index is not checked and throws
         * ArrayIndexOutOfBoundsException.
         */
        public static FilterColorTableType getFilterColorTableType(int index) {
            if (index >= ALL_FILTERS.length) {
                return null;
            }
            return ALL_FILTERS[index];
        }

        /**
         * Listed in declaration order, so positions match values().
         */
        private static final FilterColorTableType[] ALL_FILTERS = {
                FILTER_TABLE_TYPE_NONE,
                FILTER_TABLE_TYPE_MAROON,
                FILTER_TABLE_TYPE_BW,
                FILTER_TABLE_TYPE_FILM,
                FILTER_TABLE_TYPE_OXIDIZATION,
                FILTER_TABLE_TYPE_ABSINTHEGREEN,
                FILTER_TABLE_TYPE_LILAC,
                FILTER_TABLE_TYPE_AZURE,
                FILTER_TABLE_TYPE_VIRID,
                FILTER_TABLE_TYPE_WOOD,
                FILTER_TABLE_TYPE_OLIVEYELLOW,
                FILTER_TABLE_TYPE_PALEBLUE,
                FILTER_TABLE_TYPE_BROWNISHYELLOW,
                FILTER_TABLE_TYPE_SUNNY,

                FILTER_TABLE_TYPE_SECOND_MOON,
                FILTER_TABLE_TYPE_SECOND_BW,
                FILTER_TABLE_TYPE_SECOND_INK,
                FILTER_TABLE_TYPE_SECOND_DEW,
                FILTER_TABLE_TYPE_SECOND_AQUA,
                FILTER_TABLE_TYPE_SECOND_VINE,
                FILTER_TABLE_TYPE_SECOND_SKY,
                FILTER_TABLE_TYPE_SECOND_CLOUDY,
                FILTER_TABLE_TYPE_SECOND_MAROON,
                FILTER_TABLE_TYPE_SECOND_PEACH,
                FILTER_TABLE_TYPE_SECOND_SUNNY,
                FILTER_TABLE_TYPE_SECOND_LILAC,
                FILTER_TABLE_TYPE_SECOND_JADE,
                FILTER_TABLE_TYPE_SECOND_WOOD,
                FILTER_TABLE_TYPE_SECOND_ORANGE,
                FILTER_TABLE_TYPE_SECOND_ASH,
        };
    }

    public synchronized void setFilterColorTabel(Resources res, FilterColorTableType type) {
        // inScaled = false keeps the table at its stored pixel size instead of scaling it for
        // screen density. The decode runs on the caller's thread while holding the lock.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        final Bitmap bitmap = BitmapFactory.decodeResource(res, type.getResource(), opt);
        // A failed decode queues nothing, and the previous table stays in effect.
        if (bitmap == null) {
            return;
        }
        // Queued; the bitmap is handed to native code and then recycled
        mQueue.add(new Runnable() {
            @Override
            public void run() {
                // The name matches the Bitmap parameter listed for FITER_COLORTABLE. The bitmap is
                // recycled right after this call, so the same decoded bitmap cannot be queued
                // again; calling this method again decodes a new one.
                nativeSetParametersBitmap(mHandle, "mFilterBitmap", bitmap);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        });
    }

}
