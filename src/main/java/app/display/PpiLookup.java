package app.display;

import android.util.Log;

import app.device.DeviceUtils;

public class PpiLookup {
    /** Returns the screen density for known device models, scaled by width where needed. */
    public static float getPpi(int i) {
        String str;
        // If the model cannot be read, str stays null. equalsIgnoreCase(null) is false, so no
        // model matches and the method returns the default at the end.
        try {
            str = DeviceUtils.getFlymeModel();
        } catch (Exception e) {
            e.printStackTrace();
            str = null;
        }
        Log.d("PpiCreator", "getPpi: model=" + str + "; widthPixels = " + i);
        if ("m1891".equalsIgnoreCase(str)) {
            return 493.6487f;
        }
        if ("m2468".equalsIgnoreCase(str)) {
            return 449.2929f;
        }
        // This value is shared by the m2481 and m2392 branches as their fallback for widths not
        // listed.
        final float BAIXING_PPI = 511.4569f;
        if ("m2481".equalsIgnoreCase(str)) {
            // For m2481, only width 912 gets the lower density. Every other width gets the shared
            // value.
            if (i == 912) {
                return 340.9712f;
            }
            return BAIXING_PPI;
        } else if ("m2461".equalsIgnoreCase(str)) {
            return 394.5285f;
        } else {
            if ("a02".equalsIgnoreCase(str) || "m85".equalsIgnoreCase(str) || "m1852".equalsIgnoreCase(str) || "a01".equalsIgnoreCase(str)) {
                return 401.0f;
            }
            if ("m75".equalsIgnoreCase(str)) {
                return 417.7398f;
            }
            if ("m76".equalsIgnoreCase(str)) {
                return 542.8086f;
            }
            if ("m80".equalsIgnoreCase(str)) {
                return 423.3741f;
            }
            if ("m86".equalsIgnoreCase(str)) {
                return 386.62f;
            }
            if ("m2091".equalsIgnoreCase(str) || "m2081".equalsIgnoreCase(str)) {
                return 390.0f;
            }
            if ("m2191".equalsIgnoreCase(str) || "m2192".equalsIgnoreCase(str)) {
                if (i != 1080) {
                    // Density scales linearly with width relative to 1080. For example, width 1440
                    // gives 1440 × 393.85 / 1080 ≈ 525.13. The 1080 branch returns the same figure
                    // without the division.
                    return (i * 393.85f) / 1080.0f;
                }
                return 393.85f;
            } else if ("m2181".equalsIgnoreCase(str) || "m2182".equalsIgnoreCase(str)) {
                if (i != 1080) {
                    return (i * 421.0f) / 1080.0f;
                }
                return 421.0f;
            } else if ("m88".equalsIgnoreCase(str)) {
                return 293.72095f;
            } else {
                if ("m91".equalsIgnoreCase(str) || "u15".equalsIgnoreCase(str)) {
                    return 402.0f;
                }
                if ("m96".equalsIgnoreCase(str) || "9690".equalsIgnoreCase(str)) {
                    return 515.3f;
                }
                if ("m1611".equalsIgnoreCase(str) || "m1711".equalsIgnoreCase(str) || "m1712".equalsIgnoreCase(str) || "m1813".equalsIgnoreCase(str)) {
                    return 282.4239f;
                }
                if ("m1710".equalsIgnoreCase(str)) {
                    return 293.72f;
                }
                if ("m1792".equalsIgnoreCase(str) || "m1792l".equalsIgnoreCase(str)) {
                    return 423.635f;
                }
                if ("m1793".equalsIgnoreCase(str)) {
                    return 518.0f;
                }
                if ("m1851".equalsIgnoreCase(str)) {
                    return 403.1641f;
                }
                if ("m1871".equalsIgnoreCase(str)) {
                    return 403.4628f;
                }
                if ("m1872".equalsIgnoreCase(str) || "m1882".equalsIgnoreCase(str) || "741".equalsIgnoreCase(str)) {
                    return 401.822f;
                }
                if ("m1881".equalsIgnoreCase(str)) {
                    return 403.5285f;
                }
                if ("m1892".equalsIgnoreCase(str)) {
                    return 374.64f;
                }
                if ("mx3".equalsIgnoreCase(str)) {
                    return 411.59f;
                }
                if ("s25".equalsIgnoreCase(str) || "2555".equalsIgnoreCase(str)) {
                    return 367.15f;
                }
                if ("u10".equalsIgnoreCase(str) || "y15".equalsIgnoreCase(str)) {
                    return 295.0f;
                }
                if ("m1816".equalsIgnoreCase(str) || "m1811".equalsIgnoreCase(str)) {
                    return 282.0f;
                }
                if ("m2172".equalsIgnoreCase(str)) {
                    return 394.57f;
                }
                if ("m2391".equalsIgnoreCase(str)) {
                    if (i != 1080) {
                        return (i * 386.4619f) / 1080.0f;
                    }
                    return 386.4619f;
                } else if ("m2381".equalsIgnoreCase(str)) {
                    if (i != 1080) {
                        return (i * 401.8024f) / 1080.0f;
                    }
                    return 401.8024f;
                } else if ("m2392".equalsIgnoreCase(str)) {
                    // For m2392, both 912 and 1080 map to the lower density, unlike m2481 where
                    // only 912 does.
                    if (i == 912 || i == 1080) {
                        return 340.9712f;
                    }
                    return BAIXING_PPI;
                } else if ("m2431".equalsIgnoreCase(str)) {
                    return 450.422f;
                } else {
                    if ("m2521".equalsIgnoreCase(str)) {
                        return 396.2586f;
                    }
                    // These two models are detected through helper checks rather than the model
                    // string. They are reached only after every named model has failed to match.
                    if (DeviceUtils.isModelM2531()) {
                        return 439.928f;
                    }
                    if (DeviceUtils.isModelM2582()) {
                        return 460.2623f;
                    }
                    // This default applies to unknown models and to a model that could not be
                    // read.
                    return 400.5285f;
                }
            }
        }
    }
}
