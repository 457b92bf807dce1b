/*
 * Checks the predictor's lifecycle in local mode: connecting and reconnecting, loading models,
 * scoring instances as the sigmoid of a weighted feature sum, turning native statuses into
 * PicoException codes, and counting models and predictions in the global statistics. Every test
 * connects itself, and the @After hook disconnects so that no connection leaks into the next test.
 */
package com.dravetor.pico.predictor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravetor.pico.predictor.PredictorHandler.PicoException;
import com.dravetor.pico.predictor.PredictorHandler.Result;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;

public class PredictorTest {

  /**
   * The tests expect this configuration to connect, while an empty config_json object is refused.
   */
  private static final String LOCAL = "--config_json={\"env\":{\"master\":{\"type\":\"\"}}}";
  /**
   * Weight 0.5 for sign 7 and -1.25 for sign 9; getModelObject reports this as two weights.
   */
  private static final String WEIGHTS = "{\"weights\":{\"7\":0.5,\"9\":-1.25}}";
  // Two instances: sign 7 alone, then signs 7, 9 and 42 (which the model doesn't hold).
  private static final int[] LENGTHS = {1, 3};
  private static final long[] SIGNS = {7, 7, 9, 42};
  private static final double[] VALUES = {2.0, 1.0, 2.0, 3.0};

  @After
  public void disconnect() {
    PredictorModel.predictorFinalize();
  }

  private static void connect() {
    assertTrue(PredictorModel.predictorInitialize(new String[] {LOCAL}));
  }

  private static PredictorModel loadedModel() {
    PredictorModel model = new PredictorModel("lr");
    assertTrue(model.modelInitialize(WEIGHTS));
    return model;
  }

  @Test
  public void connectsOnceInLocalModeAndAgainAfterFinalize() {
    // Runs unconnected, since the @After hook finalized any earlier connection.
    assertFalse(PredictorModel.predictorInitialize(new String[] {"--config_json={}"}));
    connect();
    // A second initialize while connected returns false.
    assertFalse(PredictorModel.predictorInitialize(new String[] {LOCAL}));
    PredictorModel.predictorReconnect();
    // After a reconnect the connection must still load a model.
    loadedModel().modelFinalize();
    PredictorModel.predictorFinalize();
    connect();
  }

  @Test
  @SuppressWarnings("deprecation")
  public void deprecatedInitializeConnectsOnlyForIsLocal() {
    assertFalse(PredictorModel.predictorInitialize("{}"));
    // The deprecated string overload connects only when is_local is true.
    assertTrue(PredictorModel.predictorInitialize(
        "{\"is_local\":true,\"hadoop_bin\":\"/usr/bin/hadoop\"}"));
  }

  @Test
  public void loadsModelOnlyOnConnection() {
    PredictorModel model = new PredictorModel("lr");
    // Loading fails while no connection exists.
    assertFalse(model.modelInitialize(WEIGHTS));
    connect();
    assertTrue(model.modelInitialize(WEIGHTS));
    assertEquals(WEIGHTS, model.getModelConfigure());
    assertEquals("{\"type\":\"lr\",\"weights\":2}", model.getModelObject());
    model.modelFinalize();

    PredictorModel unknown = new PredictorModel("dnn");
    // An unknown model type fails to load, keeps an empty configuration and yields no handler.
    assertFalse(unknown.modelInitialize(WEIGHTS));
    assertEquals("", unknown.getModelConfigure());
    assertNull(unknown.createHandler());
  }

  @Test
  public void predictsSigmoidOfWeightedSum() throws PicoException {
    connect();
    PredictorModel model = loadedModel();
    PredictorHandler handler = model.createHandler();
    Result[] plain = handler.predict(LENGTHS, SIGNS, SIGNS, VALUES, new byte[4], 100);
    // First instance: 0.5 * 2.0 = 1.0, so the score is sigmoid(1) ≈ 0.731.
    assertEquals(1 / (1 + Math.exp(-0.5 * 2.0)), plain[0].scores[0], 1e-12);
    // Second instance: 0.5 * 1.0 - 1.25 * 2.0 = -2.0, sign 42 adding nothing, so sigmoid(-2) ≈
    // 0.119.
    assertEquals(1 / (1 + Math.exp(-(0.5 * 1.0 - 1.25 * 2.0))), plain[1].scores[0], 1e-12);
    Result[] info = handler.predictWithInfo(LENGTHS, SIGNS, SIGNS, VALUES, new byte[4], 100);
    // Hits count the signs the model holds: 1 for the first instance, 2 for the second.
    assertEquals("{\"hits\":1}", info[0].info);
    assertEquals("{\"hits\":2}", info[1].info);
    handler.handlerFinalize();
    model.modelFinalize();
  }

  private static void assertFails(PredictorHandler handler, int[] lengths, String message,
      int code) {
    try {
      handler.predict(lengths, SIGNS, SIGNS, VALUES, new byte[4], 100);
      // fail sits outside the catch, so a predict that returns normally fails the test.
      fail("expected " + message);
    } catch (PicoException e) {
      assertEquals(message, e.getMessage());
      assertEquals(code, e.getCode());
    }
  }

  @Test
  public void nativeStatusesBecomePicoExceptions() throws PicoException {
    connect();
    assertFails(new PredictorModel("lr").createHandler(), LENGTHS, "No valid replica", 2);
    PredictorModel model = loadedModel();
    PredictorHandler handler = model.createHandler();
    // Lengths summing to 5 overrun the four features.
    assertFails(handler, new int[] {1, 4}, "Internal Error", -1);
    model.modelFinalize();
    // A handler outlives its model but then reports code 4.
    assertFails(handler, LENGTHS, "Deleted model", 4);

    PredictorHandler open = loadedModel().createHandler();
    PredictorModel.predictorFinalize();
    // Finalizing the connection breaks handlers that are still open.
    assertFails(open, LENGTHS, "Connection broken", 5);
    open.handlerFinalize();
    // A finalized handler returns null instead of throwing.
    assertNull(open.predict(LENGTHS, SIGNS, SIGNS, VALUES, new byte[4], 100));
  }

  private static int count(String key) {
    return JsonParser.parseString(PredictorModel.modelStatistics()).getAsJsonObject().get(key)
        .getAsInt();
  }

  @Test
  public void statisticsCountModelsAndPredictions() throws PicoException {
    connect();
    // Counts are read as a baseline and compared relatively.
    int models = count("models");
    int predictions = count("predictions");
    PredictorModel model = loadedModel();
    model.createHandler().predict(LENGTHS, SIGNS, SIGNS, VALUES, new byte[4], 100);
    assertEquals(models + 1, count("models"));
    // Predictions count instances, so one call with two instances adds two.
    assertEquals(predictions + 2, count("predictions"));
    model.modelFinalize();
    assertEquals(models, count("models"));
  }
}
