/*
 * Pools textures for reuse by width, height and format, tracking the pooled bytes in totalSize.
 * obtain removes a matching pooled texture or creates a new one, and recycle returns a texture and
 * evicts the oldest entries until the total fits maxSize. release frees every pooled texture and
 * empties the pool. obtain, recycle and release lock the instance. Until setMaxSize runs, maxSize
 * is 0, so recycle evicts every texture it adds.
 */
package app.gl;

import java.util.Vector;

import texture.AllocatedTexture;
import texture.BasicTexture;
import texture.BlankTexture;

public class TextureCache extends GLResource {
    private int maxSize;
    private Vector<BasicTexture> items = new Vector();
    /**
     * Sum of getMemorySize() over items; addItem, removeItemAt, evictOldest and release keep it in
     * step.
     */
    private int totalSize = 0;

    private void addItem(BasicTexture basicTexture) {
        this.items.add(basicTexture);
        this.totalSize += basicTexture.getMemorySize();
    }

    private void removeItemAt(int i) {
        this.totalSize -= this.items.remove(i).getMemorySize();
    }

    private void evictOldest(boolean z) {
        BasicTexture remove = this.items.remove(0);
        this.totalSize -= remove.getMemorySize();
        remove.recycle(z);
    }

    @Override
    public void release(int i, boolean z) {
        synchronized (this) {
            for (int i2 = 0; i2 < this.items.size(); i2++) {
                this.items.get(i2).release(i, z);
            }
            this.items.clear();
            this.totalSize = 0;
        }
    }

    public BasicTexture obtain(int i, int i2, int i3, boolean z) {
        synchronized (this) {
            int i4 = -1;
            // Scans from the newest end, so the most recently recycled match is reused first.
            for (int size = this.items.size() - 1; size >= 0; size--) {
                BasicTexture basicTexture = this.items.get(size);
                if (basicTexture.getWidth() == i && basicTexture.getHeight() == i2 && basicTexture.getFormat() == i3) {
                    i4 = size;
                    break;
                }
            }
            BasicTexture basicTexture2;
            if (i4 != -1) {
                basicTexture2 = this.items.get(i4);
                removeItemAt(i4);
            } else {
                // 34842 / 34836: floating-point formats (GL_RGBA16F / GL_RGBA32F)
                basicTexture2 = (i3 == 34842 || i3 == 34836) ? new AllocatedTexture(i, i2, i3) : new BlankTexture(i, i2, i3);
            }
            return basicTexture2;
        }
    }

    public void recycle(BasicTexture basicTexture, boolean z) {
        synchronized (this) {
            if (basicTexture == null) {
                return;
            }
            basicTexture.resetRect();
            // A texture already in the pool is not added twice, which keeps totalSize from
            // counting it twice.
            for (int size = this.items.size() - 1; size >= 0; size--) {
                if (this.items.get(size) == basicTexture) {
                    return;
                }
            }
            addItem(basicTexture);
            // Index 0 is the oldest entry because addItem appends; if the new texture alone
            // exceeds maxSize, it is evicted too.
            while (this.totalSize > this.maxSize) {
                evictOldest(z);
            }
        }
    }

    public void setMaxSize(int i) {
        // clamped to 32..128 MB
        this.maxSize = Math.max(Math.min(i, 128), 32) * 1048576;
    }
}
