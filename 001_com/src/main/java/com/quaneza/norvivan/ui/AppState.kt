package com.quaneza.norvivan.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaneza.norvivan.auth.Can
import com.quaneza.norvivan.caGlobalDefaultUrl
import com.quaneza.norvivan.data.ApiClient
import com.quaneza.norvivan.data.CaGlobalApi
import com.quaneza.norvivan.data.MockApi
import com.quaneza.norvivan.data.PrestoApi
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.Session
import com.quaneza.norvivan.model.User
import com.quaneza.norvivan.util.nowLocal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class AppState(private val scope: CoroutineScope) {
    var session by mutableStateOf<Session?>(null)
        private set

    /** API CA Global, sur l'URL par défaut de la configuration. */
    val caGlobalApi = CaGlobalApi(caGlobalDefaultUrl)

    /**
     * Client Presto, avec repli sur le mock.
     * Le résolveur CA Global y est câblé.
     */
    val api: ApiClient = kotlin.run {
        // Both clients read the user through a lambda, so they always see the current session
        // after login or logout.
        val mock = MockApi({ session?.user })
        PrestoApi(fetch = caGlobalApi::fetch, auth = mock, currentUser = { session?.user })
    }

    // —— État réactif global ——
    var dataVersion by mutableStateOf(0)
        private set
    val snackbar = SnackbarHostState()

    /**
     * État de chargement/actualisation des données :
     * null = opérationnel, sinon le message à afficher ("Chargement…", "Actualisation…").
     */
    var chargement by mutableStateOf<String?>(null)
        internal set

    /** Horodatage du dernier chargement/actualisation réussi. */
    var derniereMaj by mutableStateOf<LocalDateTime?>(null)
        internal set

    // —— Navigation simple par pile ——
    private val stack = mutableStateListOf<Screen>(Screen.Accueil)

    /**
     * Throws when no session is open, so peutEditer must only be called after login.
     */
    val user: User get() = session?.user ?: error("Non connecté")

    /** Écriture disponible sur l'API et autorisée par la matrice de rôles. */
    fun peutEditer(imputation: String? = null) =
        api.ecritureDisponible && Can.editer(user, imputation)
    val screen: Screen get() = stack.last()
    val canGoBack get() = stack.size > 1

    fun navigate(s: Screen) {
        if (s == screen) return
        // Secteur screens stack up, and any other target resets the stack. For example, [Accueil,
        // Secteur] followed by X gives [Accueil, X].
        if (s is Screen.Secteur) {
            stack.add(s)
        } else {
            // Hors secteur, on repart de la racine avant de naviguer.
            stack.clear(); stack.add(Screen.Accueil)
            if (s != Screen.Accueil) stack.add(s)
        }
    }

    /**
     * The root screen is never removed.
     */
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }

    suspend fun login(email: String, password: String) {
        session = api.login(email, password)
        // This only starts the preload and returns; login completes before the data is loaded.
        precharger()
    }

    /** Chargement bloquant des exercices N0 + N-1 (sur le client réel uniquement). */
    private fun precharger() {
        // Only the real client preloads; with any other client, chargement stays null.
        val p = api as? PrestoApi ?: return
        chargement = "Chargement des exercices N0 et N-1…"
        scope.launch {
            try {
                p.precharger()
                derniereMaj = nowLocal()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(e.message ?: "Erreur de chargement")
            } finally {
                // Cleared in every case, so a failure never leaves the loading message stuck.
                chargement = null
            }
        }
    }

    /** Actualisation bloquante de l'exercice N0 ; en mode auto, sans toast de succès. */
    fun actualiser(auto: Boolean = false) {
        val p = api as? PrestoApi ?: return
        // Skips the call while any load or refresh is running, including the initial preload.
        if (chargement != null) return  // déjà en cours
        chargement = "Actualisation de l'exercice N0…"
        scope.launch {
            try {
                p.actualiserN0()
                derniereMaj = nowLocal()
                // Bumps the version so screens reading dataVersion re-fetch the refreshed data.
                changed()
                if (!auto) toast("Données actualisées")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(e.message ?: "Erreur d'actualisation")
            } finally {
                chargement = null
            }
        }
    }

    fun logout() {
        session = null
        derniereMaj = null
        (api as? PrestoApi)?.viderCache()
        stack.clear(); stack.add(Screen.Accueil)
    }

    fun changed() { dataVersion++ }

    fun toast(message: String) { scope.launch { snackbar.showSnackbar(message) } }

    /** Exécute un bloc suspendu en remontant les erreurs sous forme de toast. */
    fun run(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(e.message ?: "Erreur")
            }
        }
    }

    /** Liste CA Global sur la période donnée. */
    suspend fun listCaGlobal(du: LocalDate, au: LocalDate): List<Dossier> =
        api.listCaGlobal(du, au)
}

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
