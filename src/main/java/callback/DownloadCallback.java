/*
 * Result callback that downloadProfile takes; an onResult of 0 means success.
 */
package callback;

public interface DownloadCallback extends ResultCallback {
}
