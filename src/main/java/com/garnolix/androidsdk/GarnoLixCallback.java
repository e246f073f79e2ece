package com.garnolix.androidsdk;

/**
 * Receives the result of an asynchronous step; null where the step reports no value or failed.
 */
public abstract class GarnoLixCallback<T> {
    public abstract void onResponse(T response);
}
