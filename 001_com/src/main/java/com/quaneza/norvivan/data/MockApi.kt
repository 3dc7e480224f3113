/*
 * An in-memory ApiClient that keeps dossiers in a list built on first use and checks the caller's
 * rights before each read or write. Most methods wait for a short delay, then resolve the current
 * user (401 if absent), apply a Can check (403 on refusal) and only then touch the list. Every
 * write goes through touch, which stamps the stored copy with the editor's name and the time. All
 * methods share the one db list.
 */
package com.quaneza.norvivan.data

import com.quaneza.norvivan.auth.Can
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.DossierFilter
import com.quaneza.norvivan.model.Session
import com.quaneza.norvivan.model.User
import com.quaneza.norvivan.util.nowLocal

import kotlin.time.Clock

import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDate

/**
 * Source de vérité sans backend :
 *   - démarrage = seed généré au premier accès, conservé en mémoire ;
 *   - chaque appel simule une courte latence ;
 *   - les vérifications de droits s'exécutent ICI, comme le serveur :
 *     l'UI cache les actions, l'API refuse.
 */
class MockApi(
    private val currentUser: () -> User?,
) : ApiClient {
    // Généré une fois au premier accès, puis canonique en mémoire.
    private val db: MutableList<Dossier> by lazy {
        // The list is kept for the life of this MockApi instance, so changes are lost when the
        // instance is discarded.
        generateSeed().toMutableList()
    }

    private fun user(): User = currentUser() ?: throw ApiException("Session expirée", 401)

    /** Toute mutation applicative enregistre l'auteur et l'heure de la modification. */
    private fun Dossier.touch(): Dossier =
        copy(
            modifiePar = user().nom,
            modifieLe = nowLocal(),
        )

    private suspend fun latency() = delay(80L)

    override suspend fun login(email: String, password: String): Session {
        latency()
        val u = DEMO_USERS.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
            ?: throw ApiException("Identifiants invalides", 401)
        // The token is built from the user id: id 3 gives "demo-3".
        return Session(token = "demo-${u.id}", user = u)
    }

    override suspend fun listDossiers(filter: DossierFilter): List<Dossier> {
        latency()
        val u = user()
        // Dossiers the user may not see are filtered out first. Both date bounds are inclusive and
        // optional, and an empty imputation set keeps every imputation. Ties on date are sorted by
        // attachment number.
        return db
            .asSequence()
            .filter { Can.voirImputation(u, it.imputation) }
            .filter { filter.du == null || it.date >= filter.du }
            .filter { filter.au == null || it.date <= filter.au }
            .filter { filter.imputations.isEmpty() || it.imputation in filter.imputations }
            .sortedWith(compareBy({ it.date }, { it.numAttachement }))
            .toList()
    }

    override suspend fun listCaGlobal(du: LocalDate, au: LocalDate): List<Dossier> {
        if (!Can.voirCompta(user())) throw ApiException("Droits insuffisants", 403)
        // Delegating to listDossiers supplies the delay and the per-imputation visibility filter.
        return listDossiers(DossierFilter(du, au))
    }

    override suspend fun saveDossier(dossier: Dossier): Dossier {
        latency()
        val u = user()
        if (!Can.editer(u, dossier.imputation)) throw ApiException("Droits insuffisants", 403)
        // An empty id marks a new dossier. It gets "n" plus the epoch milliseconds, for example
        // "n1700000000000".
        if (dossier.id.isEmpty()) {
            val created = dossier.copy(id = "n" + Clock.System.now().toEpochMilliseconds()).touch()
            db.add(created)
            return created
        }
        val i = db.indexOfFirst { it.id == dossier.id }
        if (i < 0) throw ApiException("Dossier introuvable", 404)
        // The user needs edit rights on both the new imputation and the stored one, so a dossier
        // cannot be moved out of, or into, an imputation they cannot edit.
        if (!Can.editer(u, db[i].imputation)) throw ApiException("Droits insuffisants", 403)
        // pointe n'est pas éditable ici : conservé tel quel depuis la base
        val updated = dossier.copy(pointe = db[i].pointe ?: false).touch()
        db[i] = updated
        return updated
    }

    override suspend fun deleteDossier(id: String) {
        latency()
        if (!Can.supprimer(user())) throw ApiException("Droits insuffisants", 403)
        // An unknown id removes nothing and raises no 404, unlike setPointe.
        db.removeAll { it.id == id }
    }

    override suspend fun setPointe(id: String, pointe: Boolean): Dossier {
        latency()
        if (!Can.pointer(user())) throw ApiException("Droits insuffisants", 403)
        val i = db.indexOfFirst { it.id == id }
        if (i < 0) throw ApiException("Dossier introuvable", 404)
        db[i] = db[i].copy(pointe = pointe).touch()
        return db[i]
    }

    /**
     * Returns without the delay or a user check.
     */
    override suspend fun listIntervenants(): List<String> = SEED_INTERVENANTS
}
