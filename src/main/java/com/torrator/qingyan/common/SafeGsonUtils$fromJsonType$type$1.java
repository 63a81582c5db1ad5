package com.torrator.qingyan.common;

import com.google.gson.reflect.TypeToken;

/**
 * TypeToken subclass with Object as its type argument, so getType() gives Object.
 */
public final class SafeGsonUtils$fromJsonType$type$1 extends TypeToken<Object> {}
