/*
 * The answer of an asynchronous task: its result, or a message and cause.
 */
package prinerel.sdk.aasads.core;

public interface AASResponseListener<T> {
    void onResponse(T response);

    void onError(String message, Exception ex);
}
