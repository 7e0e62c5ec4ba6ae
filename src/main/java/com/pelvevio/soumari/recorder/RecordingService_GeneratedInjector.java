/*
 * Declares one method that injects dependencies into a given RecordingService.
 */
package com.pelvevio.soumari.recorder;

public interface RecordingService_GeneratedInjector {
  void injectRecordingService(RecordingService recordingService);
}
