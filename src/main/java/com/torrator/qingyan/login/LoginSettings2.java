/*
 * Declares an empty abstract class in the login package with no members.
 */
package com.torrator.qingyan.login;

public abstract class LoginSettings2 {
}
