/*
 * Pools offscreen framebuffers by size and depth flag within a byte budget. obtainMatching hands
 * out a pooled buffer with the same width, height and depth flag, removing it from the pool, or
 * builds a new one. recycle returns a buffer and evicts from the oldest end until the tracked
 * total fits the budget. Evicted buffers have their GL objects released, and currentBytes mirrors
 * the sum of getMemorySize over the pooled entries.
 */
package app.gl;

import java.util.Vector;

public class FrameBufferCache extends GLResource {

    /**
     * Insertion order: index 0 is the oldest recycled entry, and the end holds the newest.
     */
    private Vector<FrameBuffer> entries = new Vector<FrameBuffer>();
    /**
     * Stays 0 until setMaxSizeMb is called; until then every recycle evicts all pooled buffers.
     */
    private int maxBytes = 0;
    private int currentBytes = 0;

    private void addEntry(FrameBuffer entry) {
        entries.add(entry);
        currentBytes += entry.getMemorySize();
    }

    private void removeEntry(int index) {
        FrameBuffer removed = entries.remove(index);
        currentBytes -= removed.getMemorySize();
    }

    private void evictOldest(boolean destroy) {
        FrameBuffer entry = entries.remove(0);
        currentBytes -= entry.getMemorySize();
        entry.recycle(destroy);
    }

    @Override
    public void release(int pendingFree, boolean immediate) {
        // Releases every pooled buffer's GL objects, then empties the pool and zeroes the byte
        // count.
        synchronized (this) {
            int n = entries.size();
            for (int i = 0; i < n; i++) {
                entries.get(i).release(pendingFree, immediate);
            }
            entries.clear();
            currentBytes = 0;
        }
    }

    /**
     * Looks for a buffer whose depth attachment matches the flag.
     */
    public FrameBuffer obtain(int width, int height, boolean firstDepthBuffered) {
        return obtainMatching(width, height, firstDepthBuffered, false);
    }

    public synchronized FrameBuffer obtainMatching(int width, int height, boolean depthBuffered, boolean matchMipmap) {
        FrameBuffer match = null;
        int matchIndex = -1;
        // Scans from the newest end, so the most recently recycled match is reused first.
        for (int i = entries.size() - 1; i >= 0; i--) {
            FrameBuffer entry = entries.get(i);
            if (entry.getWidth() == width && entry.getHeight() == height && entry.isDepthBuffered() == depthBuffered) {
                matchIndex = i;
                break;
            }
        }
        if (matchIndex != -1) {
            match = entries.get(matchIndex);
            removeEntry(matchIndex);
        } else {
            // With no match, the new buffer has no GL objects until attachToCanvas is called on
            // it.
            match = new FrameBuffer(width, height, depthBuffered);
        }
        return match;
    }

    public synchronized void recycle(FrameBuffer entry, boolean destroy) {
        if (entry == null) {
            return;
        }

        // The texture rect is reset even when the buffer turns out to be pooled already.
        entry.unlockTexture();
        // avoid to be recycle duplicate
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i) == entry) {
                return;
            }
        }

        addEntry(entry);

        if (currentBytes > maxBytes) {
            // Evicts oldest first; if the new buffer alone exceeds the budget, it is evicted too
            // and the pool ends empty.
            while (currentBytes > maxBytes) {
                evictOldest(destroy);
            }
        }
    }

    public void setMaxSizeMb(int size) {
        // Clamps to 32..128 MB before converting to bytes: 10 gives 32*1024*1024 = 33554432, and
        // 200 gives 128 MB.
        maxBytes = Math.max(Math.min(size, 128), 32)*1024*1024;
    }
}
