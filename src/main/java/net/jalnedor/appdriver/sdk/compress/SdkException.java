package net.jalnedor.appdriver.sdk.compress;

/**
 * Wraps a failure inside SessionManager, which catches and logs it.
 */
public final class SdkException extends Exception {
  
  public SdkException(Throwable cause) {
    super(cause);
  }
}
