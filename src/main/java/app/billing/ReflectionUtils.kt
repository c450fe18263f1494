/*
 * Wraps class lookup, method lookup and reflective calls so that absent optional classes or
 * methods give null. A class and method found here are passed together to invokeMethod, which
 * casts the receiver to that class before invoking.
 */
package app.billing

import android.content.Context
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Every lookup returns null instead of throwing; only unexpected throwables are reported to
 * CrashShieldHandler.
 */
object ReflectionUtils {
    @JvmStatic
    fun findClass(str: String): Class<*>? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionUtils::class.java)) return null
        return try {
            // Uses the class loader of this code, unlike findClassFromContext, which asks the
            // given context's loader.
            Class.forName(str)
        } catch (ignored: ClassNotFoundException) {
            null
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionUtils::class.java)
            null
        }
    }

    @JvmStatic
    fun findClassFromContext(context: Context, str: String): Class<*>? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionUtils::class.java)) return null
        return try {
            context.classLoader.loadClass(str)
        } catch (ignored: ClassNotFoundException) {
            null
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionUtils::class.java)
            null
        }
    }

    @JvmStatic
    fun findDeclaredMethod(cls: Class<*>, str: String, vararg clsArr: Class<*>?): Method? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionUtils::class.java)) return null
        return try {
            // Sees methods of any access level, but only those declared on cls itself, not
            // inherited ones.
            cls.getDeclaredMethod(str, *clsArr)
        } catch (ignored: NoSuchMethodException) {
            null
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionUtils::class.java)
            null
        }
    }

    @JvmStatic
    fun findMethod(cls: Class<*>, str: String, vararg clsArr: Class<*>?): Method? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionUtils::class.java)) return null
        return try {
            // Sees only public methods, including inherited ones.
            cls.getMethod(str, *clsArr)
        } catch (ignored: NoSuchMethodException) {
            null
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionUtils::class.java)
            null
        }
    }

    @JvmStatic
    fun invokeMethod(cls: Class<*>, method: Method, obj: Any?, vararg objArr: Any?): Any? {
        if (CrashShieldHandler.isObjectCrashing(ReflectionUtils::class.java)) return null
        return try {
            // A null receiver is passed through for static methods. A receiver that is not a cls
            // instance makes cast throw ClassCastException, which the outer catch reports and
            // turns into null.
            val mObj = if (obj != null) cls.cast(obj) else obj
            try {
                // A null result is ambiguous: the method may have returned null or void, been
                // inaccessible, or thrown, because InvocationTargetException is swallowed here.
                method.invoke(mObj, *objArr)
            } catch (ignored: IllegalAccessException) {
                null
            } catch (ignored: InvocationTargetException) {
                null
            }
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, ReflectionUtils::class.java)
            null
        }
    }
}
