/*
 * Exercises MockApi, the in-memory API, through its demo accounts. The lambda given to MockApi
 * reads current, so connecte both logs in and makes that user the one every later call acts as.
 * The tests pin e-mail matching at login, 403 per role, 404 for unknown ids, and what save, point
 * and delete record.
 */
package com.quaneza.norvivan.data

import com.quaneza.norvivan.model.DossierFilter
import com.quaneza.norvivan.model.User
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MockApiTest {
    private var current: User? = null
    private val api = MockApi { current }
    /**
     * runBlocking lets this plain helper call the suspending login; the user is stored before any
     * later call reads current.
     */
    private fun connecte(email: String) = runBlocking { api.login(email, "x").user.also { current = it } }

    @Test
    fun `login by trimmed e-mail ignoring case, unknown or empty e-mail is 401`() = runBlocking {
        assertEquals("u3", api.login("  LYON@Norvivan.Local ", "").user.id)
        assertEquals(401, assertFailsWith<ApiException> { api.login("nobody@norvivan.local", "x") }.status)
        assertEquals(401, assertFailsWith<ApiException> { api.login("", "x") }.status)
        // Nobody has gone through connecte in this test, so current is still null and listing is
        // refused.
        assertEquals(401, assertFailsWith<ApiException> { api.listDossiers(DossierFilter()) }.status)
    }

    @Test
    fun `a sector user sees only its imputations and cannot point or delete`() = runBlocking {
        connecte("lyon@norvivan.local")
        val rows = api.listDossiers(DossierFilter())
        assertTrue(rows.isNotEmpty())
        assertEquals(setOf("LYON", "SUD"), rows.map { it.imputation }.toSet())
        assertEquals(403, assertFailsWith<ApiException> { api.setPointe(rows[0].id, true) }.status)
        assertEquals(403, assertFailsWith<ApiException> { api.deleteDossier(rows[0].id) }.status)
        assertEquals(403, assertFailsWith<ApiException> { api.listCaGlobal(rows[0].date, rows[0].date) }.status)
    }

    @Test
    fun `read-only users cannot save, unknown ids are 404, saving records author and time`() = runBlocking {
        connecte("admin@norvivan.local")
        val d = api.listDossiers(DossierFilter()).first { it.pointe == true }
        connecte("direction@norvivan.local")
        assertEquals(403, assertFailsWith<ApiException> { api.saveDossier(d) }.status)
        connecte("admin@norvivan.local")
        assertEquals(404, assertFailsWith<ApiException> { api.saveDossier(d.copy(id = "inconnu")) }.status)
        // The save sends pointe false and a blank author. The result still has pointe true and the
        // admin's name, so a save does not change pointage or take the author from the caller.
        val saved = api.saveDossier(d.copy(appareil = "VANNE NEUVE", pointe = false, modifiePar = ""))
        assertEquals("VANNE NEUVE" to true, saved.appareil to saved.pointe)
        assertEquals("Administrateur", saved.modifiePar)
        assertNotNull(saved.modifieLe)
        // A blank id creates a new dossier whose id starts with n, where an unknown non-blank id
        // gave 404.
        val created = api.saveDossier(d.copy(id = ""))
        assertTrue(created.id.startsWith("n"))
    }

    @Test
    fun `accounting points and deletes`() = runBlocking {
        connecte("compta@norvivan.local")
        val d = api.listDossiers(DossierFilter()).first()
        val pointe = api.setPointe(d.id, d.pointe != true)
        assertEquals(d.pointe != true, pointe.pointe)
        assertEquals("Comptabilité", pointe.modifiePar)
        api.deleteDossier(d.id)
        assertTrue(api.listDossiers(DossierFilter()).none { it.id == d.id })
        assertEquals(404, assertFailsWith<ApiException> { api.setPointe(d.id, true) }.status)
    }
}
