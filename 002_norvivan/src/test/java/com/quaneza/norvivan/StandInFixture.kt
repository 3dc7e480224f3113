package com.quaneza.norvivan

import com.quaneza.norvivan.stubs.StandIns
import java.net.ServerSocket

/** The stand-ins, started once for the test JVM on 127.0.0.1, with the program pointed at them. */
object StandInFixture {
    val standIns: StandIns by lazy {
        StandIns(0, "1.0.2").start().also { System.setProperty("norvivan.caGlobalUrl", it.caGlobalUrl) }
    }

    /** A port of this machine that nothing listens on. */
    fun closedPort(): Int = ServerSocket(0).use { it.localPort }
}
