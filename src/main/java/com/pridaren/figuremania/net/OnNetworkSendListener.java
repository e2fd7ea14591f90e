/*
 * Events NetworkManager receives: NetworkThread reports each request's start and outcome, and the
 * manager signals queue start, finish and failure; one failure overload also carries the thrown
 * exception.
 */
package com.pridaren.figuremania.net;

public interface OnNetworkSendListener {
    void onNetworkSendStart(NetworkMessage request);
    void onNetworkSendProgress(NetworkMessage request);
    void onNetworkSendFailure(NetworkMessage request, NetworkResponse response);
    void onNetworkSendFailure(NetworkMessage request, NetworkResponse response, Exception e);
    void onNetworkSendSuccess(NetworkMessage request, NetworkResponse response);
    void onQueueStart();
    void onQueueFinished();
    void onQueueFailed();
}
