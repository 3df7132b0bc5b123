/*
 * Pairs a success flag with an invocation's value; both fields stay public and mutable after
 * construction.
 */
package com.sollevan.termuxam.reflection.result;

public class InvokeResult {
    public boolean success;
    public Object value;

    public InvokeResult(boolean success, Object value) {
        this.success = success;
        this.value = value;
    }
}
