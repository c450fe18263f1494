/*
 * Marker subtype of ResultCallback with no methods of its own; its outcome arrives through the
 * inherited onResult.
 */
package callback;

public interface DeleteCallback extends ResultCallback {
}
