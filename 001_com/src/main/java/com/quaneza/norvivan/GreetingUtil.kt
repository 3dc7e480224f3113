/*
 * Formats a greeting, e.g. sayHello("JVM") returns "Hello, JVM!".
 */
package com.quaneza.norvivan

fun sayHello(to: String): String {
   return "Hello, $to!"
}
