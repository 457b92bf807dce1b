/*
 * Manages one process-wide native connection, kept in the static conn and initialized fields, plus
 * one native model per instance. Call predictorInitialize first: it loads the JNI library and
 * opens conn. Then construct a model, call modelInitialize to bind it to conn, and call
 * createHandler for predictions. Teardown is modelFinalize on each model, then predictorFinalize.
 * The deprecated String overload rewrites a JSON config into a single --config_json argument.
 */
package com.dravetor.pico.predictor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import org.scijava.nativelib.NativeLoader;

public class PredictorModel {

  /**
   * Rewrites legacy keys before delegating: a true is_local adds env.master.type as an empty
   * string, and is_local is removed in every case. hadoop_bin moves under framework, so
   * {"hadoop_bin":"x"} becomes {"framework":{"hadoop_bin":"x"}}.
   */
  @Deprecated
  public static boolean predictorInitialize(String connConfig) {
    JsonParser jsonParser = new JsonParser();
    JsonObject connConfigJson = jsonParser.parse(connConfig).getAsJsonObject();
    // Process is_local
    if (connConfigJson.has("is_local") && connConfigJson.get("is_local").getAsBoolean()) {
      JsonObject master = new JsonObject();
      master.addProperty("type", "");
      JsonObject env = new JsonObject();
      env.add("master", master);
      connConfigJson.add("env", env);
    }
    connConfigJson.remove("is_local");
    // Process hadoop_bin->framework
    if (connConfigJson.has("hadoop_bin")) {
      JsonObject framework = new JsonObject();
      framework.addProperty("hadoop_bin", connConfigJson.get("hadoop_bin").getAsString());
      connConfigJson.add("framework", framework);
      connConfigJson.remove("hadoop_bin");
    }

    ArrayList<String> connConf = new ArrayList<>();
    connConf.add("--config_json=" + connConfigJson.toString());
    return PredictorModel.predictorInitialize(connConf.toArray(new String[connConf.size()]));
  }

  public static boolean predictorInitialize(String[] connConf) {
    // Only the first successful call opens a connection. A failed library load or a zero handle
    // leaves initialized false, so the call can be retried.
    if (initialized) {
      return false;
    }
    try {
      NativeLoader.loadLibrary("pico_predictor_jni");
    } catch (Exception e) {
      return false;
    }
    conn = nativePredictorInitialize(connConf);
    if (conn == 0) {
      return false;
    }
    initialized = true;
    return true;
  }

  public static void predictorReconnect() {
    // No connection yet means there is nothing to reconnect.
    if (conn == 0) {
      return;
    }
    nativePredictorReconnect(conn);
  }

  public static void predictorFinalize() {
    if (!initialized) {
      return;
    }
    if (conn == 0) {
      return;
    }
    nativePredictorFinalize(conn);
    // Resetting both fields lets predictorInitialize open a fresh connection later.
    conn = 0;
    initialized = false;
  }

  public PredictorModel(String type) {
    this.type = type;
    // A zero native model makes every instance method return false, an empty string or null.
    this.model = createPredictorModel(type);
  }

  public boolean modelInitialize(String json) {
    if (model == 0) {
      return false;
    }
    // conn is passed as it stands, so it is 0 if predictorInitialize has not succeeded.
    return nativeModelInitialize(model, conn, json);
  }

  public String getModelConfigure() {
    if (model == 0) {
      return "";
    }
    return nativeModelGetModelConfigure(model);
  }

  public String getModelObject() {
    if (model == 0) {
      return "";
    }
    return nativeModelGetModelObject(model);
  }

  public void modelFinalize() {
    if (model == 0) {
      return;
    }
    nativeModelFinalize(model);
    // Handlers created earlier keep their own handle values; only this object's model field is
    // cleared.
    model = 0;
  }

  public PredictorHandler createHandler() {
    if (model == 0) {
      return null;
    }
    return new PredictorHandler(createPredictorHandler(model));
  }

  public static String modelStatistics() {
    return nativeModelStatistics();
  }

  private static native long nativePredictorInitialize(String[] connConfig);

  private static native void nativePredictorReconnect(long conn);

  private static native void nativePredictorFinalize(long conn);

  private static native long createPredictorModel(String type);

  private static native String nativeModelGetModelConfigure(long model);

  private static native String nativeModelGetModelObject(long model);

  private static native boolean nativeModelInitialize(long model, long conn, String json);

  private static native void nativeModelFinalize(long model);

  private static native long createPredictorHandler(long model);

  private static native String nativeModelStatistics();

  /**
   * Shared by all instances; zero means no open connection.
   */
  static long conn = 0;
  private long model = 0;
  static boolean initialized = false;
  private String type;
}
