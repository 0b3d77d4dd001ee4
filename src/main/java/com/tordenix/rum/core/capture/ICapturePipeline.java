package com.tordenix.rum.core.capture;

/**
 * The pipeline a capture hands its data of type T to.
 */
public interface ICapturePipeline<T> {
}
