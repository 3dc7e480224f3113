/*
 * Builds a reproducible demonstration dataset: fixed users, an intervenant list and private lookup
 * tables of clients, equipment and intervention labels feed generateSeed, which walks each weekday
 * from October 1 of the year before exerciceYear(today) up to today. Each day yields 8 to 15
 * dossiers whose fields are drawn from one seeded Random through pick, pickImputation and round2.
 * Every value comes from that single random stream, so changing the order or number of draws
 * changes all later records.
 */
package com.quaneza.norvivan.data

import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.EtatDossier
import com.quaneza.norvivan.model.Referentiel
import com.quaneza.norvivan.model.Role
import com.quaneza.norvivan.model.User
import com.quaneza.norvivan.util.exerciceYear
import com.quaneza.norvivan.util.today
import kotlin.math.exp
import kotlin.random.Random
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/** Données de démonstration. */

val DEMO_USERS = listOf(
    User("u1", "Administrateur", "admin@norvivan.local", Role.ADMIN),
    User("u2", "Comptabilité", "compta@norvivan.local", Role.COMPTA),
    User("u3", "Resp. Lyon / Sud", "lyon@norvivan.local", Role.SECTEUR, listOf("LYON", "SUD")),
    User("u4", "Direction", "direction@norvivan.local", Role.LECTURE),
)

val SEED_INTERVENANTS = listOf("DUPONT", "MOREAU", "GIRARD", "FAURE", "ROUSSEL", "BLANC", "GUERIN", "MULLER")

private val CLIENTS: List<Client> = listOf(
    Client("CLIENT ALPHA", "CLIENT ALPHA SITE 1", listOf("M. DEMANDEUR 1", "M. DEMANDEUR 2")),
    Client("CLIENT BETA", "CLIENT BETA SITE 1", listOf("M. DEMANDEUR 3")),
    Client("CLIENT BETA", "CLIENT BETA SITE 2", listOf("M. DEMANDEUR 4")),
    Client("CLIENT GAMMA", "CLIENT GAMMA SITE 1", listOf("DEMANDEUR 5")),
    Client("CLIENT DELTA", "CLIENT DELTA SITE 1", listOf("DEMANDEUR 6", "DEMANDEUR 7", "DEMANDEUR 8")),
    Client("CLIENT EPSILON", "CLIENT EPSILON SITE 1", listOf("DEMANDEUR 9")),
    Client("CLIENT ZETA", "CLIENT ZETA SITE 1", listOf("DEMANDEUR 10")),
    Client("CLIENT ETA", "CLIENT ETA SITE 1", listOf("DEMANDEUR 11")),
    Client("CLIENT ETA", "CLIENT ETA SITE 2", listOf("M. DEMANDEUR 12")),
    Client("CLIENT THETA", "CLIENT THETA SITE 1", listOf("DEMANDEUR 13", "DEMANDEUR 14")),
    Client("CLIENT IOTA", "CLIENT IOTA SITE 1", listOf("DEMANDEUR 15", "DEMANDEUR 16")),
    Client("CLIENT KAPPA", "CLIENT KAPPA SITE 1", listOf("M. DEMANDEUR 17")),
    Client("CLIENT LAMBDA", "CLIENT LAMBDA SITE 1", listOf("M. DEMANDEUR 18")),
    Client("CLIENT MU", "CLIENT MU SITE 1", listOf("DEMANDEUR 19")),
    Client("CLIENT NU", "CLIENT NU SITE 1", listOf("DEMANDEUR 20")),
    Client("CLIENT XI", "CLIENT XI SITE 1", listOf("DEMANDEUR 21")),
    Client("CLIENT OMICRON", "CLIENT OMICRON SITE 1", listOf("DEMANDEUR 22")),
    Client("CLIENT PI", "CLIENT PI SITE 1", listOf("DEMANDEUR 23")),
)

private val APPAREILS = listOf(
    "BRIDE VAPEUR", "VANNE HV73 07", "PURGE EC20", "LIGNE VAPEUR C 104 A", "E201F",
    "CLAPET REFOULEMENT", "DN 50 PNRL", "BALLON", "BRIDE VP2", "VANNE ALIM HP",
    "1 AHP 601 RE", "CORPS DE VANNE LIC 624A",
)

private val INTERV_COLMATAGE = listOf(
    "BI BOITE INJECTÉE", "BI BOITE INJECTÉE", "BI BOITE INJECTÉE", "COLLIER", "COLLIER",
    "RÉ-INJECTION", "MATAGE", "EXPERTISE", "PE", "BP BOITE PRÉMOULÉE", "ÉTUDE", "POPAPLUG",
)

/** Poids de tirage par imputation. */
private val POIDS = mapOf(
    "SAINT_ROMAIN" to 3.0, "IDF" to 2.0, "EST" to 2.0, "SUD_OUEST" to 1.0, "NORD" to 1.0,
    "LYON" to 1.5, "SUD" to 1.5, "LOIRE" to 1.0, "SIEGE" to 0.4, "USINAGE" to 0.3,
    "POPAPLUG" to 0.8, "NEGOCE" to 0.6, "RESINE" to 0.3,
)

/**
 * The Random seed of 42 makes output repeatable, but the range ends at today(), so the dataset
 * grows and shifts with the run date.
 */
fun generateSeed(): List<Dossier> {
    val rnd = Random(42)
    // counter, devis and dossierN are pre-incremented, so the first numbers issued are 300001,
    // 60001 and 1001.
    var counter = 300000
    var devis = 60000
    var dossierN = 1000
    val totalPoids = POIDS.values.sum()
    val end = today()
    val start = LocalDate(exerciceYear(end) - 1, 10, 1) // 1er octobre de l'exercice précédent
    val list = mutableListOf<Dossier>()

    var d = start
    while (d <= end) {
        if (d.dayOfWeek != DayOfWeek.SATURDAY && d.dayOfWeek != DayOfWeek.SUNDAY) {
            // ageDays is 0 on the end date and drives both the state and the pointe probabilities.
            val ageDays = d.daysUntil(end)
            val perDay = 8 + rnd.nextInt(8)
            repeat(perDay) {
                val code = pickImputation(rnd, totalPoids)
                val client = CLIENTS.pick(rnd)
                val interv = when (code) {
                    "NEGOCE" -> "GRIP TIGHT"
                    "RESINE" -> "RESINE"
                    "USINAGE" -> "USINAGE ATELIER"
                    "POPAPLUG" -> "POPAPLUG"
                    else -> INTERV_COLMATAGE.pick(rnd)
                }
                // État cohérent avec l'ancienneté : plus c'est vieux, plus c'est clos/facturé.
                val etat = when {
                    // Checked first, so about 1% of records skip the age rule whatever their age.
                    rnd.nextDouble() < 0.01 -> EtatDossier.NON_RENSEIGNE // saisie incomplète
                    // Older than 60 days: 75% BON_POUR_COMPTA; from 21 to 60 days: 70%; 20 days or
                    // less: EN_ATTENTE two times in three.
                    ageDays > 60 -> if (rnd.nextDouble() < 0.75) EtatDossier.BON_POUR_COMPTA else EtatDossier.TERMINE
                    ageDays > 20 -> if (rnd.nextDouble() < 0.7) EtatDossier.BON_POUR_COMPTA else EtatDossier.TERMINE
                    else -> listOf(EtatDossier.EN_ATTENTE, EtatDossier.EN_ATTENTE, EtatDossier.BON_POUR_COMPTA).pick(rnd)
                }
                // Up to 4 days after d, so dates near the end may fall after today; attRecuLe
                // keeps recu only when recu <= end.
                val recu = d.plus(rnd.nextInt(5), DateTimeUnit.DAY)
                // Commande client sur ~70 % des dossiers.
                val attacheDevis = rnd.nextDouble() < 0.7
                // Arguments run in the order written, so id increments counter before
                // numAttachement reads it, and both carry the same number, e.g. d300001 and
                // "300001".
                list += Dossier(
                    id = "d${++counter}",
                    date = d,
                    imputation = code,
                    compte = client.compte,
                    site = client.site,
                    demandeur = client.demandeurs.pick(rnd),
                    numDossier = if (rnd.nextDouble() < 0.8) (++dossierN).toString() else "",
                    numDevis = if (rnd.nextDouble() < 0.85) (++devis).toString() else "0",
                    quantite = (if (rnd.nextDouble() < 0.85) 1 else 2 + rnd.nextInt(3)),
                    intervention = interv,
                    numAttachement = "$counter",
                    attRecuLe = if (etat != EtatDossier.EN_ATTENTE && rnd.nextDouble() < 0.85 && recu <= end) recu else null,
                    numCommande = if (attacheDevis) (4500000000L + rnd.nextInt(999999)).toString() else "",
                    dateCommande = if (attacheDevis) d.minus(rnd.nextInt(10), DateTimeUnit.DAY) else null,
                    numPV = "",
                    datePV = null,
                    appareil = APPAREILS.pick(rnd),
                    intervenant = SEED_INTERVENANTS.pick(rnd),
                    etat = etat,
                    montantHT = round2(exp(6.5 + rnd.nextDouble() * 3.4)),
                    pointe = if (ageDays > 45) rnd.nextDouble() < 0.97 else rnd.nextDouble() < 0.2,
                    modifiePar = listOf("Comptabilité", "Administrateur", "Resp. Lyon / Sud").pick(rnd),
                    modifieLe = LocalDateTime(d.year, d.month, d.day, 8 + rnd.nextInt(10), rnd.nextInt(60)),
                )
            }
        }
        d = d.plus(1, DateTimeUnit.DAY)
    }
    return list
}

/**
 * Throws on an empty list, because nextInt(0) rejects a bound of zero.
 */
private fun <T> List<T>.pick(rnd: Random): T = this[rnd.nextInt(size)]

/**
 * Rounds to cents, e.g. 3640.951 → 364095.1 → 364095 → 3640.95.
 */
private fun round2(x: Double): Double = kotlin.math.round(x * 100) / 100.0

/**
 * Weighted draw: a value in [0, totalPoids) is reduced by each weight in Referentiel.imputations
 * order until it reaches zero or below. With the total of 15.4, a code of weight 3.0 is chosen
 * with probability 3/15.4 ≈ 19.5%, provided every listed code appears in POIDS.
 */
private fun pickImputation(rnd: Random, totalPoids: Double): String {
    var r = rnd.nextDouble() * totalPoids
    for (im in Referentiel.imputations) {
        // getValue throws if an imputation from Referentiel has no weight in POIDS.
        r -= POIDS.getValue(im.code)
        if (r <= 0) return im.code
    }
    // Reached only when the subtraction never reaches zero, for example when Referentiel lists
    // only some of the weighted codes.
    return "SAINT_ROMAIN"
}

/** Client : compte, site et demandeurs associés. */
private data class Client(val compte: String, val site: String, val demandeurs: List<String>)
