/*
 * Decodes an InputStream into a Bitmap with the platform ImageDecoder, which needs API 28 (Android
 * P), as the annotation requires. The stream is turned into a buffer by ByteBufferUtil.fromStream,
 * and that buffer becomes an ImageDecoder source. The shared ImageSourceDecoder handles sizing to
 * the target dimensions and applying the Options.
 */
package decode;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import common.ByteBufferUtil;
import engine.Resource;
import app.encode.Options;
import load.ResourceDecoder;

import java.io.IOException;
import java.io.InputStream;

@RequiresApi(Build.VERSION_CODES.P)
public final class StreamImageDecoder implements ResourceDecoder<InputStream, Bitmap> {
    private final ImageSourceDecoder decoder = new ImageSourceDecoder();

    public StreamImageDecoder() {
    }

    @Nullable
    @Override
    public Resource<Bitmap> decode(@NonNull InputStream source,
                                 int targetWidth,
                                 int targetHeight,
                                 @NonNull Options decode) throws IOException {
        ImageDecoder.Source bb = ImageDecoder.createSource(ByteBufferUtil.fromStream(source));
        return decoder.decode(bb, targetWidth, targetHeight, decode);
    }

    @Override
    public boolean canDecode(@NonNull InputStream source, @NonNull Options options) throws IOException {
        // Accepts every stream without reading it, so data that can't be decoded shows up only
        // when decode runs.
        return true;
    }
}
