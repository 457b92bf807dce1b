/*
 * Runs the predictor end to end in local mode: it connects, loads an "lr" model from a JSON weight
 * map, scores two instances with per-instance info, prints the global statistics and then releases
 * handler, model and connection in reverse order of creation.
 */
package com.dravetor.pico.predictor;

import com.dravetor.pico.predictor.PredictorHandler.Result;

/** Connects in local mode, loads an "lr" model and prints what it predicts for two instances. */
public class Example {

  public static void main(String[] args) throws Exception {
    System.out.println("connected: " + PredictorModel.predictorInitialize(
        new String[] {"--config_json={\"env\":{\"master\":{\"type\":\"\"}}}"}));
    PredictorModel model = new PredictorModel("lr");
    System.out.println("loaded: " + model.modelInitialize("{\"weights\":{\"7\":0.5,\"9\":-1.25}}"));
    System.out.println("configure: " + model.getModelConfigure());
    System.out.println("object: " + model.getModelObject());
    PredictorHandler handler = model.createHandler();
    // The lengths {1, 3} split the four entries of each array into a first instance of one feature
    // and a second instance of three.
    Result[] results = handler.predictWithInfo(new int[] {1, 3}, new long[] {1, 1, 2, 3},
        new long[] {7, 7, 9, 42}, new double[] {2.0, 1.0, 2.0, 3.0}, new byte[4], 100);
    for (Result result : results) {
      System.out.println("score: " + result.scores[0] + " info: " + result.info);
    }
    System.out.println("statistics: " + PredictorModel.modelStatistics());
    // Handler goes first: a handler whose model was finalized only reports "Deleted model".
    handler.handlerFinalize();
    model.modelFinalize();
    PredictorModel.predictorFinalize();
  }
}
