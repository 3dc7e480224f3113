/*
 * Fetches the CA global rows for a date range over HTTP and turns the JSON body into Dossier
 * objects. fetch builds the URL from the base and the two dates, turns network failures and
 * non-success statuses into ApiException, then hands the body text to parseCaGlobal. Parsing finds
 * the row objects inside the JSON, normalises each row's keys with norm, and looks up every field
 * through FIELDS. Dates, amounts, imputation and etat each go through a lenient parser that falls
 * back to a default or null instead of throwing.
 */
package com.quaneza.norvivan.data

import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.util.toApi
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.datetime.LocalDate
import java.util.concurrent.CancellationException
import com.quaneza.norvivan.model.EtatDossier
import com.quaneza.norvivan.model.Referentiel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Client HTTP du **CA global** : GET {base}/{du}/{au}, réponse JSON.
 */
class CaGlobalApi(private val baseUrl: String) {
    /**
     * Built on the first fetch and reused by every later call on this instance.
     */
    private val client by lazy { HttpClient() }

    /**
     * trimEnd removes every trailing slash, so a base that ends in '/' still gives exactly one
     * separator before the first date.
     */
    fun url(du: LocalDate, au: LocalDate): String =
        baseUrl.trimEnd('/') + "/" + du.toApi() + "/" + au.toApi()

    suspend fun fetch(du: LocalDate, au: LocalDate): List<Dossier> {
        val u = url(du, au)
        val resp: HttpResponse = try {
            client.get(u) { header("Accept", "application/json") }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Status 0 marks a failure where no HTTP response was received at all.
            throw ApiException("CA global : serveur injoignable ($u)", 0)
        }
        if (!resp.status.isSuccess())
            // Any non-2xx answer keeps its real status code in the exception.
            throw ApiException("CA global : erreur HTTP ${resp.status.value}", resp.status.value)
        return parseCaGlobal(resp.bodyAsText())
    }
}

/**
 * Lecture de la réponse CA Global :
 *   normalisation des en-têtes, parsing de dates [DD/MM/YYYY|YYYY-MM-DD],
 *   montants [1 234,56] / [1234.56], imputation (alias de secteur),
 *   et détection du badge [A POINTER] (lecture SEULE depuis l'entête POINTE).
 */

// Variantes d'en-têtes (normalisées) acceptées pour chaque champ, par ordre de priorité.
val FIELDS: Map<String, List<String>> = mapOf(
    "id" to listOf("idresultatca", "id", "iddossier"),
    "date" to listOf("dateca", "date", "datedossier"),
    "compte" to listOf("compteresultat", "compte"),
    "site" to listOf("societeca", "societe", "comptesite", "site"),
    "demandeur" to listOf("nomclient", "demandeur"),
    "numDossier" to listOf("numdossierca", "numdossier", "nodossier"),
    "numDevis" to listOf("ndevisca", "numdevis", "nodevis"),
    "quantite" to listOf("quantiteca", "quantite", "qte"),
    "intervention" to listOf("interventionca", "intervention", "interv"),
    "numAttachement" to listOf("nattachementca", "numattachement", "noattachement"),
    "attRecuLe" to listOf("attrecuca", "attrecule", "recule"),
    "numCommande" to listOf("numcommandeca", "numcommande", "nocommande", "numerodecde"),
    "dateCommande" to listOf("datecommandeca", "datecommande", "datecde"),
    "numPV" to listOf("pvreception", "numpv", "nopv"),
    "datePV" to listOf("datereceptionpv", "datepv"),
    "appareil" to listOf("nappareilca", "numappareil", "appareil"),
    "intervenant" to listOf("intervenantca", "intervenant", "tech"),
    "etat" to listOf("etatdossier", "etat", "statut"),
    "montantHT" to listOf("montanthtca", "montantht", "montant", "totalht"),
    "imputation" to listOf("imputationca", "imputation", "secteur"),
    "pointe" to listOf("pointeca", "pointe", "pointage"),
)

// Alias reçus dans la colonne Imputation → code métier.
private val IMPUTATION_ALIASES: Map<String, String> = mapOf(
    "secteurso" to "SUD_OUEST",
    "secteursudouest" to "SUD_OUEST",
    "sudouest" to "SUD_OUEST",
    "so" to "SUD_OUEST",
    "popaplug" to "POPAPLUG",
    "negoce" to "NEGOCE",
    "resine" to "RESINE",
    "siege" to "SIEGE",
    "usinage" to "USINAGE",
    "saintromain" to "SAINT_ROMAIN",
)

/** Parse une réponse CA Global en liste de dossiers. */
fun parseCaGlobal(body: String): List<Dossier> {
    val json = try {
        Json.parseToJsonElement(body)
    } catch (e: Exception) {
        // A body that is not valid JSON is reported with status 502.
        throw ApiException("CA global : réponse non JSON", 502)
    }
    // The row index is passed on so rows with no id still get a distinct fallback id.
    return extractRows(json).mapIndexed { i, row -> mapRow(row, i) }
}

/** Extrait la liste de lignes (objets) d'une réponse CA Global (tolérant). */
fun extractRows(e: JsonElement): List<JsonObject> = when (e) {
    is JsonArray -> e.filterIsInstance<JsonObject>()
    is JsonObject -> {
        // The first array-valued property wins, even when it holds no objects. Only when there is
        // no array does it search nested objects and take the first non-empty result, so
        // {"rows":[...]} and {"data":{"rows":[...]}} both give the rows.
        e.values.firstOrNull { it is JsonArray }?.let { extractRows(it) }
            ?: e.values.filterIsInstance<JsonObject>().map { extractRows(it) }.firstOrNull { it.isNotEmpty() }
            ?: emptyList()
    }
    else -> emptyList()
}

fun norm(s: String): String = Referentiel.norm(s)

private fun JsonElement?.text(): String = when (this) {
    // Missing and JSON null both become "", primitives are trimmed, and nested objects or arrays
    // fall back to their JSON text.
    null, JsonNull -> ""
    is JsonPrimitive -> content.trim()
    else -> toString()
}

/** "DD/MM/YYYY" ou "YYYY-MM-DD..." → LocalDate, sinon null. */
internal fun parseDate(s: String): LocalDate? {
    if (s.isBlank()) return null
    // A value made only of zeros counts as no date.
    if (s.all { it == '0' }) return null
    // If this pattern matches but the numbers are invalid, such as month 13, the result is null
    // and the second pattern is not tried.
    Regex("^(\\d{4})-?(\\d{2})-?(\\d{2})").find(s)?.destructured?.let { (y, m, d) ->
        return runCatching { LocalDate(y.toInt(), m.toInt(), d.toInt()) }.getOrNull()
    }
    Regex("^(\\d{2})/(\\d{2})/(\\d{4})").find(s)?.destructured?.let { (d, m, y) ->
        return runCatching { LocalDate(y.toInt(), m.toInt(), d.toInt()) }.getOrNull()
    }
    return null
}

/** "1 234,56 €" → 1234.56 (séparateur FR virgule -> point). */
internal fun parseMontant(s: String): Double {
    val cleaned = s.filterNot { it.isWhitespace() || it == '€' || it == '\u00A0' || it == '\u202F' }
    if (cleaned.isEmpty()) return 0.0
    // When a comma is present, dots are treated as thousands separators: "1.234,56" becomes
    // "1234.56". Text that still does not parse gives 0.0, the same result as an empty amount.
    val n = if (cleaned.contains(',')) cleaned.replace(".", "").replace(',', '.') else cleaned
    return n.toDoubleOrNull() ?: 0.0
}

/** "Secteur Sud-Ouest" / "SUD OUEST" → code métier (SUD_OUEST). */
internal fun parseImputation(s: String): String {
    val n = norm(s)
    if (n.isEmpty()) return ""
    // The alias table is checked before the referential.
    IMPUTATION_ALIASES[n]?.let { return it }
    // tolérance : "secteurxxx"
    return Referentiel.imputations.firstOrNull { norm(it.code) == n || norm(it.label) == n || norm(it.label) == "secteur" + n }?.code
        ?: s.uppercase()
}

/** Libellé ou nom d'état → EtatDossier, sinon NON_RENSEIGNE. */
internal fun parseEtat(s: String): EtatDossier {
    val n = norm(s)
    // An empty or unknown value gives NON_RENSEIGNE.
    return EtatDossier.entries.firstOrNull { norm(it.label) == n || norm(it.name) == n } ?: EtatDossier.NON_RENSEIGNE
}

internal fun mapRow(raw: JsonObject, index: Int): Dossier {
    // If two headers normalise to the same key, the later one wins.
    val byKey = raw.entries.associate { (k, v) -> norm(k) to v }
    fun field(name: String): String =
        FIELDS.getValue(name).firstNotNullOfOrNull { key -> byKey[key]?.takeIf { it !is JsonNull }?.text() } ?: ""

    val numAttachement = field("numAttachement")
    val site = field("site")
    // compte and site each fill in for the other, so one of the two columns is enough.
    val compte = field("compte").ifBlank { site }
    // A row with no id and no attachment number at index 3 gets "ca-3".
    val id = field("id").ifBlank { "ca-" + numAttachement.ifBlank { index.toString() } }

    val societe = site.ifBlank { compte }
    return Dossier(
        id = id,
        date = parseDate(field("date")) ?: LocalDate(1970, 1, 1),
        imputation = parseImputation(field("imputation")),
        compte = compte,
        site = societe,
        demandeur = field("demandeur"),
        numDossier = field("numDossier"),
        numDevis = field("numDevis"),
        quantite = field("quantite").toIntOrNull() ?: 1,
        intervention = field("intervention").uppercase(),
        numAttachement = numAttachement,
        attRecuLe = parseDate(field("attRecuLe")),
        numCommande = field("numCommande"),
        dateCommande = parseDate(field("dateCommande")),
        numPV = field("numPV"),
        datePV = parseDate(field("datePV")),
        appareil = field("appareil"),
        intervenant = field("intervenant"),
        etat = parseEtat(field("etat")),
        montantHT = parseMontant(field("montantHT")),
        // Badge [A POINTER] : lu depuis l'entête POINTE si présente, sinon null.
        pointe = if (FIELDS.getValue("pointe").any { key -> key in byKey }) {
            // A pointe header that is present but null reads as "" and gives false. null is kept
            // only for rows that have no pointe header at all.
            setOf("1", "true", "oui", "vrai", "o", "x").contains(norm(field("pointe")))
        } else {
            null
        },
    )
}
