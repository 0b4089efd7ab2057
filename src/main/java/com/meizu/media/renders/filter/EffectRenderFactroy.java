/*
 * Builds a renderer for a chosen effect. getEffectRender switches on EffectType: the first seven
 * types get their own procedural renderer, and each lookup-table type gets a
 * ColorTableEffectRender loaded from that type's drawable. A lazily created single instance also
 * carries one EffectRenderContext shared by every caller of getInstance. Each call builds a new
 * renderer, and nothing here caches or releases the renderers it returns.
 */
package com.meizu.media.renders.filter;

import android.content.Context;

import com.meizu.common.renderer.effect.c_2;
import com.meizu.media.effects.R;

public class EffectRenderFactroy {
    /**
     * Created on the first getInstance call and kept afterwards.
     */
    private static EffectRenderFactroy sInstance = null;
    /**
     * Final, so getContext returns the same object for the life of the instance.
     */
    private final EffectRenderContext mContext = new EffectRenderContext();

    private EffectRenderFactroy() {

    }

    public static EffectRenderFactroy getInstance() {
        if (sInstance == null) {
            sInstance = new EffectRenderFactroy();
        }
        return sInstance;
    }

    public EffectRenderContext getContext() {
        return mContext;
    }

    public void release() {

    }

    public EffectRender getEffectRender(Context context,
                                        c_2 renderer, EffectType type) {
        // Each case passes type.getType() as the renderer key, for example "distorted" for
        // EFFECT_TYPE_DISTORTED. A null type makes the switch throw NullPointerException.
        EffectRender render = null;
        switch (type) {
            case EFFECT_TYPE_NONE:
                render = new NoneEffectRender(context, renderer, type.getType());
                break;
            case EFFECT_TYPE_DISTORTED:
                render = new DistortedEffectRender(context, renderer, type.getType());
                break;
            case EFFECT_TYPE_EXTRUSION:
                render = new ExtrusionEffectRender(context, renderer, type.getType());
                break;
            case EFFECT_TYPE_MIRROR:
                render = new MirrorEffectRender(context, renderer, type.getType());
                break;
            case EFFECT_TYPE_TEMPERATURE:
                render = new TemperatureEffectRender(context, renderer, type.getType());
                break;
            case EFFECT_TYPE_TIMETUNNEL:
                render = new TimetunnelEffectRender(context, renderer, type.getType());
                break;
            case EFFECT_TYPE_XRAY:
                render = new XrayEffectRender(context, renderer, type.getType());
                break;
            // Reached by every type with ID 7 to 35; each of them has a drawable resource that
            // becomes the lookup table.
            default:
                render = new ColorTableEffectRender(context, renderer, type.getType(), type.getResID());
                break;
        }
        return render;
    }

    /**
     * Each constant carries a numeric ID, a string key used as the renderer key, a Chinese and an
     * English display name, and a drawable resource ID. IDs run from 0 to 35 in declaration order.
     * The seven procedural types have resID 0 because they load no table.
     */
    public enum EffectType {
        EFFECT_TYPE_NONE(0, "none", "none", "none", 0),
        EFFECT_TYPE_DISTORTED(1, "distorted", "distorted", "distorted",0),
        EFFECT_TYPE_EXTRUSION(2, "extrusion", "extrusion", "extrusion", 0),
        EFFECT_TYPE_MIRROR(3, "mirror", "mirror", "mirror", 0),
        EFFECT_TYPE_TEMPERATURE(4, "temperature", "temperature", "temperature", 0),
        EFFECT_TYPE_TIMETUNNEL(5, "timetunnel", "timetunnel", "timetunnel", 0),
        EFFECT_TYPE_XRAY(6, "xray", "xray", "xray", 0),
        /**
         * From here on, resID names the table drawable that ColorTableEffectRender decodes.
         */
        EFFECT_TYPE_MAROON(7, "marron", "茶色", "Maroon", R.drawable.filtertable_rgb_old_maroon),
        EFFECT_TYPE_BW(8, "bw", "黑白", "Black&White", R.drawable.filtertable_rgb_old_bw),
        EFFECT_TYPE_FILM(9, "film", "菲林", "Film", R.drawable.filtertable_rgb_old_film),
        EFFECT_TYPE_OXIDIZATION(10, "oxidization", "氧化", "Oxidization", R.drawable.filtertable_rgb_old_oxidization),
        EFFECT_TYPE_ABSINTHEGREEN(11, "absinthegreen", "艾绿", "Absinthe green", R.drawable.filtertable_rgb_old_absinthe_green),
        EFFECT_TYPE_LILAC(12, "lilac", "雪青", "Lilac", R.drawable.filtertable_rgb_old_lilac),
        EFFECT_TYPE_AZURE(13, "azure", "蔚蓝", "Azure", R.drawable.filtertable_rgb_old_azure),
        EFFECT_TYPE_VIRID(14, "virid", "碧绿", "Virid", R.drawable.filtertable_rgb_old_virid),
        EFFECT_TYPE_WOOD(15, "wood", "硬木", "Wood", R.drawable.filtertable_rgb_old_wood),
        EFFECT_TYPE_OLIVEYELLOW(16, "oliveyellow", "秋香", "Olive yellow", R.drawable.filtertable_rgb_old_olive_yellow),
        EFFECT_TYPE_PALEBLUE(17, "paleblue", "月白", "Pale blue", R.drawable.filtertable_rgb_old_pale_blue),
        EFFECT_TYPE_BROWNISHYELLOW(18, "brownishyellow", "棕黄", "Brownish yellow", R.drawable.filtertable_rgb_old_brownish_yellow),
        EFFECT_TYPE_SUNNY(19, "sunny", "晴朗", "Sunny", R.drawable.filtertable_rgb_old_sunny),

        /**
         * Keys in this group start with "second_", so display names such as Maroon, Lilac or Wood
         * can repeat the earlier group while the keys stay distinct.
         */
        EFFECT_TYPE_SECOND_MOON(20, "second_moon", "月色", "Moon", R.drawable.filtertable_rgb_second_moon),
        EFFECT_TYPE_SECOND_BW(21, "second_bw", "黑白", "B&W", R.drawable.filtertable_rgb_second_bw),
        EFFECT_TYPE_SECOND_INK(22, "second_ink", "浓墨", "Ink", R.drawable.filtertable_rgb_second_ink),
        EFFECT_TYPE_SECOND_DEW(23, "second_dew", "露草", "Dew", R.drawable.filtertable_rgb_second_dew),
        EFFECT_TYPE_SECOND_AQUA(24, "second_aqua", "水色", "Aqua", R.drawable.filtertable_rgb_second_aqua),
        EFFECT_TYPE_SECOND_VINE(25, "second_vine", "枯藤", "Vine", R.drawable.filtertable_rgb_second_vine),
        EFFECT_TYPE_SECOND_SKY(26, "second_sky", "天蓝", "Sky", R.drawable.filtertable_rgb_second_sky),
        EFFECT_TYPE_SECOND_CLOUDY(27, "second_cloudy", "阴天", "Cloudy", R.drawable.filtertable_rgb_second_cloudy),
        EFFECT_TYPE_SECOND_MAROON(28, "second_maroon", "茶色", "Maroon", R.drawable.filtertable_rgb_second_maroon),
        EFFECT_TYPE_SECOND_PEACH(29, "second_peach", "桃色", "Peach", R.drawable.filtertable_rgb_second_peach),
        EFFECT_TYPE_SECOND_SUNNY(30, "second_sunny", "葵花", "Sunny", R.drawable.filtertable_rgb_second_sunny),
        EFFECT_TYPE_SECOND_LILAC(31, "second_lilac", "淡紫", "Lilac", R.drawable.filtertable_rgb_second_lilac),
        EFFECT_TYPE_SECOND_JADE(32, "second_jade", "翡翠", "Jade", R.drawable.filtertable_rgb_second_jade),
        EFFECT_TYPE_SECOND_WOOD(33, "second_wood", "沉香", "Wood", R.drawable.filtertable_rgb_second_wood),
        EFFECT_TYPE_SECOND_ORANGE(34, "second_orange", "橘子", "Orange", R.drawable.filtertable_rgb_second_orange),
        EFFECT_TYPE_SECOND_ASH(35, "second_ash", "灰青", "Ash", R.drawable.filtertable_rgb_second_ash);

        /**
         * These fields are assigned only in the constructor.
         */
        private int mEffectTypeID;
        private String mEffectType;
        private String mNameCn;
        private String mNameEn;
        private int mResID;

        EffectType(int typeID, String effectType, String nameCn, String nameEn, int resID) {
            mEffectTypeID = typeID;
            mEffectType = effectType;
            mNameCn = nameCn;
            mNameEn = nameEn;
            mResID = resID;
        }

        public String getNameCn() {
            return  mNameCn;
        }

        public String getNameEn() {
            return  mNameEn;
        }

        /**
         * Returns 0 for the seven procedural types, which getEffectRender never passes to
         * ColorTableEffectRender.
         */
        public int getResID() {
            return mResID;
        }

        public String getType() {
            return mEffectType;
        }

        /**
         * Equal to ordinal() for every constant as declared.
         */
        public int getTypeID() {
            return mEffectTypeID;
        }
    }
}
