/*
 * Shows a render view whose preview is filtered with the filter type held by a
 * MirrorEffectSettings object. The view listens to its own render lifecycle: once the render view
 * is created, it builds a preview render, asks FilterFactory for the matching filter, hands that
 * filter back to the settings and installs the render. setMirrorEffect must be called before the
 * render view is created, because creation reads it.
 */
package com.meizu.flyme.toolbox.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.meizu.flyme.toolbox.mirror.MirrorEffectSettings;
import com.meizu.media.renderer.filter.Filter;
import com.meizu.media.renderer.filter.FilterFactory;
import com.meizu.media.renderer.render.PreviewFilterRender;
import com.meizu.media.renderer.views.RenderView;

public class EffectRenderView extends RenderView implements RenderView.RenderViewListener {

    private MirrorEffectSettings mirrorEffect;

    public EffectRenderView(Context context) {
        this(context,null);
    }

    public EffectRenderView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public EffectRenderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Registers itself, so the create and destroy callbacks below are delivered to this view.
        setRenderViewListener(this);
    }

    public void setMirrorEffect(MirrorEffectSettings effect) {
        mirrorEffect = effect;
    }

    @Override
    public void onRenderViewCreated() {
        PreviewFilterRender render = new PreviewFilterRender();
        render.setTexVertices(PreviewFilterRender.TEX_VERTICES_F);

        Filter filter = FilterFactory.getInstance().getFilter(null, mirrorEffect.getFilterType(), null);
        mirrorEffect.setFilter(filter);
        render.setFilter(filter);

        setRender(render);
    }

    @Override
    public void onRenderViewDestroy() {

    }
}
