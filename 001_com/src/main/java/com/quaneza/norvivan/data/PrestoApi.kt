package com.quaneza.norvivan.data

import com.quaneza.norvivan.auth.Can
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.DossierFilter
import com.quaneza.norvivan.model.Referentiel
import com.quaneza.norvivan.model.Session
import com.quaneza.norvivan.model.User
import com.quaneza.norvivan.util.exerciceBounds
import com.quaneza.norvivan.util.exerciceYear
import com.quaneza.norvivan.util.today

import java.util.concurrent.ConcurrentHashMap

import kotlin.collections.flatten
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalDate

/**
 * Source de données adossée à l'API Presto — **lecture seule**.
 * Implémente [ApiClient] : l'UI ne voit que la liste de [Dossier] normalisée.
 * La connexion est déléguée à [auth].
 *
 * Chargement :
 *  • l'historique est découpé / caché **par exercice** (cf. util/Dates),
 *    chargé à la demande ;
 *  • l'exercice en cours se recharge s'il a plus de [ttlEnCours] d'ancienneté ;
 *  • un exercice dont le chargement a échoué est relancé au prochain appel ;
 *  • les dossiers sont recoupés aux bornes exactes de la plage demandée.
 *
 * **Écriture :** aucune. Les actions d'écriture ([saveDossier],
 * [deleteDossier], [setPointe]) échouent sans envoyer la moindre requête,
 * et [ecritureDisponible] vaut `false`.
 *
 * [fetch] reçoit les bornes d'un exercice (du/au) et rend ses dossiers
 * normalisés.
 */
class PrestoApi(
    private val fetch: suspend (du: LocalDate, au: LocalDate) -> List<Dossier>,
    private val auth: ApiClient,
    private val currentUser: () -> User?,
) : ApiClient {
    private fun user(): User = currentUser() ?: throw ApiException("Session expirée", 401)

    /** Exercice chargé : instant du chargement + ses dossiers (chargés en fond). */
    private class Exercice(val chargeLe: Instant, val donnees: Deferred<List<Dossier>>)

    /** année d'exercice → état ; au plus une entrée vivante par année (verrouillé par [mutex]). */
    private val exercices = ConcurrentHashMap<Int, Exercice>()
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed fetch from cancelling the others. Fetches run in this scope,
     * so cancelling a caller does not cancel its load.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** État de l'exercice en cours plus vieux que ça ⇒ `exercice()` relance le chargement. */
    private val ttlEnCours: Duration = 5.minutes

    /** Dossiers normalisés de [annee] (requêtes partagées, erreur = reload au prochain appel). */
    suspend fun exercice(annee: Int): List<Dossier> {
        val slot = mutex.withLock {
            val maintenant = Clock.System.now()
            val existant = exercices[annee]
            // A missing entry, an entry for the current or a later year older than ttlEnCours, or
            // a load that ended in error starts a new fetch. An entry still loading is shared, so
            // concurrent callers wait on the same request.
            val perime = existant == null ||
                // exercice courant vieillissant ⇒ rafraîchissement ; exercices antérieurs figés
                (annee >= exerciceYear() && maintenant - existant.chargeLe > ttlEnCours) ||
                (existant.donnees.isCompleted && existant.donnees.getCompletionExceptionOrNull() != null)
            if (perime) {
                val b = exerciceBounds(annee)
                Exercice(maintenant, scope.async { fetch(b.du, b.au) })
                    .also { exercices[annee] = it }
            } else {
                existant!!
            }
        }
        // Awaiting happens outside the lock so a slow year does not block other years. A fetch
        // error reaches every waiting caller, and the entry stays until the next call replaces it.
        return slot.donnees.await()
    }

    private suspend fun periode(du: LocalDate, au: LocalDate): List<Dossier> {
        // An inverted range returns nothing and sends no request.
        if (du > au) return emptyList()
        // Years load one after another. Dossiers are then cut to the exact du..au dates.
        val parExercice = (exerciceYear(du)..exerciceYear(au)).map { exercice(it) }
        return withContext(Dispatchers.Default) {
            // Granularité jour : les exercices couvrent la plage, on les recoupe aux bornes exactes.
            parExercice.flatten().filter { it.date in du..au }
        }
    }

    /** Charge en parallèle l'exercice en cours et le précédent. */
    suspend fun precharger(): Unit = coroutineScope {
        val n = exerciceYear()
        // If one load fails, the other wait is cancelled, but its fetch keeps running in the class
        // scope.
        listOf(n, n - 1).map { async { exercice(it) } }.awaitAll()
    }

    /** Oublie le cache : le prochain usage recharge tout. */
    fun viderCache() = exercices.clear()

    /** Rafraîchit l'exercice en cours. */
    suspend fun actualiserN0() {
        // Removing the entry forces a reload even inside the TTL.
        mutex.withLock { exercices.remove(exerciceYear()) }
        exercice(exerciceYear())
    }

    override suspend fun login(email: String, password: String): Session = auth.login(email, password)

    override val ecritureDisponible = false

    override suspend fun listDossiers(filter: DossierFilter): List<Dossier> {
        val u = user()
        // With no lower bound, every exercise year from 2000 up to today is loaded.
        val du = filter.du ?: LocalDate(2000, 1, 1)
        val au = filter.au ?: today()
        val periode = periode(du, au)
        return withContext(Dispatchers.Default) {
            periode
                // doublement de sécurité : périmètre utilisateur + filtre UI
                .filter { Can.voirImputation(u, it.imputation) }
                .filter {
                    // An empty imputation list means no filtering on imputation.
                    filter.imputations.isEmpty() || filter.imputations.any { code -> Referentiel.appartient(it, code) }
                }
                .sortedWith(compareBy({ it.date }, { it.numAttachement }))
        }
    }

    /** Dossiers de la période demandée — réservé aux utilisateurs ayant les droits compta ([Can.voirCompta]). */
    override suspend fun listCaGlobal(du: LocalDate, au: LocalDate): List<Dossier> {
        // The rights check runs before any loading.
        if (!Can.voirCompta(user())) throw ApiException("Droits insuffisants", 403)
        return periode(du, au)
    }

    // Aucune écriture (cf. kdoc de la classe) — l'API Presto n'est qu'une source de données.
    private fun lectureSeule(): Nothing = throw ApiException("Action indisponible : l'API Presto est en lecture seule", 405)

    override suspend fun saveDossier(dossier: Dossier): Dossier = lectureSeule()

    override suspend fun deleteDossier(id: String) = lectureSeule()

    override suspend fun setPointe(id: String, pointe: Boolean): Dossier = lectureSeule()

    override suspend fun listIntervenants(): List<String> = emptyList()
}
