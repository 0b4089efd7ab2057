/*
 * Maps each FilterType to a newly constructed effect object. Every getFilter call builds a fresh
 * instance and the factory keeps no reference to it, so init and release are left to whoever
 * receives it. FilterType also carries a name for each effect and a text description of its
 * tunable parameters.
 */
package com.meizu.media.renderer.filter;

import android.content.res.Resources;

import com.meizu.media.renderer.filter.imageproc.DistortedFilter;
import com.meizu.media.renderer.filter.imageproc.ExtrusionFilter;
import com.meizu.media.renderer.filter.imageproc.MirrorFilter;
import com.meizu.media.renderer.filter.imageproc.NoneFilter;
import com.meizu.media.renderer.filter.imageproc.TemperatureFilter;
import com.meizu.media.renderer.filter.imageproc.TimetunnelFilter;
import com.meizu.media.renderer.filter.imageproc.XrayFilter;

public final class FilterFactory {
    private static FilterFactory sInstance;

    private FilterFactory() {
    }

    public static FilterFactory getInstance() {
        if (sInstance == null) {
            sInstance = new FilterFactory();
        }
        return sInstance;
    }

    /**
     * FILTER_COLORTABLE has no case and falls through to default, so it yields null, as does any
     * constant without a case. A null type throws NullPointerException from the switch.
     */
    public Filter getFilter(Resources res, FilterType type) {
        Filter filter;
        switch (type) {
            case FILTER_NONE:
                filter = new NoneFilter();
                break;
            case FILTER_DISTORTED:
                filter = new DistortedFilter();
                break;
            case FILTER_EXTRUSION:
                filter = new ExtrusionFilter();
                break;
            case FILTER_MIRROR:
                filter = new MirrorFilter();
                break;
            case FILTER_TEMPERATURE:
                filter = new TemperatureFilter();
                break;
            case FILTER_TIMETUNNEL:
                filter = new TimetunnelFilter();
                break;
            case FILTER_XRAY:
                filter = new XrayFilter();
                break;
            default:
                filter = null;
                break;
        }
        return filter;
    }

    /**
     * Each constant pairs a name with a parameter description. Entries such as "float mStrength =
     * 0.2[-1.0,1.0];" give a type, name, default and range, and an empty string means no
     * parameters are listed.
     */
    public enum FilterType {
        FILTER_NONE("ImageFilterNone", ""),
        FILTER_DISTORTED("ImageFilterDistorted", "float mRadius = 0.45[0.0, 1.0]; float mStrength = 4.0[0.0,10.0]; float mCenterx = 0.5[0.0, 1.0];  float mCentery = 0.5[0.0, 1.0];"),
        FILTER_EXTRUSION("ImageFilterExtrusion", "float mStrength = 0.2[-1.0,1.0]; float mCenterx = 0.5[0.0, 1.0]; float mCentery = 0.5[0.0, 1.0];"),
        FILTER_MIRROR("ImageFilterMirror", "float mCenterx = 1.0[0.0, 1.0]; float mCentery = 0.5[0.0, 1.0];"),
        FILTER_TEMPERATURE("ImageFilterTemperature", ""),
        FILTER_TIMETUNNEL("ImageFilterTimetunnel", "float mRadius = 0.45[0.0, 1.0]; "),
        FILTER_XRAY("ImageFilterXray", ""),
        FILTER_COLORTABLE("ImageFilterTable", "Bitmap mFilterBitmap; float mStrength = 1.0[0.0,1.0];");

        private String mFilterType;
        private String mParamShow;

        FilterType(String filterType, String paramShow) {
            mFilterType = filterType;
            mParamShow = paramShow;
        }

        /**
         * Returns the description string exactly as passed to the constructor; for example,
         * FILTER_MIRROR returns its two center entries.
         */
        public String showParameter() {
            return mParamShow;
        }
    }
}
