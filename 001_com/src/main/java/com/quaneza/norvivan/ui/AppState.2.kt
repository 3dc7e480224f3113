package com.quaneza.norvivan.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Intervalle d'actualisation des données. */
val INTERVALLE_ACTUALISATION = 5.toDuration(DurationUnit.MINUTES)

/** L'état de l'application, partagé à toute l'UI via [LocalApp]. */
val LocalApp = staticCompositionLocalOf<AppState> { error("AppState non fourni") }

/**
 * Charge un `Load<T>` via [loader], relancé quand `app.dataVersion` ou [keys] changent.
 * Sur une erreur, on garde [initial] et on expose le message d'erreur.
 */
@Composable
fun <T> rememberLoad(app: AppState, initial: T, vararg keys: Any?, loader: suspend () -> T): Load<T> {
    val base = Load<T>(data = initial, loading = true)
    // Restarting on dataVersion lets one global refresh reload every screen without passing extra
    // keys.
    return produceState(base, app.dataVersion, *keys) {
        // Previous data stays visible during a reload, and any stale error is cleared.
        value = value.copy(loading = true, error = null)
        // Cancellation from a key change is rethrown rather than shown as a load error.
        try { value = Load(loader(), loading = false) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { value = Load(initial, loading = false, error = e.message ?: "Erreur de chargement") }
    }.value
}
