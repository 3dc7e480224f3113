/*
 * Provides the root of the Compose interface. App keeps one AppState, built on a coroutine scope
 * tied to the composition, and AppContent makes that state and the optional update manager
 * available through composition locals. It shows the login screen until a session exists, and the
 * shell after that. While a session is open, the shell refreshes the data on a timer and builds
 * the tabs allowed for the user. It places them in a bottom bar or a side rail depending on the
 * available width, then renders the screen held in app.screen.
 */
package com.quaneza.norvivan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.norvivan.auth.Can
import com.quaneza.norvivan.ui.AppState
import com.quaneza.norvivan.ui.INTERVALLE_ACTUALISATION
import com.quaneza.norvivan.ui.LocalApp
import com.quaneza.norvivan.ui.Screen
import com.quaneza.norvivan.ui.screens.AccueilScreen
import com.quaneza.norvivan.ui.screens.ComptaScreen
import com.quaneza.norvivan.ui.screens.LoginScreen
import com.quaneza.norvivan.ui.screens.ModificationsScreen
import com.quaneza.norvivan.ui.screens.SecteurScreen
import com.quaneza.norvivan.ui.screens.StatsScreen
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.GlassBackground
import com.quaneza.norvivan.ui.theme.NorvivanTheme
import com.quaneza.norvivan.ui.theme.glass
import com.quaneza.norvivan.util.fr
import kotlinx.coroutines.delay
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
fun App(misesAJour: MisesAJour? = null) {
    val scope = rememberCoroutineScope()
    // remember keeps the same AppState across recompositions. The scope from
    // rememberCoroutineScope is cancelled when App leaves the composition, so work launched
    // through AppState stops with it.
    val app = remember { AppState(scope) }
    AppContent(app, misesAJour)
}

@Composable
fun AppContent(
    app: AppState,
    misesAJour: MisesAJour? = null,
) {
    NorvivanTheme {
        // Screens read LocalApp and LocalMisesAJour instead of taking parameters, so both must be
        // provided above LoginScreen and Shell; misesAJour may be null, and BlocVersion is then
        // simply not shown.
        CompositionLocalProvider(
            LocalApp provides app,
            LocalMisesAJour provides misesAJour,
        ) {
            GlassBackground {
                // Switching on session alone means clearing it removes Shell from the composition,
                // which also cancels Shell's refresh loop.
                if (app.session == null) LoginScreen() else Shell(app)
            }
        }
    }
}

/**
 * Couleurs d'un élément de navigation sur fond de verre : icône sélectionnée blanche sur
 * l'indicateur d'accent, éléments non sélectionnés en encre douce.
 */
@Composable
private fun navRailColors() = NavigationRailItemDefaults.colors(
    selectedIconColor = Color.White,
    selectedTextColor = Glass.accentDeep,
    indicatorColor = Glass.accent,
    unselectedIconColor = Glass.inkSoft,
    unselectedTextColor = Glass.inkSoft,
)

/**
 * Same palette as navRailColors, built with the bottom-bar defaults so both layouts look
 * identical.
 */
@Composable
private fun navBarColors() = NavigationBarItemDefaults.colors(
    selectedIconColor = Color.White,
    selectedTextColor = Glass.accentDeep,
    indicatorColor = Glass.accent,
    unselectedIconColor = Glass.inkSoft,
    unselectedTextColor = Glass.inkSoft,
)

/** Bloc version + mise à jour, en bas de la barre latérale. Le libellé est court (une tuile
 *  étroite) ; le détail complet sert de description à l'icône. */
@Composable
private fun BlocVersion(maj: MisesAJour) {
    // Reading etat into a local val lets the when branches smart-cast it to read version and
    // message.
    val etat = maj.etat
    val disponible = etat is EtatMiseAJour.Disponible
    // Both in-progress states show a spinner instead of an icon and disable clicking, so a check
    // or download cannot be started twice.
    val enCours = etat is EtatMiseAJour.Verification || etat is EtatMiseAJour.Telechargement

    // When updates are inactive, the label is fixed to "Dév." whatever the state, and the click is
    // disabled below. Otherwise, for example, Disponible with version 2.3 gives the two-line label
    // "Installer" / "la 2.3" and the description "2.3 disponible : installer".
    val (ligne, detail) = if (!maj.actives) {
        "Dév." to "Version de développement"
    } else when (etat) {
        EtatMiseAJour.Inconnu -> "Vérifier" to "Rechercher une mise à jour"
        EtatMiseAJour.Verification -> "Recherche…" to "Recherche en cours"
        EtatMiseAJour.AJour -> "À jour" to "À jour · cliquer pour vérifier à nouveau"
        is EtatMiseAJour.Telechargement -> "Téléch…" to "Téléchargement de la ${etat.version}"
        is EtatMiseAJour.Disponible -> "Installer\nla ${etat.version}" to
            "${etat.version} disponible : installer"
        is EtatMiseAJour.Erreur -> "Réessayer" to "${etat.message} · réessayer"
    }

    // 76 dp keeps the tile inside the rail's width; the stronger accent background singles out an
    // available update.
    Column(
        modifier = Modifier
            .width(76.dp)
            .padding(bottom = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (disponible) Glass.accent else Glass.accentSoft.copy(alpha = 0.6f),
            )
            .clickable(enabled = maj.actives && !enCours) {
                // Disponible installs; Inconnu, AJour and Erreur all start a new check, which is
                // why those labels read as calls to check or retry.
                if (disponible) maj.installer() else maj.verifier()
            }
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // White on the accent background when an update is available, deep accent on the pale
        // background otherwise.
        val teinte = if (disponible) Color.White else Glass.accentDeep
        if (enCours) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = teinte,
            )
        } else {
            // Inconnu falls into the else branch and shows the sync icon; contentDescription
            // carries the longer text because the label is truncated.
            Icon(
                when (etat) {
                    is EtatMiseAJour.Disponible -> Icons.Filled.SystemUpdateAlt
                    EtatMiseAJour.AJour -> Icons.Filled.CheckCircle
                    is EtatMiseAJour.Erreur -> Icons.Filled.ErrorOutline
                    else -> Icons.Filled.Sync
                },
                contentDescription = detail,
                modifier = Modifier.size(18.dp),
                tint = teinte,
            )
        }
        // A null version is shown as "v?", kept on one line.
        Text(
            "v${maj.version ?: "?"}",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = if (disponible) Color.White else Glass.ink,
            maxLines = 1,
        )
        // Two lines leave room for the "Installer\nla …" label; shorter labels use one.
        Text(
            ligne,
            style = MaterialTheme.typography.labelSmall,
            fontSize = 10.sp,
            lineHeight = 12.sp,
            textAlign = TextAlign.Center,
            color = if (disponible) Color.White else Glass.inkSoft,
            maxLines = 2,
        )
    }
}

/** Ligne de statut au-dessus du contenu : synchronisation en cours ou fraîcheur des données.
 *  Ne s'affiche que lorsqu'il y a quelque chose à dire. */
@Composable
private fun BandeauMaj(app: AppState) {
    val msg = app.chargement
    val maj = app.derniereMaj
    // Returning early when there is neither a loading message nor a timestamp keeps an empty row
    // from taking vertical space above the screen.
    if (msg == null && maj == null) return
    Row(
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (msg != null) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                strokeWidth = 2.dp,
                color = Glass.accent,
            )
            Spacer(Modifier.width(8.dp))
            Text(msg, style = MaterialTheme.typography.labelMedium, color = Glass.inkSoft)
        }
        // The gap is added only when both parts are shown, so a single part is not offset.
        if (msg != null && maj != null) Spacer(Modifier.width(12.dp))
        if (maj != null) {
            Icon(
                Icons.Filled.Schedule,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Glass.inkSoft,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "Dernière mise à jour : " + maj.fr(),
                style = MaterialTheme.typography.labelMedium,
                color = Glass.inkSoft,
            )
        }
    }
}

/**
 * Coque d'application adaptative :
 * - écran large (≥ 840 dp) → barre de navigation verticale à gauche ;
 * - sinon → barre d'onglets en bas.
 */
@Composable
private fun Shell(app: AppState) {
    // Actualisation silencieuse périodique tant que la session est ouverte.
    val session = app.session
    // Keyed on session: a new session restarts the loop, and leaving the shell cancels it. The
    // delay comes first, so no refresh fires on entry; the value is in milliseconds, as delay
    // expects. Refreshes are passed auto = true.
    LaunchedEffect(session) {
        while (true) {
            delay(INTERVALLE_ACTUALISATION)
            app.actualiser(auto = true)
        }
    }

    val items = buildList {
        add(NavItem("Accueil", Icons.Filled.Home, Screen.Accueil))
        // The accounting tab is added only when Can.voirCompta allows it for app.user; the other
        // three tabs are always present, in this order.
        if (Can.voirCompta(app.user)) add(NavItem("Compta", Icons.Filled.Calculate, Screen.Compta))
        add(NavItem("Récents", Icons.Filled.History, Screen.Modifs))
        add(NavItem("Stats", Icons.Filled.BarChart, Screen.Stats))
    }
    // Onglet « actif » : l'écran courant, sauf un secteur qui reste rattaché à Accueil.
    val current = app.screen
    // With current = Screen.Secteur(code), the Accueil tab is highlighted because a sector is
    // reached from the home screen. Every other screen highlights only its own tab.
    fun isSelected(s: Screen): Boolean = s == current || (s == Screen.Accueil && current is Screen.Secteur)

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // maxWidth comes from BoxWithConstraints. At 900 dp the rail is used and the bottom bar is
        // empty; at 600 dp the bottom bar appears and the rail is omitted.
        val wide = maxWidth >= 840.dp
        // safeDrawingPadding already handles system insets, so contentWindowInsets is zeroed to
        // avoid padding them twice; the transparent container lets the glass background show
        // through.
        Scaffold(
            modifier = Modifier.safeDrawingPadding(),
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets(0),
            snackbarHost = { SnackbarHost(app.snackbar) },
            bottomBar = {
                if (!wide) {
                    NavigationBar(
                        modifier = Modifier
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .glass(Glass.shape),
                        containerColor = Color.Transparent,
                        tonalElevation = 0.dp,
                    ) {
                        // Clicking a tab only calls app.navigate; the highlight follows from
                        // app.screen on the next recomposition.
                        items.forEach { item ->
                            NavigationBarItem(
                                selected = isSelected(item.screen),
                                onClick = { app.navigate(item.screen) },
                                icon = { Icon(item.icon, contentDescription = null) },
                                label = { Text(item.label) },
                                colors = navBarColors(),
                            )
                        }
                    }
                }
            },
        ) { padding ->
            Row(Modifier.fillMaxSize().padding(padding)) {
                if (wide) {
                    NavigationRail(
                        modifier = Modifier
                            .padding(start = 12.dp, top = 10.dp, bottom = 10.dp)
                            .glass(Glass.shape),
                        containerColor = Color.Transparent,
                        header = {
                            Text(
                                "OLYMP'",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.ExtraBold,
                                color = Glass.accentDeep,
                                modifier = Modifier.padding(vertical = 12.dp),
                            )
                        },
                    ) {
                        // Same item list and navigation as the bottom bar, so both layouts offer
                        // the same tabs.
                        items.forEach { item ->
                            NavigationRailItem(
                                selected = isSelected(item.screen),
                                onClick = { app.navigate(item.screen) },
                                icon = { Icon(item.icon, contentDescription = null) },
                                label = { Text(item.label) },
                                colors = navRailColors(),
                            )
                        }
                        // Pousse le bloc version et l'action Quitter tout en bas.
                        Spacer(Modifier.weight(1f))
                        // The version block and the logout entry exist only in the wide rail
                        // layout; the bottom bar shows neither.
                        LocalMisesAJour.current?.let { BlocVersion(it) }
                        // Déconnexion : jamais la vue active.
                        NavigationRailItem(
                            selected = false,
                            onClick = { app.logout() },
                            icon = { Icon(Icons.Filled.Logout, contentDescription = null) },
                            label = { Text("Quitter") },
                            colors = navRailColors(),
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
                // The weight gives the content all the width left beside the rail, or the full
                // width when there is no rail.
                Column(Modifier.weight(1f)) {
                    BandeauMaj(app)
                    // The when covers every Screen case, and Secteur forwards its code to the
                    // sector screen.
                    when (current) {
                        Screen.Accueil -> AccueilScreen()
                        is Screen.Secteur -> SecteurScreen(current.code)
                        Screen.Compta -> ComptaScreen()
                        Screen.Modifs -> ModificationsScreen()
                        Screen.Stats -> StatsScreen()
                    }
                }
            }
        }
    }
}

/** Une entrée de la barre latérale. */
private data class NavItem(val label: String, val icon: ImageVector, val screen: Screen)
