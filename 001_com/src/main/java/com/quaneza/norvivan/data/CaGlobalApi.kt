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

/**
 * Client HTTP du **CA global** : GET {base}/{du}/{au}, réponse JSON.
 */
class CaGlobalApi(private val baseUrl: String) {
    /**
     * Created on the first fetch, so constructing this class opens no client.
     */
    private val client by lazy { HttpClient() }

    /**
     * Trailing '/' on the base are dropped, leaving exactly one slash before each date.
     */
    fun url(du: LocalDate, au: LocalDate): String =
        baseUrl.trimEnd('/') + "/" + toApi(du) + "/" + toApi(au)

    suspend fun fetch(du: LocalDate, au: LocalDate): List<Dossier> {
        val u = url(du, au)
        val resp: HttpResponse = try {
            client.get(u) { header("Accept", "application/json") }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as an unreachable server.
            throw e
        } catch (e: Exception) {
            throw ApiException("CA global : serveur injoignable ($u)", 0)
        }
        if (!resp.status.isSuccess())
            throw ApiException("CA global : erreur HTTP ${resp.status.value}", resp.status.value)
        return parseCaGlobal(resp.bodyAsText())
    }
}
