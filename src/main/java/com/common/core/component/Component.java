/*
 * Empty interface; it declares no methods.
 */
package com.common.core.component;

public interface Component {
}
