/*
 * Builds native filter tables and caches them, returning each table's handle as a long.
 * FilterTableType tables are decoded from drawable bitmaps and cached under the constant's name.
 * FilterType tables are built from the type's integer code and cached under its English name.
 * Either lookup returns 0 when the name is empty. release frees every cached table and clears the
 * map, so a later request builds a fresh table.
 */
package com.meizu.media.effects.filters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.meizu.media.effects.R;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Caches one FilterTable per type; both enums share the single map.
 */
public class FilterTableManager
{
  /**
   * A raw map from String keys to FilterTable. Keys from the two enums differ in form: constant
   * names here, English names for FilterType.
   */
  private final HashMap mFilterTables = new HashMap();
  private Resources mResources = null;
  /**
   * Passed as all three constructor arguments when a FilterType table is built.
   */
  private int FilterTypeStep = 64;
  private final int FilterTableTypeStep = 64;

  public FilterTableManager(Resources paramResources)
  {
     this.mResources = paramResources;
  }

  /**
   * On the first request for a type, the drawable is decoded, a table is built from it and cached.
   * Later requests return the cached table's handle. If decoding returns null, nothing is cached.
   */
  public long getFilterTableObject(FilterTableType paramFilterTableType)
  {
    FilterTable localFilterTable = null;
    String str = paramFilterTableType.getName();
    String key = paramFilterTableType.name();
    long l;
    if (!TextUtils.isEmpty(str))
    {
      if ((this.mResources != null) && (!this.mFilterTables.containsKey(key)))
      {
        // Each type is cached under its constant name, so types with the same English name (for
        // example "Sunny" or "Wood" in both series) keep separate tables.
        int i = paramFilterTableType.getResource();

        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        // Keeps the bitmap at its stored pixel size instead of scaling it to the screen density.
        localOptions.inScaled = false;
        Bitmap localBitmap = BitmapFactory.decodeResource(this.mResources, i, localOptions);
        if (localBitmap != null)
        {
          localFilterTable = new FilterTable(64, 64, 64);
          localFilterTable.setFilterTable(localBitmap);
          this.mFilterTables.put(key, localFilterTable);

          // The bitmap is recycled right after setFilterTable, so it is not kept past this call.
          if (!localBitmap.isRecycled()) {
            localBitmap.recycle();
          }
        }
      } else {
          // This branch also runs when mResources is null. Then it returns whatever is cached
          // under the key.
          localFilterTable = (FilterTable)this.mFilterTables.get(key);
        }
      l=localFilterTable.getHandle();
    }else{
     // An empty English name yields a handle of 0.
     l = 0L;
    }

    return l;
  }

  /**
   * Example: FILTER_TYPE_BW is cached under "BW", and its table is built with step 64 from type
   * code 2. Names such as "FADING " and "SUNNY " keep their trailing space as part of the key.
   */
  public long getFilterTableObject(FilterType paramFilterType)
  {
    String str = paramFilterType.getName();
    long l=0;
    if (!TextUtils.isEmpty(str))
    {
      FilterTable localFilterTable;

      if (!this.mFilterTables.containsKey(str)){
        localFilterTable = new FilterTable(this.FilterTypeStep, this.FilterTypeStep, this.FilterTypeStep);
        localFilterTable.setFilterTable(paramFilterType.mType);
        this.mFilterTables.put(str, localFilterTable);
      } else {
      localFilterTable = (FilterTable)this.mFilterTables.get(str);
      }
      l = localFilterTable.getHandle();
      }
    return l;
  }


  /**
   * Every cached table is released before the map is cleared, so no table is left in the map after
   * release.
   */
  public void release()
  {
    Iterator localIterator = this.mFilterTables.values().iterator();
    while (localIterator.hasNext())
    {
      FilterTable localFilterTable = (FilterTable)localIterator.next();
      localFilterTable.release();
    }
    this.mFilterTables.clear();
  }

  public enum FilterTableType
  {
    /**
     * Type codes restart at 1 for the SECOND series, so getType is not unique: MAROON and
     * SECOND_MOON are both 1. The cache is keyed by constant name, so this does not mix up their
     * tables.
     */
    FILTER_TABLE_TYPE_NONE(0, "无", "Original", R.drawable.filtertable_rgb_original), FILTER_TABLE_TYPE_MAROON(1, "茶色", "Maroon", R.drawable.filtertable_rgb_old_maroon), FILTER_TABLE_TYPE_BW(2, "黑白", "Black&White", R.drawable.filtertable_rgb_old_bw), FILTER_TABLE_TYPE_FILM(3, "菲林", "Film", R.drawable.filtertable_rgb_old_film), FILTER_TABLE_TYPE_OXIDIZATION(4, "氧化", "Oxidization", R.drawable.filtertable_rgb_old_oxidization), FILTER_TABLE_TYPE_ABSINTHEGREEN(5, "艾绿", "Absinthe green", R.drawable.filtertable_rgb_old_absinthe_green), FILTER_TABLE_TYPE_LILAC(6, "雪青", "Lilac", R.drawable.filtertable_rgb_old_lilac), FILTER_TABLE_TYPE_AZURE(7, "蔚蓝", "Azure", R.drawable.filtertable_rgb_old_azure), FILTER_TABLE_TYPE_VIRID(8, "碧绿", "Virid", R.drawable.filtertable_rgb_old_virid), FILTER_TABLE_TYPE_WOOD(9, "硬木", "Wood", R.drawable.filtertable_rgb_old_wood), FILTER_TABLE_TYPE_OLIVEYELLOW(10, "秋香", "Olive yellow", R.drawable.filtertable_rgb_old_olive_yellow), FILTER_TABLE_TYPE_PALEBLUE(11, "月白", "Pale blue", R.drawable.filtertable_rgb_old_pale_blue), FILTER_TABLE_TYPE_BROWNISHYELLOW(12, "棕黄", "Brownish yellow", R.drawable.filtertable_rgb_old_brownish_yellow), FILTER_TABLE_TYPE_SUNNY(13, "晴朗", "Sunny", R.drawable.filtertable_rgb_old_sunny), FILTER_TABLE_TYPE_SECOND_MOON(1, "月色", "Moon", R.drawable.filtertable_rgb_second_moon), FILTER_TABLE_TYPE_SECOND_BW(2, "黑白", "B&W", R.drawable.filtertable_rgb_second_bw), FILTER_TABLE_TYPE_SECOND_INK(3, "浓墨", "Ink", R.drawable.filtertable_rgb_second_ink), FILTER_TABLE_TYPE_SECOND_DEW(4, "露草", "Dew", R.drawable.filtertable_rgb_second_dew), FILTER_TABLE_TYPE_SECOND_AQUA(5, "水色", "Aqua", R.drawable.filtertable_rgb_second_aqua), FILTER_TABLE_TYPE_SECOND_VINE(6, "枯藤", "Vine", R.drawable.filtertable_rgb_second_vine), FILTER_TABLE_TYPE_SECOND_SKY(7, "天蓝", "Sky", R.drawable.filtertable_rgb_second_sky), FILTER_TABLE_TYPE_SECOND_CLOUDY(8, "阴天", "Cloudy", R.drawable.filtertable_rgb_second_cloudy), FILTER_TABLE_TYPE_SECOND_MAROON(9, "茶色", "Maroon", R.drawable.filtertable_rgb_second_maroon), FILTER_TABLE_TYPE_SECOND_PEACH(10, "桃色", "Peach", R.drawable.filtertable_rgb_second_peach), FILTER_TABLE_TYPE_SECOND_SUNNY(11, "葵花", "Sunny", R.drawable.filtertable_rgb_second_sunny), FILTER_TABLE_TYPE_SECOND_LILAC(12, "淡紫", "Lilac", R.drawable.filtertable_rgb_second_lilac), FILTER_TABLE_TYPE_SECOND_JADE(13, "翡翠", "Jade", R.drawable.filtertable_rgb_second_jade), FILTER_TABLE_TYPE_SECOND_WOOD(14, "沉香", "Wood", R.drawable.filtertable_rgb_second_wood), FILTER_TABLE_TYPE_SECOND_ORANGE(15, "橘子", "Orange", R.drawable.filtertable_rgb_second_orange), FILTER_TABLE_TYPE_SECOND_ASH(16, "灰青", "Ash", R.drawable.filtertable_rgb_second_ash);

    private String mNameCN;
    private String mNameEN;
    private int mType;
    private int mResource;

    private FilterTableType(int type,String paramString,String nameen,int res)
    {
      this.mType = type;
      this.mResource=res;
      this.mNameCN=paramString;
      this.mNameEN=nameen;
    }

    /**
     * Returns the English name; the cache key is the constant name.
     */
    public String getName()
    {
  	return this.mNameEN;
    }

    /**
     * The drawable id that getFilterTableObject decodes into the table.
     */
    public int getResource() { return this.mResource; }

    public int getType()
    {
      return this.mType;
    }
  }

  public enum FilterType
  {
    FILTER_TYPE_NONE(0, "无", "NONE"),
    FILTER_TYPE_MAROON(1, "茶色", "MAROON"),
    FILTER_TYPE_BW(2, "黑白", "BW"),
    FILTER_TYPE_FILM(3, "菲林", "FILM"),
    FILTER_TYPE_OXIDIZE(4, "氧化", "OXIDIZE"),
    FILTER_TYPE_LEAF(5, "艾绿", "LEAF"),
    FILTER_TYPE_VIOLET(6, "雪青", "VIOLET"),
    FILTER_TYPE_LIGHT_YELLOW(7, "缃色", "YELLOW"),
    FILTER_TYPE_AZURE(8, "蔚蓝", "AZURE"),
    FILTER_TYPE_VIRIDITY(9, "碧绿", "VIRIDITY"),
    FILTER_TYPE_WOOD(10, "硬木", "WOOD"),
    FILTER_TYPE_PALE_GREEN(11, "水染", "GREEN"),
    FILTER_TYPE_FADING(12, "褪色", "FADING "),
    FILTER_TYPE_CORNFIED(13, "麦田", "CORNFIED "),
    FILTER_TYPE_OLIVE_YELLOW(14, "秋香", "OLIVE_YELLOW"),
    FILTER_TYPE_TOY(15, "玩具", "TOY"),
    FILTER_TYPE_PALE_BLUE(16, "月白", "BLUE"),
    FILTER_TYPE_CLAY_BANK(17, "棕黄", "BANK"),
    FILTER_TYPE_SUNNY(18, "晴朗", "SUNNY ");
    
     private String mNameCN;
     private String mNameEN;

     /**
      * Package-private, and read directly by getFilterTableObject to build the table.
      */
     int mType;

    private FilterType(int type,String paramString,String nameen)
    {
      this.mType = type;
      this.mNameCN=paramString;
      this.mNameEN=nameen;
    }

    public String getName()
    {
  	return this.mNameEN;
    }

    public int getType()
    {
      return this.mType;
    }
  }
}
