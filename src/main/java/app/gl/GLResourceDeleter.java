/*
 * Collects GL object ids of each kind and deletes them either at once or in batches. Each delete
 * method deletes immediately when recover is true and otherwise queues the id. flush empties all
 * queues, issuing the batched GL delete calls only when its own recover argument is true. GL calls
 * act on the current context, so the immediate paths and a flush with recover true need the thread
 * that owns that context.
 */
package app.gl;

import com.meizu.common.renderer.wrapper.GLES20Wrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 延迟删除GL资源：
// 保存所有需要删除的GL资源ID，调用flush进行统一处理
public class GLResourceDeleter {

    private final IntStack textureIds = new IntStack();
    private final IntStack bufferIds = new IntStack();
    private final IntStack framebufferIds = new IntStack();
    private final IntStack renderbufferIds = new IntStack();
    /**
     * Programs are kept in a synchronized list because GL deletes them with one call each, not as
     * an array.
     */
    private final List<Integer> programIds = Collections.synchronizedList(new ArrayList<Integer>());
    
    /**
     * Shared one-element array, reused to pass a single id to the array-based GL delete calls.
     */
    private static int[] scratchIds = new int[1];

    public void flush(boolean recover) {
        IntStack textureIds = this.textureIds;
        synchronized (textureIds) {
            if (textureIds.getSize() > 0) {
                // With recover false the queued ids are discarded without any GL call.
                if (recover) {
                    // Only the first getSize entries of the backing array are passed, so spare
                    // slots beyond the count are ignored.
                    GLES20Wrapper.glDeleteTextures(textureIds.getSize(), textureIds.getValues(), 0);
                }
                textureIds.clear();
            }
        }

        IntStack bufferIds = this.bufferIds;
        if (bufferIds.getSize() > 0) {
            if (recover) {
                GLES20Wrapper.glDeleteBuffers(bufferIds.getSize(), bufferIds.getValues(), 0);
            }
            bufferIds.clear();
        }

        IntStack renderbufferIds = this.renderbufferIds;
        synchronized (renderbufferIds) {
            if (renderbufferIds.getSize() > 0) {
                if (recover) {
                    GLES20Wrapper.glDeleteRenderbuffers(renderbufferIds.getSize(), renderbufferIds.getValues(), 0);
                }
                renderbufferIds.clear();
            }
        }

        IntStack framebufferIds = this.framebufferIds;
        synchronized (framebufferIds) {
            if (framebufferIds.getSize() > 0) {
                if (recover) {
                    GLES20Wrapper.glDeleteFramebuffers(framebufferIds.getSize(), framebufferIds.getValues(), 0);
                }
                framebufferIds.clear();
            }
        }

        synchronized (programIds) {
            if (recover) {
                for (Integer programId : programIds) {
                    GLES20Wrapper.glDeleteProgram(programId);
                }
            }
            programIds.clear();
        }
    }

    public void deleteFramebuffer(int frameBufferId, boolean recover) {
        // Id 0 names the default framebuffer in GL, so it is skipped rather than queued or
        // deleted.
        if (frameBufferId == 0) {
            return;
        }

        if (!recover) {
            this.framebufferIds.push(frameBufferId);
        } else {
        	scratchIds[0] = frameBufferId;
        	GLES20Wrapper.glDeleteFramebuffers(1, scratchIds, 0);
        }
    }

    public void deleteProgram(int programId, boolean recover) {
        // 0 is never a program name, so nothing is queued or deleted for it.
        if (programId == 0) {
            return;
        }

        if (!recover) {
            programIds.add(programId);
        } else {
            GLES20Wrapper.glDeleteProgram(programId);
        }
    }

    public void deleteRenderbuffer(int renderbufferId, boolean recover) {
        // As with framebuffers, 0 is never a real renderbuffer and is skipped.
        if (renderbufferId == 0) {
            return;
        }

        if (!recover) {
            this.renderbufferIds.push(renderbufferId);
        } else {
        	scratchIds[0] = renderbufferId;
            GLES20Wrapper.glDeleteRenderbuffers(1, scratchIds, 0);
        }
    }

    /**
     * No zero check here; glDeleteTextures silently ignores 0, so a zero id only takes a queue
     * slot.
     */
    public void deleteTexture(int textureId, boolean recover) {
        if (!recover) {
            this.textureIds.push(textureId);
        } else {
        	scratchIds[0] = textureId;
            GLES20Wrapper.glDeleteTextures(1, scratchIds, 0);
        }
    }
}
