/*
 * Keeps an in-memory list of activities in registration order, with the last one treated as the
 * top, plus a foreground flag. Callers register and unregister activities themselves, and lookups
 * and bulk finishing all read this one shared list.
 */
package app.auth

import android.app.Activity
import logging.AppLogger
import io.reactivex.Observable

object ActivityTracker {
    val activityList: ArrayList<Activity> = java.util.ArrayList<Activity>()
    private var inForeground: Boolean = false

    /**
     * Throws NoSuchElementException when the list is empty, which is why isTopActivity checks for
     * emptiness first.
     */
    val topActivity: Activity
        get() = activityList.last()

    fun isInForeground(): Boolean {
        return inForeground
    }

    /**
     * There is no duplicate check, so adding the same activity twice keeps two entries.
     */
    fun addActivity(activity: Activity?) {
        if (activity != null) {
            activityList.add(activity)
        }
    }

    fun observeActivities(): Observable<Activity> {
        return Observable.fromIterable<Activity>(activityList)
    }

    fun finishActivitiesOf(cls: Class<out Activity>) {
        val list = java.util.ArrayList<Activity>()
        // Matches subclasses too. Matches are copied to a separate list and finished only after
        // the stream completes, so the shared list is not walked while finish runs.
        this.observeActivities()
            .filter { activity -> cls.isAssignableFrom(activity.javaClass) }
            .doOnNext { activity -> list.add(activity) }
            .doOnComplete {
                val it: MutableIterator<Activity> = list.iterator()
                while (it.hasNext()) {
                    it.next().finish()
                }
            }
            .subscribe()
    }

    fun hasActivities(): Boolean {
        return !activityList.isEmpty()
    }

    fun isTopActivity(activity: Activity): Boolean {
        return !activityList.isEmpty() && activity == this.topActivity
    }

    fun removeActivity(activity: Activity?) {
        if (activity != null) {
            activityList.remove(activity)
        }
    }

    fun setInForeground(foreground: Boolean) {
        inForeground = foreground
        AppLogger.log("Activities", "Set foreground: $inForeground")
    }
}
