/*
 * Empty class with no fields or methods; every ServiceLocator entry carries one beside its
 * instance.
 */
package com.common.core.component;

public class ComponentConfig {
}
