/*
 * Interface with no methods; its nested helper's static dispatch takes a callback and has an empty
 * body, so calling it has no effect.
 */
package com.torrator.qingyan.core.study.mode;

public interface StudyModeCallback {
  public static abstract class CallbackHelper {
    public static void dispatch(StudyModeCallback callback) {
    }
  }
}
