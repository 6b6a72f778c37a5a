/*
 * Three fixed values, told apart only by identity.
 */
package com.meltario.freewaysdk.android;

/**
 * How the user's operator takes part in sponsored data.
 */
public enum OperatorType {
    SPONSORED, NON_SPONSORED, NOT_SUPPORTED
}
