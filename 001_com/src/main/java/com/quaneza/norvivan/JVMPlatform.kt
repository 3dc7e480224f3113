/*
 * Names the JVM platform from the java.version property, read when the instance is built.
 */
package com.quaneza.norvivan

class JVMPlatform: Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}
