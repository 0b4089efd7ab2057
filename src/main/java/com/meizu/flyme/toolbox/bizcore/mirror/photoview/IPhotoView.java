/*
 * Empty marker interface implemented by PhotoView and its attacher.
 */
package com.meizu.flyme.toolbox.bizcore.mirror.photoview;

public interface IPhotoView {
}
