/*
 * Tests the update check of MiseAJour, a single shared object whose feed comes from a system
 * property, so the property is cleared after each test. verifierContre sets the feed and starts
 * the asynchronous check. It then polls etat every 20 ms, for up to 10 s, until etat leaves
 * Verification and Telechargement.
 */
package com.quaneza.norvivan

import com.quaneza.norvivan.stubs.StandIns
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class MiseAJourTest {
    @AfterTest
    fun sansFlux() {
        System.clearProperty("norvivan.miseAJourUrl")
    }

    private fun verifierContre(url: String): EtatMiseAJour {
        System.setProperty("norvivan.miseAJourUrl", url)
        MiseAJour.verifier()
        val limite = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < limite) {
            val e = MiseAJour.etat
            if (e !is EtatMiseAJour.Verification && e !is EtatMiseAJour.Telechargement) return e
            Thread.sleep(20)
        }
        error("vérification sans fin : ${MiseAJour.etat}")
    }

    @Test
    fun `versions are compared number by number`() {
        assertTrue(estPlusRecente("1.0.10", "1.0.9"))
        assertTrue(estPlusRecente("1.1", "1.0.9"))
        assertFalse(estPlusRecente("1.0.1", "1.0.1"))
        // Missing parts count as zero, so 1.0 equals 1.0.0 and is not newer.
        assertFalse(estPlusRecente("1.0", "1.0.0"))
        assertFalse(estPlusRecente("0.9.12", "1.0.1"))
    }

    @Test
    fun `a newer version is downloaded, the same one is up to date, no feed is an error`() {
        val debut = System.currentTimeMillis() - 1_000
        assertEquals(EtatMiseAJour.Disponible("1.0.2"), verifierContre(StandInFixture.standIns.miseAJourUrl))
        // The download is found by its temp-file prefix, with a modification time no earlier than
        // a second before the test began.
        val paquet = File(System.getProperty("java.io.tmpdir")).listFiles()!!
            .filter { it.name.startsWith("norvivan-1.0.2-") && it.name.endsWith(".deb") && it.lastModified() >= debut }
        assertEquals(listOf("Norvivan 1.0.2 (paquet du stand-in)\n"), paquet.map { it.readText() }.distinct())
        val memeVersion = StandIns(0, APP_VERSION).start()
        try {
            // The trailing slash is trimmed from the feed URL. A server announcing the running
            // version gives AJour.
            assertEquals(EtatMiseAJour.AJour, verifierContre(memeVersion.miseAJourUrl + "/"))
        } finally {
            memeVersion.stop()
        }
        assertIs<EtatMiseAJour.Erreur>(verifierContre("http://127.0.0.1:${StandInFixture.closedPort()}/maj"))
    }
}
