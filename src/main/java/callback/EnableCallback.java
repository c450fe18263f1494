/*
 * Marker subtype of ResultCallback with no methods of its own; results come through onResult.
 */
package callback;

public interface EnableCallback extends ResultCallback {
}
