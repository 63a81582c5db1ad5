/*
 * Declares an abstract class whose body declares no members.
 */
package com.torrator.qingyan;

public abstract class BaseViewModel {
}
