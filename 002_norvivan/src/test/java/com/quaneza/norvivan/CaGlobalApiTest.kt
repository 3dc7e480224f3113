package com.quaneza.norvivan

import com.quaneza.norvivan.data.ApiException
import com.quaneza.norvivan.data.CaGlobalApi
import com.quaneza.norvivan.data.generateSeed
import com.quaneza.norvivan.util.monthBounds
import com.quaneza.norvivan.util.exerciceYear
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class CaGlobalApiTest {
    private val standIns = StandInFixture.standIns

    @Test
    fun `fetch reads the rows of the range back into dossiers`() = runBlocking {
        val mois = monthBounds(exerciceYear() - 1, 11)
        // The CA global rows carry no author of the last change.
        val attendu = generateSeed().filter { it.date in mois }.map { it.copy(modifiePar = "", modifieLe = null) }
        // The trailing slash on the base URL does not change what is fetched.
        val lus = CaGlobalApi(standIns.caGlobalUrl + "/").fetch(mois.du, mois.au)
        assertEquals(attendu, lus)
    }

    @Test
    fun `an HTTP error keeps its status and an unreachable server is status 0`() = runBlocking {
        val mois = monthBounds(exerciceYear(), 10)
        val erreur = assertFailsWith<ApiException> { CaGlobalApi("http://127.0.0.1:${standIns.port}/absent").fetch(mois.du, mois.au) }
        assertEquals(404, erreur.status)
        val injoignable = assertFailsWith<ApiException> {
            CaGlobalApi("http://127.0.0.1:${StandInFixture.closedPort()}/ca").fetch(mois.du, mois.au)
        }
        // A closed port gives status 0, which sets a network failure apart from an HTTP error
        // status such as 404.
        assertEquals(0, injoignable.status)
    }
}
