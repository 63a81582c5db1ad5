/*
 * Declares an abstract class with no members of its own, adding no behavior.
 */
package com.torrator.qingyan.home;

public abstract class HomeEmptyBaseC {
}
