package prinerel.sdk.aasads.external;

/**
 * A third-party viewability vendor named by an ad. The ad server's answers name none yet.
 */
public class AASViewabilityVendor {
}
