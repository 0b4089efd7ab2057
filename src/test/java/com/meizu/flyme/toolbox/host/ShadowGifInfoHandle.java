package com.meizu.flyme.toolbox.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of android-gif-drawable: its native library (libpl_droidsonroids_gif) does not
 * load on this host, so this shadow of GifInfoHandle does the natives' job in Java. It walks the
 * GIF's blocks for the frame size, the frames, their delays and the NETSCAPE loop count, renders a
 * frame by handing that frame alone (as a one-frame GIF) to BitmapFactory and drawing it over the
 * previous one, and advances frame and loop the way the library does: renderFrame returns the
 * frame's delay, and -1 once the last frame of the last loop is drawn. Registered for every test in
 * robolectric.properties.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    private static final Map<Long, Gif> GIFS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);
    /** The library's error codes (GifError) this shadow reports. */
    private static final int OPEN_FAILED = 101, NOT_GIF_FILE = 103, WRONG_RECORD = 107, NO_FRAMES = 1000;

    /** The library loads its native library here; there is none to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    private static final class Gif {
        byte[] head;
        final List<byte[]> frames = new ArrayList<>();
        final List<Integer> delays = new ArrayList<>();
        int width, height, loopCount = 1, index, loop;
    }

    @Implementation
    protected static long openStream(InputStream stream) throws IOException {
        Gif gif = parse(stream);
        long ptr = NEXT.getAndIncrement();
        GIFS.put(ptr, gif);
        return ptr;
    }

    @Implementation
    protected static long openByteArray(byte[] bytes) throws IOException {
        return openStream(new ByteArrayInputStream(bytes));
    }

    @Implementation
    protected static long openFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return openStream(in);
        } catch (IOException e) {
            throw error(OPEN_FAILED, e.getMessage());
        }
    }

    /** Resources and assets come as a descriptor and an offset (GifImageView.setImageResource). */
    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginalDescriptor)
            throws IOException {
        FileInputStream in = new FileInputStream(fd);
        in.getChannel().position(offset);
        try {
            return openStream(in);
        } finally {
            if (closeOriginalDescriptor) {
                in.close();
            }
        }
    }

    @Implementation
    protected static void free(long ptr) {
        GIFS.remove(ptr);
    }

    @Implementation
    protected static long renderFrame(long ptr, Bitmap buffer) {
        Gif gif = GIFS.get(ptr);
        if (gif == null) {
            return -1;
        }
        if (gif.index == 0) {
            buffer.eraseColor(0);
        }
        ByteArrayOutputStream one = new ByteArrayOutputStream();
        one.write(gif.head, 0, gif.head.length);
        byte[] frame = gif.frames.get(gif.index);
        one.write(frame, 0, frame.length);
        one.write(0x3B);
        Bitmap pixels = BitmapFactory.decodeByteArray(one.toByteArray(), 0, one.size());
        if (pixels != null) {
            new Canvas(buffer).drawBitmap(pixels, 0, 0, null);
        }
        long delay = gif.delays.get(gif.index);
        if (++gif.index >= gif.frames.size()) {
            if (gif.loopCount == 0 || gif.loop + 1 < gif.loopCount) {
                gif.index = 0;
            } else {
                gif.index--;
                delay = -1;
            }
            gif.loop++;
        }
        return delay;
    }

    @Implementation
    protected static boolean reset(long ptr) {
        Gif gif = GIFS.get(ptr);
        if (gif == null) {
            return false;
        }
        gif.index = 0;
        gif.loop = 0;
        return true;
    }

    @Implementation
    protected static int getWidth(long ptr) {
        return GIFS.get(ptr).width;
    }

    @Implementation
    protected static int getHeight(long ptr) {
        return GIFS.get(ptr).height;
    }

    @Implementation
    protected static int getNumberOfFrames(long ptr) {
        return GIFS.get(ptr).frames.size();
    }

    @Implementation
    protected static int getCurrentFrameIndex(long ptr) {
        return GIFS.get(ptr).index;
    }

    @Implementation
    protected static int getCurrentLoop(long ptr) {
        return GIFS.get(ptr).loop;
    }

    @Implementation
    protected static int getLoopCount(long ptr) {
        return GIFS.get(ptr).loopCount;
    }

    @Implementation
    protected static void setLoopCount(long ptr, char loopCount) {
        GIFS.get(ptr).loopCount = loopCount;
    }

    @Implementation
    protected static int getFrameDuration(long ptr, int index) {
        return GIFS.get(ptr).delays.get(index);
    }

    @Implementation
    protected static int getDuration(long ptr) {
        int sum = 0;
        for (int delay : GIFS.get(ptr).delays) {
            sum += delay;
        }
        return sum;
    }

    @Implementation
    protected static boolean isAnimationCompleted(long ptr) {
        Gif gif = GIFS.get(ptr);
        return gif.loopCount != 0 && gif.loop == gif.loopCount;
    }

    @Implementation
    protected static long restoreRemainder(long ptr) {
        return -1;
    }

    /**
     * Header, screen descriptor and global colours are kept as the head every frame is decoded
     * with; each frame keeps its graphic control extension and image block. Delays are in
     * hundredths of a second; 0 or 1 means 100 ms, as the library takes them.
     */
    private static Gif parse(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        Gif gif = new Gif();
        byte[] screen = new byte[13];
        in.readFully(screen);
        if (screen[0] != 'G' || screen[1] != 'I' || screen[2] != 'F') {
            throw error(NOT_GIF_FILE, null);
        }
        gif.width = u16(screen, 6);
        gif.height = u16(screen, 8);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(screen);
        head.write(colours(in, screen[10]));
        gif.head = head.toByteArray();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int delay = 0;
        for (int b = in.read(); b != 0x3B && b != -1; b = in.read()) {
            if (b == 0x21) {
                int label = in.read();
                byte[] blocks = subBlocks(in);
                if (label == 0xF9) {
                    frame.write(b);
                    frame.write(label);
                    frame.write(blocks);
                    delay = u16(blocks, 2);
                } else if (label == 0xFF && blocks.length >= 17 && new String(blocks, 1, 11, "US-ASCII").equals("NETSCAPE2.0")
                        && blocks[13] == 1) {
                    int loops = u16(blocks, 14);
                    gif.loopCount = loops == 0 ? 0 : loops + 1;
                }
            } else if (b == 0x2C) {
                byte[] descriptor = new byte[9];
                in.readFully(descriptor);
                frame.write(b);
                frame.write(descriptor);
                frame.write(colours(in, descriptor[8]));
                frame.write(in.readUnsignedByte());
                frame.write(subBlocks(in));
                gif.frames.add(frame.toByteArray());
                gif.delays.add(delay > 1 ? delay * 10 : 100);
                frame.reset();
                delay = 0;
            } else {
                throw error(WRONG_RECORD, null);
            }
        }
        if (gif.frames.isEmpty()) {
            throw error(NO_FRAMES, null);
        }
        return gif;
    }

    private static byte[] colours(DataInputStream in, byte flags) throws IOException {
        byte[] table = new byte[(flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0];
        in.readFully(table);
        return table;
    }

    /** Data sub-blocks as they stand, sizes and the closing zero included. */
    private static byte[] subBlocks(DataInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int size = in.readUnsignedByte(); ; size = in.readUnsignedByte()) {
            out.write(size);
            if (size == 0) {
                return out.toByteArray();
            }
            byte[] data = new byte[size];
            in.readFully(data);
            out.write(data);
        }
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    private static IOException error(int code, String message) {
        try {
            Constructor<? extends IOException> c = Class.forName("pl.droidsonroids.gif.GifIOException")
                    .asSubclass(IOException.class).getDeclaredConstructor(int.class, String.class);
            c.setAccessible(true);
            return c.newInstance(code, message);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
