package com.IxbeVex.SimpleForms.model;

/**
 * A question whose answer can be read and set as a value of type T.
 */
public interface IAnswerControl<T> {
    T getAnswer();

    Boolean setAnswer(T value);
}
