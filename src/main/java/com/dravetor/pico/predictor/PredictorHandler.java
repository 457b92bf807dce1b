/*
 * Wraps a native prediction handle, as created by PredictorModel.createHandler, and runs batched
 * predictions through it. Each predict call allocates one Result slot per entry of lengths, lets
 * the native call fill those slots, and turns the returned status code into a PicoException
 * through throwException. After handlerFinalize the handle is zero and both predict methods return
 * null instead of calling native code.
 */
package com.dravetor.pico.predictor;

public class PredictorHandler {

  public PredictorHandler(long predictorHandler) {
    this.hdl = predictorHandler;
  }

  /**
   * Releases the native handle at most once; zeroing hdl afterwards turns repeat calls and later
   * predictions into no-ops rather than passing a released handle back to native code.
   */
  public void handlerFinalize() {
    if (hdl == 0) {
      return;
    }
    nativeHandlerFinalize(hdl);
    hdl = 0;
  }

  public Result[] predict(int[] lengths, long[] slots, long[] signs, double[] values,
      byte[] flags, int timeout) throws PicoException {
    if (hdl == 0) {
      return null;
    }
    // The native side writes into these slots in place; lengths is passed as the reqInfo argument.
    Result[] ret = new Result[lengths.length];
    int err = nativePredict(hdl, lengths, slots, signs, values, flags, timeout, ret);
    // A nonzero status discards ret, e.g. a native return of 1 raises PicoException("Timeout", 1).
    throwException(err);
    return ret;
  }

  public Result[] predictWithInfo(int[] lengths, long[] slots, long[] signs, double[] values,
      byte[] flags, int timeout) throws PicoException {
    if (hdl == 0) {
      return null;
    }
    Result[] ret = new Result[lengths.length];
    int err = nativePredictWithInfo(hdl, lengths, slots,
        signs, values, flags, timeout, ret);
    throwException(err);
    return ret;
  }

  /**
   * Status 0 returns normally; 1 to 5 and -1 get fixed messages, and any other value becomes
   * "Unknown error". The raw value is kept as the exception code.
   */
  private static void throwException(int err) throws PicoException {
    if (err == 0) {
      return;
    } else if (err == 1) {
      throw new PicoException("Timeout", err);
    } else if (err == 2) {
      throw new PicoException("No valid replica", err);
    } else if (err == 3) {
      throw new PicoException("Outdated model version", err);
    } else if (err == 4) {
      throw new PicoException("Deleted model", err);
    } else if (err == 5) {
      throw new PicoException("Connection broken", err);
    } else if (err == -1) {
      throw new PicoException("Internal Error", err);
    } else {
      throw new PicoException("Unknown error", err);
    }
  }

  public static class Result {
    public double[] scores;
    public String info;
  }

  public static class PicoException extends Exception {

    private final int code;

    public PicoException(int code) {
      super();
      this.code = code;
    }

    public PicoException(String message, Throwable cause, int code) {
      super(message, cause);
      this.code = code;
    }

    public PicoException(String message, int code) {
      super(message);
      this.code = code;
    }

    public PicoException(Throwable cause, int code) {
      super(cause);
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }

  private static native void nativeHandlerFinalize(long handler);

  private static native int nativePredict(long handler, int[] reqInfo,
      long[] slots, long[] signs, double[] values, byte[] flags, int timeout,
      Result[] ret);

  private static native int nativePredictWithInfo(long handler, int[] reqInfo,
      long[] slots, long[] signs, double[] values, byte[] flags, int timeout,
      Result[] ret);

  /**
   * Zero means there is no live native handle.
   */
  private long hdl = 0;
}
