/*
 * Activity recreation: the lifecycle callbacks that hold the recreated activity's token, and
 * ActivityThread's stop methods, found by reflection.
 */
package recreation

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.IBinder
import java.lang.reflect.Method

/**
 * All seven lifecycle callbacks leave the activity and token untouched; token starts null and
 * changes only when a caller assigns it.
 */
class RecreationCallbacks(val activity: Activity) : Application.ActivityLifecycleCallbacks {
    var token: Any? = null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

object ActivityRecreation {
    /**
     * Loaded by name when the object first initializes; if the class is absent, Class.forName
     * throws and initialization fails.
     */
    private val activityThread = Class.forName("android.app.ActivityThread")

    /**
     * performStopActivity(IBinder, boolean, String), or null where this Android lacks it.
     */
    val stopMethodWithReason: Method? =
        try {
            // This variant appends a String to the parameters; NoSuchMethodException becomes null
            // so that initialization still succeeds.
            stopMethod(String::class.java)
        } catch (e: NoSuchMethodException) {
            null
        }

    /**
     * The two-parameter lookup runs on first read, so a missing method throws there and not when
     * the object initializes.
     */
    val stopMethod: Method by lazy { stopMethod() }

    /**
     * The boolean must be the primitive type to match the declared signature, and isAccessible
     * allows invoking the method whatever its access modifier.
     */
    private fun stopMethod(vararg more: Class<*>) =
        activityThread.getDeclaredMethod("performStopActivity", IBinder::class.java, Boolean::class.javaPrimitiveType, *more)
            .apply { isAccessible = true }
}
