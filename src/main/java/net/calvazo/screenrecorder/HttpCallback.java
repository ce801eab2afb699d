/*
 * Declares callbacks for a request's output on success, or on failure with its response code.
 */
package net.calvazo.screenrecorder;

public interface HttpCallback {
    void processFinish(String output);
    void processFailed(int responseCode, String output);
}
