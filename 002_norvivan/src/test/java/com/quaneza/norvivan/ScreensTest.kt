package com.quaneza.norvivan

import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.quaneza.norvivan.data.generateSeed
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.Recherche
import com.quaneza.norvivan.ui.AppState
import com.quaneza.norvivan.ui.Screen
import com.quaneza.norvivan.util.Periode
import com.quaneza.norvivan.util.eur
import com.quaneza.norvivan.util.eurRond
import com.quaneza.norvivan.util.exerciceBounds
import com.quaneza.norvivan.util.exerciceYear
import com.quaneza.norvivan.util.monthBounds
import com.quaneza.norvivan.util.today
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlinx.datetime.number

@OptIn(ExperimentalTestApi::class)
class ScreensTest {
    private val standIns = StandInFixture.standIns
    private val seed = generateSeed()
    private lateinit var app: AppState

    @AfterTest
    fun sansFlux() {
        System.clearProperty("norvivan.miseAJourUrl")
    }

    /**
     * Only the width varies, because the shell's layout depends on it: at 700 the rail gives way
     * to a bottom bar.
     */
    private fun ecran(largeur: Int = 1280, block: DesktopComposeUiTest.() -> Unit) =
        runDesktopComposeUiTest(largeur, 900) {
            setContent {
                val scope = rememberCoroutineScope()
                // remember keeps one AppState across recompositions, and assigning it to app hands
                // that same instance to the test body.
                app = remember { AppState(scope) }
                AppContent(app, MiseAJour)
            }
            block()
        }

    private fun DesktopComposeUiTest.attendre(texte: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(texte, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Signs in with a demo account of the login screen and waits for N0 and N-1. */
    private fun DesktopComposeUiTest.connexion(nom: String) {
        onNodeWithText(nom).performClick()
        onNodeWithText("Se connecter").performClick()
        attendre("Bonjour $nom")
        // Waiting on chargement and derniereMaj, and not on the greeting alone, keeps later
        // assertions from reading half-loaded data.
        waitUntil(timeoutMillis = 20_000) { app.chargement == null && app.derniereMaj != null }
    }

    @Test
    fun `sign-in refuses an unknown e-mail, then opens the shell with its rail`() = ecran {
        onNode(hasSetTextAction() and hasText("E-mail")).performTextInput("personne@norvivan.local")
        onNodeWithText("Se connecter").performClick()
        attendre("Identifiants invalides")
        connexion("Administrateur")
        // Dév. is what the version tile shows when no update feed is set.
        onNodeWithText("Dév.").assertExists()
        onNodeWithText("Quitter").performClick()
        attendre("Se connecter")
    }

    @Test
    fun `narrow windows get the bottom bar without the version tile or Quitter`() = ecran(largeur = 700) {
        connexion("Administrateur")
        onNodeWithText("Récents").assertExists()
        onNodeWithText("Quitter").assertDoesNotExist()
        onNodeWithText("Dév.").assertDoesNotExist()
    }

    @Test
    fun `home of a sector user greets it, shows only its tiles, and a tile opens its sector`() = ecran {
        connexion("Resp. Lyon / Sud")
        onNodeWithText("Secteur Sud").assertExists()
        onNodeWithText("Secteur IDF").assertDoesNotExist()
        onNodeWithText("Saint Romain").assertDoesNotExist()
        onNodeWithText("Espace comptabilité").assertDoesNotExist()
        onNodeWithText("Secteur Lyon").performClick()
        attendre("exercice N0", substring = true)
        assertEquals(Screen.Secteur("LYON"), app.screen)
    }

    @Test
    fun `a sector lists its month, reloads on another one, and refuses an imputation not granted`() = ecran {
        connexion("Resp. Lyon / Sud")
        runOnIdle { app.navigate(Screen.Secteur("LYON")) }
        // The expected count is recomputed from the seed for LYON in month m of the current
        // exercise.
        fun ligne(m: Int) = "${seed.count { it.imputation == "LYON" && it.date in monthBounds(exerciceYear(), m) }} dossier(s)" +
            " · double-clic pour ouvrir la fiche"
        // The current month is what the sector screen shows first.
        attendre(ligne(today().month.number))
        // Picks a month other than the current one: November when today is in October, otherwise
        // October.
        val autre = if (today().month.number == 10) 11 else 10
        onNodeWithText(if (autre == 10) "Octobre" else "Novembre").performClick()
        attendre(ligne(autre))
        runOnIdle { app.navigate(Screen.Secteur("IDF")) }
        // Navigating directly, past the home tiles, still runs into the imputation check.
        attendre("Imputation non autorisée")
    }

    @Test
    fun `recent dossiers are the 100 newest of the exercise and open read only`() = ecran {
        connexion("Administrateur")
        onNodeWithText("Récents").performClick()
        val ex = exerciceBounds(exerciceYear())
        val attendus = seed.filter { it.date in ex }
            .sortedWith(compareByDescending<Dossier> { it.date }.thenByDescending { it.numAttachement }).take(100)
        // Seeing the newest attachment number confirms the list has loaded.
        attendre(attendus[0].numAttachement)
        val liste = onNode(hasScrollToIndexAction())
        liste.performScrollToIndex(99)
        attendre(attendus[99].numAttachement)
        // Index 100 does not exist, which proves the list stops at 100 rows.
        assertFails { liste.performScrollToIndex(100) }
        onNodeWithText(attendus[99].numAttachement).performClick()
        attendre("Fermer")
        // Each field is matched as one node that carries both its label and its value.
        onNode(hasText("Appareil") and hasText(attendus[99].appareil)).assertExists()
        onNode(hasText("Montant HT") and hasText(eur(attendus[99].montantHT))).assertExists()
        // The missing Enregistrer button shows that the sheet opened read only.
        onNodeWithText("Enregistrer").assertDoesNotExist()
        onNodeWithText("Fermer").performClick()
        // Closing removes every Fermer node, so the dialog is gone.
        waitUntil { onAllNodesWithText("Fermer").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `accounting reaches its screen, a Société search and a month narrow the rows, the sheet keeps the row actions`() = ecran {
        connexion("Comptabilité")
        onNodeWithText("Compta").performClick()
        attendre("Espace comptabilité")
        // The default period runs from the start of the exercise to today, and the total is eur of
        // the summed amounts.
        fun ligne(r: Recherche, periode: Periode = Periode(exerciceBounds(exerciceYear()).du, today())) =
            seed.filter { it.date in periode && r.match(it) }
                .let { "${it.size} dossier(s) · total ${eur(it.sumOf { d -> d.montantHT })}" }
        attendre(ligne(Recherche()))
        onNode(hasSetTextAction() and hasText("Société")).performTextInput("ZETA")
        // Typing ZETA in Société narrows the rows to those Recherche.match accepts, and the
        // expected line is recomputed with the same criteria.
        attendre(ligne(Recherche(societe = "ZETA")))
        val mois = if (today().month.number == 10) 11 else 10
        // Month chips on this screen are abbreviated, unlike the full month names on the sector
        // screen.
        onNodeWithText(if (mois == 10) "Oct" else "Nov").performClick()
        attendre(ligne(Recherche(societe = "ZETA"), monthBounds(exerciceYear(), mois)))
        // The info button beside a row's pointage opens the sheet, whose foot shows the same actions.
        onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("Point", substring = true)))[0].performClick()
        attendre("Fermer")
        onNode(hasAnyAncestor(isDialog()) and hasContentDescription("Point", substring = true)).assertExists()
    }

    @Test
    fun `read-only users have no accounting tab and are refused its screen`() = ecran {
        connexion("Direction")
        onNodeWithText("Compta").assertDoesNotExist()
        // Navigating directly, without the missing tab, tests the screen's own access guard.
        runOnIdle { app.navigate(Screen.Compta) }
        attendre("Accès réservé à la comptabilité")
    }

    @Test
    fun `statistics compare the exercise by imputation and switch exercise`() = ecran {
        connexion("Resp. Lyon / Sud")
        onNodeWithText("Stats").performClick()
        val lyon = seed.filter { it.imputation == "LYON" && it.date in exerciceBounds(exerciceYear()) }
        // The LYON total for the exercise appears rounded to whole euros.
        attendre(eurRond(lyon.sumOf { it.montantHT }))
        attendre("${lyon.size} dossier(s) · N-1", substring = true)
        onNodeWithText("Plus fortes progressions (société)").assertExists()
        onNodeWithText("N-1").performClick()
        // Choosing N-1 compares it with N-2.
        attendre("N-1 vs N-2 · ", substring = true)
    }

    @Test
    fun `the silent refresh updates the data without a toast, the manual one toasts`() = ecran {
        connexion("Administrateur")
        var avant = app.derniereMaj
        // auto = true is the silent path; the check after the wait proves that no toast appeared.
        runOnIdle { app.actualiser(auto = true) }
        // Completion is detected by derniereMaj changing, since the silent path shows nothing.
        waitUntil(timeoutMillis = 20_000) { app.derniereMaj != avant && app.chargement == null }
        onNodeWithText("Données actualisées").assertDoesNotExist()
        avant = app.derniereMaj
        // Called without auto, actualiser shows the toast.
        runOnIdle { app.actualiser() }
        attendre("Données actualisées")
        waitUntil(timeoutMillis = 20_000) { app.derniereMaj != avant && app.chargement == null }
    }

    @Test
    fun `an announced version shows on the rail tile and as the footer's install link`() = ecran {
        System.setProperty("norvivan.miseAJourUrl", standIns.miseAJourUrl)
        connexion("Administrateur")
        MiseAJour.verifier()
        attendre("Version 1.0.2 disponible : installer", substring = true)
        onNodeWithText("Installer\nla 1.0.2").assertExists()
    }
}
