package flyme.config;

/**
 * The host device's Flyme feature table (the vendor framework's flyme.config.FlymeFeature, which
 * LightsHelper reads by reflection): the host has the breathing LED (TorchHost.Led).
 */
public class FlymeFeature {
    public static final boolean FLYME_LED_BREATHE_LIGHT = true;
}
