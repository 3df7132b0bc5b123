/*
 * Adds no members to the parent's success-and-value pair and only gives it a distinct type.
 */
package com.sollevan.termuxam.reflection.result;

public class MethodInvokeResult extends InvokeResult {
    public MethodInvokeResult(boolean success, Object value) {
        super(success, value);
    }
}
