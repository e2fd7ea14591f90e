/*
 * Callbacks that NetworkManager passes on to subscribers for each request's start, progress and
 * outcome, and for the queue's start, finish or failure.
 */
package com.pridaren.figuremania.net;

public interface NetworkListener {
    void requestStart(NetworkMessage request);
    void requestProgress(NetworkMessage request);
    void requestFail(NetworkMessage request, NetworkResponse response);
    void requestSuccess(NetworkMessage request, NetworkResponse response);
    void queueFinish();
    void queueStart();
    void queueFailed();
}
