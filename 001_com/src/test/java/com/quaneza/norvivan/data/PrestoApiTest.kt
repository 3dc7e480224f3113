/*
 * Tests PrestoApi against a fake fetch that counts calls and records each requested range. The
 * fetch waits 50 ms so concurrent callers overlap, and throws HTTP 500 while echecs is above zero.
 * It returns four dossiers around the October and November 2020 month ends, so each test can see
 * which days the API keeps.
 */
package com.quaneza.norvivan.data

import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.DossierFilter
import com.quaneza.norvivan.model.Role
import com.quaneza.norvivan.model.User
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate

class PrestoApiTest {
    private val admin = User("u1", "Admin", "a@x", Role.ADMIN)
    private val calls = AtomicInteger()
    private var echecs = 0
    private val requested = mutableListOf<Pair<LocalDate, LocalDate>>()
    private val days = listOf(LocalDate(2020, 10, 31), LocalDate(2020, 11, 1), LocalDate(2020, 11, 30), LocalDate(2020, 12, 1))

    private fun api(user: User = admin) = PrestoApi(
        fetch = { du, au ->
            calls.incrementAndGet()
            synchronized(requested) { requested += du to au }
            delay(50)
            if (echecs > 0) { echecs--; throw ApiException("CA global : erreur HTTP 500", 500) }
            days.mapIndexed { i, d -> Dossier.nouveau("LYON", d).copy(id = "d$i", montantHT = 10.0) }
        },
        auth = MockApi { user },
        currentUser = { user },
    )

    @Test
    fun `callers share one fetch per exercise and get the exact days`() = runBlocking {
        val p = api()
        val novembre = DossierFilter(LocalDate(2020, 11, 1), LocalDate(2020, 11, 30))
        // Three concurrent listings of one month cause a single fetch for the whole exercise, 1
        // October 2020 to 30 September 2021. Each result is trimmed to the November days, d1 and
        // d2.
        val results = (1..3).map { async { p.listDossiers(novembre) } }.awaitAll()
        assertEquals(1, calls.get())
        assertEquals(listOf(LocalDate(2020, 10, 1) to LocalDate(2021, 9, 30)), requested)
        results.forEach { rows -> assertEquals(listOf("d1", "d2"), rows.map { it.id }) }
    }

    @Test
    fun `a failed exercise is fetched again on the next call`() = runBlocking {
        echecs = 1
        val p = api()
        val filtre = DossierFilter(LocalDate(2020, 11, 1), LocalDate(2020, 11, 1))
        // The failed fetch is not kept: the next call fetches again and succeeds, which makes two
        // calls in all.
        assertEquals(500, assertFailsWith<ApiException> { p.listDossiers(filtre) }.status)
        assertEquals(listOf("d1"), p.listDossiers(filtre).map { it.id })
        assertEquals(2, calls.get())
    }

    @Test
    fun `CA global is refused to a sector user and writes are refused without a request`() = runBlocking {
        val secteur = api(User("u3", "Lyon", "l@x", Role.SECTEUR, listOf("LYON")))
        assertEquals(403, assertFailsWith<ApiException> { secteur.listCaGlobal(days[0], days[3]) }.status)
        val p = api()
        val d = Dossier.nouveau("LYON", days[0])
        assertEquals(405, assertFailsWith<ApiException> { p.saveDossier(d) }.status)
        assertEquals(405, assertFailsWith<ApiException> { p.deleteDossier("d1") }.status)
        assertEquals(405, assertFailsWith<ApiException> { p.setPointe("d1", true) }.status)
        assertEquals(false, p.ecritureDisponible)
        // None of the refusals reached the fetch. Writes answer 405, and ecritureDisponible
        // reports false.
        assertEquals(0, calls.get())
    }
}
