/*
 * Code and message of a failed load, as passed to onFailToLoad.
 */
package prinerel.sdk.aasads.core;

public class AASError {
    public final int errorCode;
    public final String message;

    public AASError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
