/*
 * Empty class implementing Component, adding no behaviour.
 */
package com.common.core.component;

public class ComponentImpl implements Component {
}
