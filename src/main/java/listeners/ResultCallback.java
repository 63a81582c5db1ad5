/*
 * Single-method callback that hands a TaskResult to its receiver.
 */
package listeners;

import am.TaskResult;

public interface ResultCallback {

  void onResult(TaskResult taskResult);
}
