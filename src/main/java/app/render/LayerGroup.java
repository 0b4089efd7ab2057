/*
 * Holds child IdList entries keyed by id, lets callers look them up, and releases them together
 * with the group.
 */
package app.render;

import java.util.ArrayList;

import app.gl.GLCanvas;

public class LayerGroup extends IdList {

    protected ArrayList<IdList> children = new ArrayList();

    public LayerGroup(GLCanvas gLCanvas) {
        super(gLCanvas);
    }

    public IdList findChild(String str) {
        for (int i = 0; i < this.children.size(); i++) {
            // Linear scan that returns the first child with an equal id; a null argument throws
            // because equals is called on it.
            if (str.equals(this.children.get(i).getId())) {
                return this.children.get(i);
            }
        }
        return null;
    }

    public void addChild(IdList idList) {
        boolean z = false;
        int i = 0;
        while (true) {
            if (i >= this.children.size()) {
                break;
            } else if (idList.getId().equals(this.children.get(i).getId())) {
                z = true;
                break;
            } else {
                i++;
            }
        }
        // A child whose id is already present is ignored, so ids stay unique within the list.
        if (!z) {
            this.children.add(idList);
        }
    }

    @Override
    public void release(int i, boolean z) {
        super.release(i, z);
        for (int i2 = 0; i2 < this.children.size(); i2++) {
            this.children.get(i2).release(i, z);
        }
        // Clearing after release keeps a later release call from reaching the same children again.
        this.children.clear();
    }
}
