/*
 * Wraps an image source so that its bytes can be read more than once: header parsers can check its
 * orientation and format, and BitmapFactory can decode it, each from the start. The
 * file-descriptor reader rewinds a ParcelFileDescriptor. The stream reader buffers an InputStream
 * through a rewinder backed by the pool. Both readers share the parser list and ArrayPool given at
 * construction. Each method rewinds before it reads, so the methods may be called in any order.
 */
package decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.data.InputStreamRewinder;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.Preconditions;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A class for reading the orientation and mime type of a particular resource and decoding a
 * {@link android.graphics.Bitmap}.
 */
interface ImageReader {
  /**
   * Returns null when BitmapFactory produces no bitmap, for example when the data can't be decoded
   * or when options.inJustDecodeBounds asks only for the size fields.
   */
  @Nullable
  Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException;

  int getOrientation() throws IOException;

  com.bumptech.glide.load.ImageHeaderParser.ImageType getImageType() throws IOException;

  void close();

  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  final class FileDescriptorImageReader implements ImageReader {

    private final ArrayPool pool;
    private final List<ImageHeaderParser> parsers;
    private final ParcelFileDescriptorRewinder rewinder;

    /**
     * Preconditions.checkNotNull throws at construction on a null pool or parser list, so later
     * calls need no null checks.
     */
    FileDescriptorImageReader(ParcelFileDescriptor fileDescriptor, List<ImageHeaderParser> parsers,
                              ArrayPool byteArrayPool) {
      this.pool = Preconditions.checkNotNull(byteArrayPool);
      this.parsers = Preconditions.checkNotNull(parsers);
      rewinder = new ParcelFileDescriptorRewinder(fileDescriptor);
    }

    @Override
    @Nullable
    public Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException {
      // rewindAndGet seeks the descriptor back to its start, so a decode that follows
      // getOrientation or getImageType still sees the whole image.
      FileDescriptor fileDescriptor = rewinder.rewindAndGet().getFileDescriptor();
      return BitmapFactory.decodeFileDescriptor(fileDescriptor, null /*outPadding*/, options);
    }

    @Override
    public int getOrientation() throws IOException {
      // Passes the rewinder itself rather than a descriptor, so the utility can rewind again
      // between parsers that each read from the start.
      return ImageHeaderParserUtils.getOrientation(parsers, rewinder, pool);
    }

    @Override
    public com.bumptech.glide.load.ImageHeaderParser.ImageType getImageType() throws IOException {
      return ImageHeaderParserUtils.getType(parsers, rewinder, pool);
    }


    /**
     * Leaves the descriptor open; nothing in this class closes the ParcelFileDescriptor.
     */
    @Override
    public void close() {
      // Do nothing.
    }

  }

  final class StreamImageReader implements ImageReader {

    private final InputStreamRewinder rewinder;
    private final ArrayPool pool;
    private final List<ImageHeaderParser> parsers;

    StreamImageReader(InputStream is, List<ImageHeaderParser> parsers, ArrayPool byteArrayPool) {
      this.pool = Preconditions.checkNotNull(byteArrayPool);
      this.parsers = Preconditions.checkNotNull(parsers);
      // The rewinder borrows its buffer from the same pool, which lets the stream be reset to its
      // beginning for each later read.
      rewinder = new InputStreamRewinder(is, byteArrayPool);
    }

    @Nullable
    @Override
    public Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException {
      // Rewinds to the marked start before decoding, so bytes already consumed by the header
      // parsers are read again.
      return BitmapFactory.decodeStream(rewinder.rewindAndGet(), null, options);
    }

    @Override
    public int getOrientation() throws IOException {
      // Hands over a freshly rewound stream; the utility then works through the parsers on that
      // one stream.
      return ImageHeaderParserUtils.getOrientation(parsers, rewinder.rewindAndGet(), pool);
    }

    @Override
    public com.bumptech.glide.load.ImageHeaderParser.ImageType getImageType() throws IOException {
      return ImageHeaderParserUtils.getType(parsers, rewinder.rewindAndGet(), pool);
    }


    /**
     * Only calls fixMarkLimits on the rewinder; this method never calls close on the InputStream
     * it was given.
     */
    @Override
    public void close()  {
      rewinder.fixMarkLimits();
    }
  }
}
