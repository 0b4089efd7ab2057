/*
 * Drives the device's breathe-type lights through the platform LightsManager, reading vendor
 * constants and calling hidden methods by reflection. Constants are loaded and the colour table is
 * filled once, when the object is first used. openWithColor and openRainbow both funnel into
 * internalOpen, which builds a request for the breathe lights and sends it through one shared
 * session. That session is opened lazily on the first request and reused until close() drops it.
 * isBreatheSupported caches a vendor feature flag separately.
 */
package app.lights

import android.content.Context
import android.graphics.Color
import android.hardware.lights.Light
import android.hardware.lights.LightState
import android.hardware.lights.LightsRequest
import android.hardware.lights.LightsManager
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import app.device.ReflectHelper
import app.reflect.ReflectionHelper

/**
 * 彩灯控制器
 * */
object LightsHelper {
    private const val TAG = "LightsHelper"

    /**
     * Shared by every open call; non-null from the first successful internalOpen until close().
     */
    private var session: LightsManager.LightsSession? = null
    private var sessionActive = false
    /**
     * Null means not yet checked; filled once by isBreatheSupported and then reused.
     */
    private var breatheSupported: Boolean? = null

    /**
     * These four values stay -1 when the platform class lacks the field or the read fails.
     */
    private var breatheLightType: Int = -1
    private var flashlightPriority: Int = -1
    private var pureEffectId: Int = -1
    private var rainbowEffectId: Int = -1

    // debug only
    private var lastEffectName: String = ""

    /**
     * Maps each accepted full-opacity palette colour to the dimmer colour actually sent to the
     * light; only these 8 keys can be shown by openWithColor.
     */
    private val colorMap = mutableMapOf<Int, Int>()

    /**
     * Runs on first access to the object, so the constants are ready before any open call.
     */
    init {
        loadLightConstants()
        // 初始化颜色转切换参数,切换参数是个固定值
        colorMap[Color.parseColor("#FFFF5757")] = Color.argb(63, 127, 0, 0)
        colorMap[Color.parseColor("#FFFF833E")] = Color.argb(63, 255, 31, 0)
        colorMap[Color.parseColor("#FFFFF066")] = Color.argb(63, 255, 127, 0)
        colorMap[Color.parseColor("#FFF051E0")] = Color.argb(63, 127, 0, 31)
        colorMap[Color.parseColor("#FF59E742")] = Color.argb(63, 0, 127, 0)
        colorMap[Color.parseColor("#FF50F0F2")] = Color.argb(63, 63, 255, 255)
        colorMap[Color.parseColor("#FF26CBFF")] = Color.argb(63, 0, 127, 255)
        colorMap[Color.parseColor("#FFC13DFF")] = Color.argb(63, 127, 0, 127)
    }

    /**
     * Failed reads leave -1, because readIntField swallows its own errors.
     */
    private fun loadLightConstants() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                breatheLightType = readIntField(Light::class.java, "LIGHT_TYPE_BREATHE")
                Log.i(TAG, "LIGHT_TYPE_BREATHE = $breatheLightType")

                flashlightPriority = readIntField(Light::class.java, "SESSION_PRIORITY_FLASHLIGHT")
                Log.i(TAG, "SESSION_PRIORITY_NOTIFICATION = $flashlightPriority")

                pureEffectId = readIntField(LightState::class.java, "EFFECT_ID_PURE")
                Log.i(TAG, "EFFECT_ID_PURE = $pureEffectId")

                rainbowEffectId = readIntField(LightState::class.java, "EFFECT_ID_RAINBOW")
                Log.i(TAG, "EFFECT_ID_RAINBOW = $rainbowEffectId")
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "Get field failed!")
            }
        }
    }

    /**
     * Formats only the RGB channels as lowercase hex; for example argb(63, 127, 0, 0) gives
     * "#7f0000" and the alpha is dropped.
     */
    private fun colorToHex(color: Int): String {
        return StringBuffer()
            .append("#")
            .append("%02x".format(Color.red(color)))
            .append("%02x".format(Color.green(color)))
            .append("%02x".format(Color.blue(color)))
            .toString()
    }

    /**
     * Reads a static int field; the object passed to get is ignored for static fields. Returns -1
     * on any failure.
     */
    private fun readIntField(clazz: Class<*>, fieldName: String): Int {
        try {
            return ReflectionHelper.forClass(clazz).field(fieldName).unwrap().get(clazz) as Int
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun internalOpen(context: Context, effectId: Int, brightness: Int, color: Int) {
        lastEffectName = when (effectId) {
            pureEffectId -> {
                "EFFECT_ID_PURE"
            }
            rainbowEffectId -> {
                "EFFECT_ID_RAINBOW"
            }
            else -> {
                "EFFECT_ID_RAINBOW"
            }
        }
        // Only pure shows its own label; any other id is logged as rainbow.
        val effectLabel = if (effectId == pureEffectId) "pure" else "rainbow"
        Log.i(TAG, "internalOpen(effectId=${effectId}($effectLabel),brightness${brightness},color=${color}(${colorToHex(color)}))")
        val service = context.getSystemService<LightsManager>(LightsManager::class.java)
        val availableLights = service.lights
        val builder = LightsRequest.Builder()
        // Only lights whose type equals the breathe constant are added; if none match, an empty
        // request is still sent.
        for (lightItem in availableLights) {
            if (lightItem.type == breatheLightType) {
                // 呼吸灯
                val stateBuilder = LightState.Builder()
                if (effectId == pureEffectId) {
                    // 只有纯色渐变的时候，颜色才会生效
                    stateBuilder.setColor(color)
                }
                applyEffectId(stateBuilder, effectId)
                applyBrightness(stateBuilder, brightness)
                val state = stateBuilder.build()
                Log.i(TAG, "setColor $state")
                builder.addLight(lightItem, state)
            }
        }

        // Reuses the open session so repeated calls update the same lights rather than opening a
        // new session each time.
        if (session == null) {
            session = openSession(service, flashlightPriority)
        }
        session?.requestLights(builder.build())
        sessionActive = true
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun openSession(
        lightsManager: LightsManager,
        priority: Int
    ): LightsManager.LightsSession {
        // Calls openSession(int) reflectively so a priority value can be passed.
        return ReflectionHelper.forObject(lightsManager)
            .method("openSession", Int::class.javaPrimitiveType)
            .invoke(lightsManager, priority) as LightsManager.LightsSession
    }

    /**
     * Both setters are invoked by reflection on the builder, and their return values are ignored.
     */
    private fun applyBrightness(builder: LightState.Builder, brightness: Int) {
        ReflectionHelper.forObject(builder)
            .method("setBrightness", Int::class.javaPrimitiveType)
            .invoke(builder, brightness)
    }

    private fun applyEffectId(builder: LightState.Builder, effectId: Int) {
        ReflectionHelper.forObject(builder)
            .method("setEffectId", Int::class.javaPrimitiveType)
            .invoke(builder, effectId)
    }

    /**
     * Does nothing when no session is open. Clearing the field makes the next open call create a
     * new session.
     */
    fun close() {
        Log.i(TAG, "close")
        if (session != null) {
            session!!.close()
            session = null
            sessionActive = false
        }
    }

    /**
     * 判断设备是否支持呼吸灯
     * */
    fun isBreatheSupported(): Boolean {
        if (breatheSupported == null) {
            try {
                // Any failure, such as a missing class or field, is treated as unsupported and
                // cached.
                breatheSupported = ReflectHelper.forName("flyme.config.FlymeFeature")
                    .staticField("FLYME_LED_BREATHE_LIGHT") as Boolean?
                Log.i(TAG, "isSupportBreathingLight, reflect value = $breatheSupported")
            } catch (e: Exception) {
                breatheSupported = false
            }
        }
        return breatheSupported!!
    }

    fun openWithColor(context: Context, color: Int, brightness: Int) {
        // Alpha is masked out, so any input alpha matches the same table key.
        val r = (color and 0x00FF0000).shr(16)
        val g = (color and 0x0000FF00).shr(8)
        val b = (color and 0x000000FF)

        // Example: 0xFFFF5757 gives r=255, g=87, b=87, which rebuilds key #FFFF5757 and maps to
        // argb(63, 127, 0, 0).
        var changeTo = colorMap[Color.argb(255, r, g, b)]
        if (changeTo == null) {
            Log.i(TAG, "color is null try again")
            changeTo = colorMap[Color.argb(255, r, g, b)]
        }
        // Colours outside the table are ignored, and nothing is sent to the light.
        if (changeTo == null) {
            Log.i(TAG, "color is null after try again return")
            return
        }

        val xr = (changeTo and 0x00FF0000).shr(16)
        val xg = (changeTo and 0x0000FF00).shr(8)
        val xb = (changeTo and 0x000000FF)
        // The mapped RGB is kept and brightness becomes the alpha; for the example above this
        // gives argb(brightness, 127, 0, 0).
        val xcolor = Color.argb(brightness, xr, xg, xb)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            internalOpen(context, pureEffectId, brightness, xcolor)
        }
    }

    /**
     * White is passed, but internalOpen sets a colour only for the pure effect.
     */
    fun openRainbow(context: Context, brightness: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            internalOpen(context, rainbowEffectId, brightness, Color.WHITE)
        }
    }
}
