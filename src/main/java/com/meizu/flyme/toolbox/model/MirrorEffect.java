/*
 * Describes one effect entry: a name, a list position, an optional filter name and FilterType, a
 * live renderer Filter, and two sets of parameters. Preview parameters are collected with
 * addPreviewParameter and pushed to a renderer Filter by sendPreviewParameters. Capture parameters
 * go the same way, through sendTakePicParameters, to a filter from the separate effects package.
 * setPreviewParameter skips the map and writes straight to the stored filter.
 */
package com.meizu.flyme.toolbox.model;

import android.text.TextUtils;

import com.meizu.media.renderer.filter.Filter;
import com.meizu.media.renderer.filter.FilterFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MirrorEffect {

    private int position;

    private Filter mFilter;

    /**
     * Each key holds its latest value, so a repeated key replaces the earlier one. HashMap
     * iteration has no fixed order, so the send methods apply entries in no particular order.
     */
    private Map<String, Object> mPreviewParamsMaps = new HashMap<String, Object>();
    private Map<String, Object> mTakePicParamsMaps = new HashMap<String, Object>();
    private String mName;

    private String mFilterName;

    private FilterFactory.FilterType mFilterType;

    public MirrorEffect(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public FilterFactory.FilterType getFilterType() {
        return mFilterType;
    }

    public void setFilterType(FilterFactory.FilterType mFilterType) {
        this.mFilterType = mFilterType;
    }

    public void addPreviewParameter(String key, Object value) {
        // Empty or null keys and null values are dropped without notice.
        if (!TextUtils.isEmpty(key) && value != null) {
            mPreviewParamsMaps.put(key, value);
        }
    }

    /**
     * Needs setFilter to have stored a filter first. The value is not kept in the preview map, so
     * a later sendPreviewParameters does not resend it.
     */
    public void setPreviewParameter(String key, Object value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            mFilter.setParameters(key, value);
        }
    }

    public void addTakePicParameter(String key, Object value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            mTakePicParamsMaps.put(key, value);
        }
    }

    public void sendPreviewParameters(Filter filter) {
        // A null target is ignored. Otherwise every stored entry is applied and the map is kept,
        // so the same set can be sent to another filter.
        if (filter == null) {
            return;
        }
        Iterator<Map.Entry<String, Object>> iterator = mPreviewParamsMaps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            filter.setParameters(next.getKey(), next.getValue());
        }
    }

    /**
     * Takes the Filter type from com.meizu.media.effects.filters, not the renderer one held in
     * mFilter.
     */
    public void sendTakePicParameters(com.meizu.media.effects.filters.Filter filter) {
        if (filter == null) {
            return;
        }
        Iterator<Map.Entry<String, Object>> iterator = mTakePicParamsMaps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            filter.setParameters(next.getKey(), next.getValue());
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setFilter(Filter filter) {
        mFilter = filter;
    }

    public Filter getFilter() {
        return mFilter;
    }

    public String getFilterName() {
        return mFilterName;
    }

    public void setFilterName(String filterName) {
        this.mFilterName = filterName;
    }
}
