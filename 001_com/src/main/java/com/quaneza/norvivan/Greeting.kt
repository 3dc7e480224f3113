/*
 * Greets the platform, which is looked up once per instance, through sayHello.
 */
package com.quaneza.norvivan

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return sayHello(platform.name)
    }
}
