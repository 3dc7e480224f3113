/*
 * STAND-IN, not the real servers. The "CA global" server and the update feed cannot be had here;
 * this small HTTP server on 127.0.0.1 replaces both for runs and tests:
 *   GET /ca/{du}/{au}                 (dates AAAAMMJJ) → JSON rows of the demo dossiers dated in
 *                                     that range (generateSeed()), with CA-style headers, French
 *                                     dates and amounts; a malformed date answers 400.
 *   GET /maj/version                  → the newest version given on the command line.
 *   GET /maj/norvivan-{version}.deb   → a small package file for that version.
 */
package com.quaneza.norvivan.stubs

import com.quaneza.norvivan.APP_VERSION
import com.quaneza.norvivan.data.generateSeed
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.Referentiel
import com.quaneza.norvivan.util.eur
import com.quaneza.norvivan.util.frOrEmpty
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonArray

/** Les deux stand-ins sur un même port : CA global sous [caGlobalUrl], flux de mise à jour sous [miseAJourUrl]. */
class StandIns(port: Int = 0, private val versionPubliee: String = APP_VERSION) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val dossiers: List<Dossier> by lazy { generateSeed() }

    val port: Int get() = server.address.port
    val caGlobalUrl: String get() = "http://127.0.0.1:$port/ca"
    val miseAJourUrl: String get() = "http://127.0.0.1:$port/maj"

    init {
        server.createContext("/ca/") { ex -> ex.use { caGlobal(it) } }
        server.createContext("/maj/") { ex -> ex.use { miseAJour(it) } }
    }

    fun start(): StandIns = apply { server.start() }

    fun stop() = server.stop(0)

    private fun caGlobal(ex: HttpExchange) {
        val parts = ex.requestURI.path.removePrefix("/ca/").trim('/').split('/')
        val du = parts.getOrNull(0)?.let(::dateApi)
        val au = parts.getOrNull(1)?.let(::dateApi)
        if (parts.size != 2 || du == null || au == null) return answer(ex, 400, "Date invalide (AAAAMMJJ attendu)")
        val rows = JsonArray(dossiers.filter { it.date in du..au }.map(::ligneCa))
        answer(ex, 200, rows.toString(), "application/json; charset=utf-8")
    }

    private fun miseAJour(ex: HttpExchange) {
        when (ex.requestURI.path.removePrefix("/maj/")) {
            "version" -> answer(ex, 200, versionPubliee)
            "norvivan-$versionPubliee.deb" -> answer(ex, 200, "Norvivan $versionPubliee (paquet du stand-in)\n", "application/vnd.debian.binary-package")
            else -> answer(ex, 404, "Introuvable")
        }
    }

    private fun answer(ex: HttpExchange, status: Int, body: String, type: String = "text/plain; charset=utf-8") {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** AAAAMMJJ → date, null si invalide. */
private fun dateApi(s: String): LocalDate? =
    Regex("""^(\d{4})(\d{2})(\d{2})$""").find(s)?.destructured?.let { (y, m, d) ->
        runCatching { LocalDate(y.toInt(), m.toInt(), d.toInt()) }.getOrNull()
    }

/** Un dossier écrit comme une ligne du CA global. */
private fun ligneCa(d: Dossier): JsonObject = JsonObject(
    mapOf(
        "IdResultatCA" to d.id,
        "DateCA" to d.date.frOrEmpty(),
        "CompteResultat" to d.compte,
        "SocieteCA" to d.site,
        "NomClient" to d.demandeur,
        "NumDossierCA" to d.numDossier,
        "NDevisCA" to d.numDevis,
        "QuantiteCA" to d.quantite.toString(),
        "InterventionCA" to d.intervention,
        "NAttachementCA" to d.numAttachement,
        "AttRecuCA" to d.attRecuLe.frOrEmpty(),
        "NumCommandeCA" to d.numCommande,
        "DateCommandeCA" to d.dateCommande.frOrEmpty(),
        "PVReception" to d.numPV,
        "DateReceptionPV" to d.datePV.frOrEmpty(),
        "NAppareilCA" to d.appareil,
        "IntervenantCA" to d.intervenant,
        "EtatDossier" to d.etat.label,
        "MontantHTCA" to eur(d.montantHT).removeSuffix("\u00A0€"),
        "ImputationCA" to Referentiel.label(d.imputation),
        "PointeCA" to if (d.pointe == true) "Oui" else "Non",
    ).mapValues { JsonPrimitive(it.value) },
)

/** `stubs [port] [version publiée]` : démarre les deux stand-ins sur 127.0.0.1. */
fun main(args: Array<String>) {
    val version = args.getOrNull(1) ?: APP_VERSION
    val s = StandIns(args.getOrNull(0)?.toIntOrNull() ?: 8089, version).start()
    println("CA global    : ${s.caGlobalUrl}")
    println("Mise à jour  : ${s.miseAJourUrl} (version $version)")
}
