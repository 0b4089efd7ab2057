/*
 * Maps the current device model to a fixed pixel-density figure. The model is read once and
 * compared case-insensitively against a chain of known names, and the first match decides the
 * result. For a few models the figure is scaled linearly by the given width, or swapped for
 * another value at specific widths. A model that is not listed, or that cannot be read, gets the
 * default at the end.
 */
package app.display;

import android.util.Log;

import app.device.DeviceUtils;

public class PpiLookup {
    /** Returns the screen density for known device models, scaled by width where needed. */
    public static float getPpi(int widthPixels) {
        String model;
        // If the model cannot be read, model stays null. equalsIgnoreCase(null) is false, so no
        // model matches and the method returns the default at the end.
        try {
            model = DeviceUtils.getFlymeModel();
        } catch (Exception e) {
            e.printStackTrace();
            model = null;
        }
        // Logged before any matching, so the log shows the inputs even when the default is
        // returned.
        Log.d("PpiCreator", "getPpi: model=" + model + "; widthPixels = " + widthPixels);
        if ("m1891".equalsIgnoreCase(model)) {
            return 493.6487f;
        }
        if ("m2468".equalsIgnoreCase(model)) {
            return 449.2929f;
        }
        // Shared by the m2481 and m2392 branches as the value returned when the width is not one
        // of their listed widths.
        final float BAIXING_PPI = 511.4569f;
        if ("m2481".equalsIgnoreCase(model)) {
            // Only the exact width 912 selects the lower figure; any other width, 1080 included,
            // returns BAIXING_PPI for this model.
            if (widthPixels == 912) {
                return 340.9712f;
            }
            return BAIXING_PPI;
        } else if ("m2461".equalsIgnoreCase(model)) {
            return 394.5285f;
        } else {
            if ("a02".equalsIgnoreCase(model) || "m85".equalsIgnoreCase(model) || "m1852".equalsIgnoreCase(model) || "a01".equalsIgnoreCase(model)) {
                return 401.0f;
            }
            if ("m75".equalsIgnoreCase(model)) {
                return 417.7398f;
            }
            if ("m76".equalsIgnoreCase(model)) {
                return 542.8086f;
            }
            if ("m80".equalsIgnoreCase(model)) {
                return 423.3741f;
            }
            if ("m86".equalsIgnoreCase(model)) {
                return 386.62f;
            }
            if ("m2091".equalsIgnoreCase(model) || "m2081".equalsIgnoreCase(model)) {
                return 390.0f;
            }
            if ("m2191".equalsIgnoreCase(model) || "m2192".equalsIgnoreCase(model)) {
                // Density scales in proportion to width around a 1080-pixel reference: a width of
                // 1440 gives 1440 × 393.85 / 1080 ≈ 525.13, and 720 gives about 262.57. A width of
                // 0 returns 0.
                if (widthPixels != 1080) {
                    return (widthPixels * 393.85f) / 1080.0f;
                }
                return 393.85f;
            } else if ("m2181".equalsIgnoreCase(model) || "m2182".equalsIgnoreCase(model)) {
                // Same proportional scaling with 421.0 at 1080 pixels, so a width of 1440 gives
                // about 561.33.
                if (widthPixels != 1080) {
                    return (widthPixels * 421.0f) / 1080.0f;
                }
                return 421.0f;
            } else if ("m88".equalsIgnoreCase(model)) {
                return 293.72095f;
            } else {
                if ("m91".equalsIgnoreCase(model) || "u15".equalsIgnoreCase(model)) {
                    return 402.0f;
                }
                if ("m96".equalsIgnoreCase(model) || "9690".equalsIgnoreCase(model)) {
                    return 515.3f;
                }
                if ("m1611".equalsIgnoreCase(model) || "m1711".equalsIgnoreCase(model) || "m1712".equalsIgnoreCase(model) || "m1813".equalsIgnoreCase(model)) {
                    return 282.4239f;
                }
                if ("m1710".equalsIgnoreCase(model)) {
                    return 293.72f;
                }
                if ("m1792".equalsIgnoreCase(model) || "m1792l".equalsIgnoreCase(model)) {
                    return 423.635f;
                }
                if ("m1793".equalsIgnoreCase(model)) {
                    return 518.0f;
                }
                if ("m1851".equalsIgnoreCase(model)) {
                    return 403.1641f;
                }
                if ("m1871".equalsIgnoreCase(model)) {
                    return 403.4628f;
                }
                if ("m1872".equalsIgnoreCase(model) || "m1882".equalsIgnoreCase(model) || "741".equalsIgnoreCase(model)) {
                    return 401.822f;
                }
                if ("m1881".equalsIgnoreCase(model)) {
                    return 403.5285f;
                }
                if ("m1892".equalsIgnoreCase(model)) {
                    return 374.64f;
                }
                if ("mx3".equalsIgnoreCase(model)) {
                    return 411.59f;
                }
                if ("s25".equalsIgnoreCase(model) || "2555".equalsIgnoreCase(model)) {
                    return 367.15f;
                }
                if ("u10".equalsIgnoreCase(model) || "y15".equalsIgnoreCase(model)) {
                    return 295.0f;
                }
                if ("m1816".equalsIgnoreCase(model) || "m1811".equalsIgnoreCase(model)) {
                    return 282.0f;
                }
                if ("m2172".equalsIgnoreCase(model)) {
                    return 394.57f;
                }
                if ("m2391".equalsIgnoreCase(model)) {
                    // Scaled like the branches above around 1080 pixels; a width of 1440 gives
                    // about 515.28.
                    if (widthPixels != 1080) {
                        return (widthPixels * 386.4619f) / 1080.0f;
                    }
                    return 386.4619f;
                } else if ("m2381".equalsIgnoreCase(model)) {
                    // Same scaling; a width of 1440 gives about 535.74.
                    if (widthPixels != 1080) {
                        return (widthPixels * 401.8024f) / 1080.0f;
                    }
                    return 401.8024f;
                } else if ("m2392".equalsIgnoreCase(model)) {
                    // Unlike the m2481 branch, both 912 and 1080 select the lower figure here;
                    // other widths get BAIXING_PPI.
                    if (widthPixels == 912 || widthPixels == 1080) {
                        return 340.9712f;
                    }
                    return BAIXING_PPI;
                } else if ("m2431".equalsIgnoreCase(model)) {
                    return 450.422f;
                } else {
                    if ("m2521".equalsIgnoreCase(model)) {
                        return 396.2586f;
                    }
                    // These two models are detected by DeviceUtils helpers, not by the model
                    // variable read above, so their outcome does not depend on that string.
                    if (DeviceUtils.isModelM2531()) {
                        return 439.928f;
                    }
                    if (DeviceUtils.isModelM2582()) {
                        return 460.2623f;
                    }
                    // Default for every model not matched above, including a null model.
                    return 400.5285f;
                }
            }
        }
    }
}
