/*
 * Reads and changes Android subscription settings: lookup by ICCID, the default data subscription,
 * mobile data, roaming and the operator brand override. Most methods first check the SDK level, a
 * null context or a negative subId. Failures inside their try blocks are caught as Throwable and
 * logged, so callers get -1, null, false or nothing rather than an exception. Hidden
 * SubscriptionManager and TelephonyManager methods are reached by reflection, several with the
 * Binder calling identity cleared. Lookups go through getEmbeddedSubscriptionList, which falls
 * back to getAllSubscriptionInfoList.
 */
package app.util2;

import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TelephonyUtil {

    private static final String TAG = "TelephonyUtil";


    /**
     * Returns -1 below Android N, where this static getter is missing, or when the call throws;
     * otherwise it returns the platform value unchecked.
     */
    public static int getDefaultDataSubId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return -1;

        int defaultDataSubId = -1;
        try {
            defaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        } catch (Throwable e) {
            LogUtil.errorWithStack(TAG, "getDefaultDataSubscriptionId", e);
        }

        LogUtil.debug(TAG, String.format(Locale.ENGLISH, "getDefaultDataSubscriptionId: %d", defaultDataSubId));
        return defaultDataSubId;
    }

    /**
     * Returns the id of the first subscription whose ICCID equals the argument exactly, or -1. The
     * list is null below Android P, so this returns -1 there too, despite the weaker guard.
     */
    public static int getSubIdByIccid(Context context, String iccid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return -1;

        // The trim only serves the blank check; a value with surrounding spaces passes here but
        // then matches nothing.
        if (context == null || iccid == null || iccid.trim().isEmpty()) {
            LogUtil.error(TAG, "getSubIdByIccid: context or iccid is invalid");
            return -1;
        }

        int subId = -1;

        List<SubscriptionInfo> list = getEmbeddedSubscriptionList(context);
        if (list == null) {
            LogUtil.error(TAG, "getSubIdByIccid: embeddedSubscriptionList is null");
            return -1;
        }

        for (SubscriptionInfo info : list) {
            if (iccid.equals(info.getIccId())) {
                subId = info.getSubscriptionId();
                break;
            }
        }

        LogUtil.debug(TAG, String.format(Locale.ENGLISH,"getSubIdByIccid(%1s): %2d", CommonUtil.desensitize(iccid), subId));
        return subId;
    }

    /**
     * Calls the hidden no-argument getAllSubscriptionInfoList. Returns null on an old SDK, a null
     * context or any thrown error; an empty list is returned as is.
     */
    public static List<SubscriptionInfo> getAllSubscriptionInfoList(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return null;

        if (context == null) {
            LogUtil.error(TAG, "getAllSubscriptionInfoList: context is invalid");
            return null;
        }

        List<SubscriptionInfo> list = null;

        // The system service sees this process's identity instead of that of any IPC caller being
        // served; finally restores it even when reflection throws.
        long token = Binder.clearCallingIdentity();
        try {
            SubscriptionManager subscriptionManager =
                    (SubscriptionManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            Class[] classes = null;
            Method method = Class.forName("android.telephony.SubscriptionManager").getDeclaredMethod("getAllSubscriptionInfoList", classes);

            list = (List<SubscriptionInfo>)method.invoke(subscriptionManager, classes);
        } catch (Throwable e) {
            LogUtil.errorWithStack(TAG, "getAllSubscriptionInfoList", e);
        } finally {
            Binder.restoreCallingIdentity(token);
        }

        if (list == null) {
            LogUtil.debug(TAG, "getAllSubscriptionInfoList: allSubscriptionInfoList == null");
            return null;
        }

        LogUtil.debug(TAG, "getAllSubscriptionInfoList: " + list.size());
        return list;
    }


    /**
     * Calls the hidden setDefaultDataSubId(int), matched through Integer.TYPE. Failures are only
     * logged, so the closing info log is written whether or not the change happened.
     */
    public static void setDefaultDataSubId(Context context, int subId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return;

        if (context == null || !ValidationUtil.isValidSubId(subId)) {
            LogUtil.error(TAG, "setDefaultDataSubId: context or subId is invalid");
            return;
        }

        long token = Binder.clearCallingIdentity();
        try {
            SubscriptionManager subscriptionManager =
                    (SubscriptionManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            Method method = SubscriptionManager.class.getDeclaredMethod("setDefaultDataSubId", Integer.TYPE);
            method.invoke(subscriptionManager, subId);
        } catch (Throwable e) {
            LogUtil.errorWithStack(TAG, "setDefaultDataId", e);
        } finally {
            Binder.restoreCallingIdentity(token);
        }

        LogUtil.info(TAG, String.format(Locale.ENGLISH, "setDefaultDataId(subId: %1d)", subId));
    }


    /**
     * Needs Android O for the plain setDataEnabled(boolean). From S on, the reason-based setter
     * with the user reason is used instead.
     */
    public static void setDataEnabled(Context context, int subId, boolean enable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        if (context == null || !ValidationUtil.isValidSubId(subId)) {
            LogUtil.error(TAG, "setDataEnabled: context or subId is invalid");
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        long token = Binder.clearCallingIdentity();
        try {
            // This returns a new manager bound to subId, so the setter below acts on that
            // subscription.
            telephonyManager = telephonyManager.createForSubscriptionId(subId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyManager.setDataEnabledForReason(TelephonyManager.DATA_ENABLED_REASON_USER, enable);
            } else {
                telephonyManager.setDataEnabled(enable);
            }
        } catch (Throwable t) {
            LogUtil.errorWithStack(TAG, "setDataEnabled", t);
        } finally {
            Binder.restoreCallingIdentity(token);
        }

        LogUtil.info(TAG, String.format(Locale.ENGLISH, "setDataEnabled(subId: %1d, enable: %2b)", subId, enable));
    }


    /**
     * Returns what setOperatorBrandOverride reports, or false for an old SDK, invalid input or a
     * thrown exception.
     */
    public static boolean setOperatorBrandName(Context context, int subId, String name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return false;

        if (context == null || !ValidationUtil.isValidSubId(subId)) {
            LogUtil.error(TAG, "setOperatorBrandName: context or subId is invalid");
            return false;
        }

        TelephonyManager telephonyManager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        boolean result = false;

        long token = Binder.clearCallingIdentity();
        try {
            // Below N the override goes through the manager not bound to subId, so subId is only
            // validated and logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                telephonyManager = telephonyManager.createForSubscriptionId(subId);
            }

            result = telephonyManager.setOperatorBrandOverride(name);
        } catch (Throwable e) {
            LogUtil.errorWithStack(TAG, "setOperatorBrandName", e);
        } finally {
            Binder.restoreCallingIdentity(token);
        }

        LogUtil.info(TAG, String.format(Locale.ENGLISH, "setOperatorBrandName(subId: %1d, name: %2s): return %3b", subId, name, result));
        return result;
    }


    /**
     * There is no SDK guard and no identity clearing here. Boolean.TYPE matches the primitive
     * parameter of the hidden setter.
     */
    public static void setDataRoamingEnabled(Context context, int subId, boolean enable) {
        if (context == null || !ValidationUtil.isValidSubId(subId)) {
            LogUtil.error(TAG, "setDataRoamingEnabled: context or subId is invalid");
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                telephonyManager = telephonyManager.createForSubscriptionId(subId);
            }

            Method method = TelephonyManager.class.getDeclaredMethod("setDataRoamingEnabled", Boolean.TYPE);
            method.invoke(telephonyManager, enable);
        } catch (Throwable e) {
            LogUtil.errorWithStack(TAG, "setDataRoamingEnabled", e);
        }

        LogUtil.info(TAG, String.format(Locale.ENGLISH, "setDataRoamingEnabled(subId: %1d, enable: %2b)", subId, enable));
    }

    /**
     * Returns the subscriptions with a non-empty ICCID. Returns null below P, for a null context,
     * or when both sources give null. Example: the accessible list is empty and the full list has
     * two entries, one with an empty ICCID; the result has one entry.
     */
    public static List<SubscriptionInfo> getEmbeddedSubscriptionList(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null;

        if (context == null) {
            LogUtil.error(TAG, "getEmbeddedSubscriptionList: context is invalid");
            return null;
        }


        List<SubscriptionInfo> list = null;

        SubscriptionManager subscriptionManager =
                (SubscriptionManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        try {
            // SubscriptionManager.getAccessibleSubscriptionInfoList()
            Method method = Class.forName("android.telephony.SubscriptionManager")
                    .getDeclaredMethod("getAccessibleSubscriptionInfoList", (Class[]) null);

            list = (List<SubscriptionInfo>)method.invoke(subscriptionManager, (Object[]) null);
        } catch (Throwable e) {
            LogUtil.errorWithStack(TAG, "getEmbeddedSubscriptionList", e);
        }

        // An empty list counts as a failure, so the full list is tried. A null from it ends with
        // null; an empty one gives an empty result.
        if (list == null || list.isEmpty()) {
            list = getAllSubscriptionInfoList(context);
            if (list == null) {
                LogUtil.debug(TAG, "availableSubscriptionInfoList == null");
                return null;
            }
        }


        // keep only subscriptions that carry an ICCID
        List<SubscriptionInfo> filteredList = new ArrayList<>();
        for (SubscriptionInfo info : list) {
            String iccid = info.getIccId();
            if (iccid != null && !iccid.isEmpty()) {
                filteredList.add(info);
            }
        }

        LogUtil.debug(TAG, "getEmbeddedSubscriptionList: " + filteredList.size());
        return filteredList;

    }

    /**
     * Returns the first subscription with a non-negative SIM slot index, so list order decides
     * among several. It is null below P, as the list is.
     */
    public static SubscriptionInfo getEnabledEmbeddedSubscription(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return null;

        if (context == null) {
            LogUtil.error(TAG, "getEnabledEmbeddedSubscription: context is invalid");
            return null;
        }

        List<SubscriptionInfo> embeddedSubscriptionList = getEmbeddedSubscriptionList(context);
        if (embeddedSubscriptionList == null) {
            LogUtil.error(TAG, "getEnabledEmbeddedSubscription: embeddedSubscriptionList is null");
            return null;
        }

        // get enabled subscription
        SubscriptionInfo enabledSubscriptionInfo = null;
        for (SubscriptionInfo info : embeddedSubscriptionList) {
            if (info.getSimSlotIndex() >= 0) {
                enabledSubscriptionInfo = info;
                break;
            }
        }

        if (enabledSubscriptionInfo != null) {
            LogUtil.debug(TAG, String.format(Locale.ENGLISH, "getEnabledEmbeddedSubscription(%1d): %2s", enabledSubscriptionInfo.getSimSlotIndex(), CommonUtil.desensitize(enabledSubscriptionInfo.getIccId())));
        } else {
            LogUtil.error(TAG, "getEnabledEmbeddedSubscription: no enabled subscription");
        }
        return enabledSubscriptionInfo;
    }

}
