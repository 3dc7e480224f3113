package com.quaneza.norvivan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import java.awt.Desktop
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Vrai si [candidate] est plus récente que [actuelle], comparées nombre par nombre (1.0.10 > 1.0.9). */
internal fun estPlusRecente(candidate: String, actuelle: String): Boolean {
    val a = candidate.trim().split('.').map { it.toIntOrNull() ?: 0 }
    val b = actuelle.trim().split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(a.size, b.size)) {
        val x = a.getOrElse(i) { 0 }
        val y = b.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    return false
}

/**
 * Mise à jour par le flux de la propriété JVM `norvivan.miseAJourUrl` : `{url}/version` donne la
 * dernière version, `{url}/norvivan-{version}.deb` son paquet. Sans flux, les mises à jour sont
 * inactives ("Dév.").
 */
object MiseAJour : MisesAJour {
    override val version: String = APP_VERSION

    private val url: String? get() = System.getProperty("norvivan.miseAJourUrl")?.trimEnd('/')

    override val actives: Boolean get() = url != null

    // État Compose : la tuile de version et le pied de l'accueil le suivent.
    override var etat: EtatMiseAJour by mutableStateOf(EtatMiseAJour.Inconnu)
        private set

    /** Paquet téléchargé, ouvert par [installer]. */
    private var paquet: File? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client by lazy { HttpClient() }

    /** Au démarrage : lance la vérification sans bloquer, si un flux est configuré. */
    fun verifierEnArrierePlan() {
        if (actives) verifier()
    }

    override fun verifier() {
        val base = url ?: return
        etat = EtatMiseAJour.Verification
        scope.launch {
            etat = try {
                val derniere = lire(base + "/version").bodyAsText().trim()
                if (!estPlusRecente(derniere, version)) {
                    EtatMiseAJour.AJour
                } else {
                    etat = EtatMiseAJour.Telechargement(derniere)
                    val octets = lire("$base/norvivan-$derniere.deb").readRawBytes()
                    paquet = File.createTempFile("norvivan-$derniere-", ".deb").apply { writeBytes(octets) }
                    EtatMiseAJour.Disponible(derniere)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                EtatMiseAJour.Erreur(e.message ?: "Mise à jour impossible")
            }
        }
    }

    private suspend fun lire(u: String): HttpResponse {
        val r = try {
            client.get(u)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw IllegalStateException("Serveur de mise à jour injoignable")
        }
        if (!r.status.isSuccess()) throw IllegalStateException("Mise à jour : erreur HTTP ${r.status.value}")
        return r
    }

    /** Ouvre le paquet téléchargé avec le système, puis quitte pour qu'il remplace le programme. */
    override fun installer() {
        val f = paquet ?: return
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        if (desktop == null || !desktop.isSupported(Desktop.Action.OPEN)) {
            etat = EtatMiseAJour.Erreur("Le système ne sait pas ouvrir ${f.name}")
            return
        }
        try {
            desktop.open(f)
        } catch (e: Exception) {
            etat = EtatMiseAJour.Erreur("Ouverture de ${f.name} impossible")
            return
        }
        exitProcess(0)
    }
}
