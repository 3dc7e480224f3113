/*
 * Shows one dossier in an alert dialog with its fields laid out two per row, editable or read-only
 * according to the flag computed at the top, and hands saving and deletion to app-level helpers.
 * Edits never touch the incoming dossier: every field writes a new copy into the remembered saisie
 * state, which is reset whenever a different dossier is passed in. Choix and DateOuTexte are the
 * private field kinds for lists and optional dates, and free text goes through the local texte
 * helper, which drops changes when not editable. Pressing save sets the saving flag first, then
 * passes saisie and saving to saveDossierAndNotify along with the callback that reports the saved
 * dossier and closes the dialog.
 */
package com.quaneza.norvivan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.auth.Can
import com.quaneza.norvivan.data.parseMontant
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.model.EtatDossier
import com.quaneza.norvivan.model.Referentiel
import com.quaneza.norvivan.ui.LocalApp
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.util.eur
import com.quaneza.norvivan.util.fr

/**
 * Fiche d'un dossier : tous ses champs, modifiables seulement quand l'API et le rôle le
 * permettent ([readOnly] à faux et `app.peutEditer(imputation)`) ; sinon lecture seule, sans
 * enregistrement ni suppression. [actions] : actions de ligne de l'écran appelant, reprises au pied.
 */
@Composable
fun DossierDialog(
    dossier: Dossier,
    onDismiss: () -> Unit,
    onSaved: (Dossier) -> Unit = {},
    onDeleted: (() -> Unit)? = null,
    readOnly: Boolean = false,
    actions: (@Composable (Dossier) -> Unit)? = null,
) {
    val app = LocalApp.current
    val user = app.user
    // Both conditions must hold. The rights check uses the imputation the dossier came in with,
    // not the one currently chosen in saisie.
    val editable = !readOnly && app.peutEditer(dossier.imputation)
    // Keyed on dossier, so passing a different dossier discards unsaved edits. The save helper
    // receives saisie itself, not just the value read through d.
    val saisie = remember(dossier) { mutableStateOf(dossier) }
    // Set to true on save and handed to saveDossierAndNotify with saisie; while it is true the
    // save button is disabled, and this dialog never clears it itself.
    val saving = remember { mutableStateOf(false) }
    var d by saisie
    // The amount keeps its own text, so partial input such as "12," stays as typed while
    // d.montantHT holds only the parsed value. The initial text is the amount formatted by eur.
    var montant by remember(dossier) { mutableStateOf(eur(dossier.montantHT)) }
    // Suggestions d'intervenants (non contraignantes), chargées seulement pour la saisie.
    val intervenants by produceState(emptyList<String>(), editable) {
        // A failing listIntervenants call falls back to an empty list, so the dialog opens without
        // suggestions. Read-only dialogs never call the API, and the editable key reruns the load
        // if editing becomes possible.
        if (editable) value = runCatching { app.api.listIntervenants() }.getOrDefault(emptyList())
    }

    // Writes reach maj only when editable, in addition to the field's own readOnly flag; the cell
    // modifier is widened to full width.
    @Composable
    fun texte(label: String, valeur: String, m: Modifier, maj: (String) -> Unit) =
        CompactField(label, valeur, { if (editable) maj(it) }, m.fillMaxWidth(), readOnly = !editable)

    // Each entry draws one field into the grid cell modifier it receives, and list order is
    // display order, two per row. A quantity that is not an integer after trimming keeps the
    // previous quantity.
    val champs: List<@Composable (Modifier) -> Unit> = listOf(
        { m -> DateOuTexte("Date", d.date, editable, m) { d = d.copy(date = it) } },
        { m ->
            Choix("Imputation", Referentiel.label(d.imputation), editable, m,
                Referentiel.imputations.filter { Can.editer(user, it.code) }.map { it.code to it.label }) {
                // The options list only imputations the user may edit, so this field offers no
                // code outside their rights.
                d = d.copy(imputation = it)
            }
        },
        { m -> texte("Compte", d.compte, m) { d = d.copy(compte = it) } },
        { m -> texte("Site", d.site, m) { d = d.copy(site = it) } },
        { m -> texte("Demandeur", d.demandeur, m) { d = d.copy(demandeur = it) } },
        { m -> texte("N° dossier", d.numDossier, m) { d = d.copy(numDossier = it) } },
        { m -> texte("N° devis", d.numDevis, m) { d = d.copy(numDevis = it) } },
        { m -> texte("Quantité", d.quantite.toString(), m) { d = d.copy(quantite = it.trim().toIntOrNull() ?: d.quantite) } },
        { m ->
            Choix("Intervention", d.intervention, editable, m, Referentiel.interventions.map { it to it }) {
                // Keys and labels are the same strings, so the chosen value is stored exactly as
                // shown.
                d = d.copy(intervention = it)
            }
        },
        { m -> texte("N° attachement", d.numAttachement, m) { d = d.copy(numAttachement = it) } },
        { m -> DateOuTexte("Reçu le", d.attRecuLe, editable, m) { d = d.copy(attRecuLe = it) } },
        { m -> texte("N° commande", d.numCommande, m) { d = d.copy(numCommande = it) } },
        { m -> DateOuTexte("Date commande", d.dateCommande, editable, m) { d = d.copy(dateCommande = it) } },
        { m -> texte("N° PV", d.numPV, m) { d = d.copy(numPV = it) } },
        { m -> DateOuTexte("Date PV", d.datePV, editable, m) { d = d.copy(datePV = it) } },
        { m -> texte("Appareil", d.appareil, m) { d = d.copy(appareil = it) } },
        { m ->
            Column(m) {
                texte("Intervenant", d.intervenant, Modifier) { d = d.copy(intervenant = it) }
                // Suggests loaded names that start with the typed text, ignoring case and
                // surrounding spaces, and leaves out an exact match. For example, typing "ab"
                // offers "Abc" and "ABD" but not "ab"; an empty field matches every loaded name.
                val proposes = intervenants.filter { it != d.intervenant && it.startsWith(d.intervenant.trim(), ignoreCase = true) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // At most five chips are shown, and a tap replaces the field with that name.
                    // The list is only filled in edit mode, so read-only dialogs show no chips.
                    proposes.take(5).forEach { nom ->
                        Text(nom, Modifier.padding(top = 4.dp).clip(CircleShape).background(Glass.accentSoft)
                            .clickable { d = d.copy(intervenant = nom) }.padding(horizontal = 8.dp, vertical = 2.dp),
                            color = Glass.accentDeep, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        },
        { m ->
            Choix("État", d.etat.label, editable, m, EtatDossier.entries.map { it.name to it.label }) {
                // Options are keyed by enum name, so valueOf maps the chosen key back to the same
                // entry.
                d = d.copy(etat = EtatDossier.valueOf(it))
            }
        },
        // Le montant se lit comme le lecteur du CA global lit les montants ("1 234,56 €").
        { m -> texte("Montant HT", montant, m) { montant = it; d = d.copy(montantHT = parseMontant(it)) } },
    )

    // A dossier with an empty id is treated as new: it gets the "Nouveau dossier" title, is saved
    // as a creation, and offers no delete button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (dossier.id.isEmpty()) "Nouveau dossier" else "${dossier.societe} · Att. ${dossier.numAttachement}",
                color = Glass.ink,
            )
        },
        text = {
            Column(
                Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Two columns without height stretching. With the 19 fields, the tenth row holds
                // the amount and an empty spacer of equal width.
                WeightedGrid(champs.size, 2, gap = 8.dp, stretch = false) { i, m -> champs[i](m) }
                // pointe has three states: null shows nothing, and true or false shows the
                // matching label.
                d.pointe?.let {
                    Text(if (it) "Pointé" else "Non pointé", color = Glass.accentDeep, style = MaterialTheme.typography.labelLarge)
                }
                // The author line appears only for non-blank modifiePar, and the date is appended
                // only when modifieLe is non-null.
                if (d.modifiePar.isNotBlank()) {
                    Text(
                        "Modifié par ${d.modifiePar}" + (d.modifieLe?.let { " le ${it.fr()}" } ?: ""),
                        color = Glass.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            if (editable) {
                TextButton(
                    onClick = {
                        saving.value = true
                        app.run {
                            // Creation is decided from the edited copy's id. On success, the
                            // callback reports the saved dossier before closing the dialog.
                            saveDossierAndNotify(app, creation = saisie.value.id.isEmpty(), { onSaved(it); onDismiss() }, saisie, saving)
                        }
                    },
                    enabled = !saving.value,
                ) { Text("Enregistrer") }
            }
        },
        dismissButton = {
            if (editable && Can.supprimer(user) && dossier.id.isNotEmpty()) {
                // Delete needs edit rights, the delete permission and an existing id. After the
                // helper calls back, the optional onDeleted runs and then the dialog closes.
                TextButton(onClick = {
                    app.run { deleteDossierAndNotify(app, dossier) { onDeleted?.invoke(); onDismiss() } }
                }) { Text("Supprimer", color = MaterialTheme.colorScheme.error) }
            }
            TextButton(onClick = onDismiss) { Text("Fermer") }
            actions?.invoke(dossier)
        },
    )
}

/** Liste de choix : en lecture seule, le champ affiche seulement la valeur. */
@Composable
private fun Choix(
    label: String,
    affichage: String,
    editable: Boolean,
    modifier: Modifier,
    options: List<Pair<String, String>>,
    onChoix: (String) -> Unit,
) {
    var ouvert by remember { mutableStateOf(false) }
    Box(modifier) {
        // The text field is always read-only and ignores changes, so its value can change only
        // through the menu.
        CompactField(label, affichage, {}, Modifier.fillMaxWidth(), readOnly = true)
        // This overlay is drawn after the field so it sits on top and receives taps; without edit
        // rights it is absent and the menu cannot open.
        if (editable) Box(Modifier.matchParentSize().clickable { ouvert = true })
        DropdownMenu(ouvert, { ouvert = false }) {
            // A choice passes the key (the first of the pair) to onChoix, while the label is what
            // is shown.
            options.forEach { (cle, libelle) ->
                DropdownMenuItem(text = { Text(libelle) }, onClick = { ouvert = false; onChoix(cle) })
            }
        }
    }
}

/** Date facultative : champ de date en saisie, texte (vide si absente) en lecture seule. */
@Composable
private fun DateOuTexte(label: String, date: kotlinx.datetime.LocalDate?, editable: Boolean, m: Modifier, onDate: (kotlinx.datetime.LocalDate) -> Unit) {
    // In edit mode, a date field that reports only valid dates; otherwise plain text, empty when
    // date is null.
    if (editable) CompactDateField(label, date, onDate, m.fillMaxWidth())
    else CompactField(label, date?.fr() ?: "", {}, m.fillMaxWidth(), readOnly = true)
}
