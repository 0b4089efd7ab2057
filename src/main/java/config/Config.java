/*
 * Hands out typed configuration values by reading fixed integer slots from one static ConfigSource
 * and falling back to a default when nothing usable is there. setSource installs the source that
 * every getter reads, so until it is called each getter returns "", 0.0, 0L or false. Each getter
 * checks for a missing source, looks up its own slot and accepts the result only when it has the
 * expected boxed type, so a wrong type gives the same default as a missing value.
 */
package config;

public class Config
{

    public Config()
    {
    }

    /**
     * Returns the String in slot 4, or "" when no source is set or the slot holds anything else;
     * the getters below follow the same pattern with their own slot numbers.
     */
    public static String getStringSlot4()
    {
        // Checked first so a getter can be called before setSource without throwing.
        if(source == null)
            return "";
        Object obj = source.lookup(4);
        // instanceof is also false for a null lookup result, so a missing entry falls through to
        // "".
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    public static String getStringSlot18()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(18);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    public static String getStringSlot17()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(17);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    public static String getStringSlot19()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(19);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    public static String getStringSlot9()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(9);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    public static String getStringSlot10()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(10);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    public static String getStringSlot7()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(7);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    public static String getStringSlot8()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(8);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    /**
     * Only a boxed Double counts; a Float or Integer in slot 12 fails the instanceof test and
     * yields 0.0.
     */
    public static double getDoubleSlot12()
    {
        if(source == null)
            return 0.0D;
        Object obj = source.lookup(12);
        if(obj instanceof Double)
            return ((Double)obj).doubleValue();
        else
            return 0.0D;
    }

    public static double getDoubleSlot11()
    {
        if(source == null)
            return 0.0D;
        Object obj = source.lookup(11);
        if(obj instanceof Double)
            return ((Double)obj).doubleValue();
        else
            return 0.0D;
    }

    /**
     * Only a boxed Long is accepted, so an Integer 13 stored in this slot returns 0L, not 13.
     */
    public static long getLongSlot13()
    {
        if(source == null)
            return 0L;
        Object obj = source.lookup(13);
        if(obj instanceof Long)
            return ((Long)obj).longValue();
        else
            return 0L;
    }

    public static String getStringSlot5()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(5);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    public static String getStringSlot2()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(2);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    /**
     * Unlike the other String getters, this one removes line breaks from the value before
     * returning it.
     */
    public static String getStringSlot6()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(6);
        // Both characters are removed wherever they occur, so "ab\r\ncd" comes back as "abcd".
        if(obj instanceof String)
            return ((String)obj).replace("\n", "").replace("\r", "");
        else
            return "";
    }

    public static String getStringSlot14()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(14);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    public static String getStringSlot15()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(15);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    public static String getStringSlot16()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(16);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    public static String getStringSlot1()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(1);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    public static String getStringSlot3()
    {
        if(source == null)
            return "";
        Object obj = source.lookup(3);
        if(obj instanceof String)
            return (String)obj;
        else
            return "";
    }

    /**
     * Returns false both for a stored false and for a missing or non-Boolean value, so callers
     * cannot tell these apart.
     */
    public static boolean getBooleanSlot21()
    {
        if(source == null)
            return false;
        Object obj = source.lookup(21);
        if(obj instanceof Boolean)
            return ((Boolean)obj).booleanValue();
        else
            return false;
    }

    /**
     * Replaces the source for every getter at once; passing null makes all getters return their
     * defaults again.
     */
    public static void setSource(ConfigSource p_source)
    {
        source = p_source;
    }

    /**
     * Static and shared by all getters; Config instances hold no state of their own.
     */
    private static ConfigSource source;
}
