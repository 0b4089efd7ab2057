/*
 * Declares what the GL objects need from a rendering surface: its matrix state, its framebuffer
 * id, deletion of GL objects now or later, and named id lists.
 */
package app.gl;

import app.render.IdList;

public interface GLCanvas {
    public MatrixState getState();
    public int getFramebuffer();

    public void deleteTexture(int id, boolean immediate);
    public void deleteFramebuffer(int mFrameBufferId, boolean immediate);
    public void deleteRenderbuffer(int renderBufferId, boolean destroy);
    public void deleteBuffer(int bufferId, boolean immediate);


    public void setIdList(IdList idList);
    public IdList getIdList(String listName);
}
