package app.encode;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.engine.Resource;

/** An encoder for resources that reports the encode strategy for given options. */
public interface ResourceEncoder<T> extends Encoder<Resource<T>> {

    /**
     * Strategy may depend on the options, so it is asked for each set.
     */
    @NonNull
    EncodeStrategy getEncodeStrategy(@NonNull Options options);
}
