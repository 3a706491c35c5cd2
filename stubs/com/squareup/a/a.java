// A stand-in for the Otto event bus (obfuscated com.squareup.a.a): the one bus object in the
// static field a; nothing posts to it.
package com.squareup.a;

public class a {

    public static final a a = new a();
}
