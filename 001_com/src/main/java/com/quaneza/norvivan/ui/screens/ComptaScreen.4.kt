package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Euro
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.norvivan.model.Recherche
import com.quaneza.norvivan.ui.components.CompactField
import com.quaneza.norvivan.ui.components.DateField
import com.quaneza.norvivan.ui.components.EmptyHint
import com.quaneza.norvivan.ui.components.Item
import com.quaneza.norvivan.ui.components.PageHeader
import com.quaneza.norvivan.ui.components.Panel
import com.quaneza.norvivan.ui.components.SubtleColor
import com.quaneza.norvivan.util.exerciceCode
import com.quaneza.norvivan.util.fr

@Composable
fun ComptaScreen(ctx: AppCtx, onOpenFacture: (String) -> Unit) {
    val app = ctx.app
    val lectureSeule = app.profil.isReadOnly
    // Écran étroit : fenêtre plus haute que large.
    val fenetre = LocalWindowInfo.current.containerSize
    // A square window counts as wide, because the test is strictly width < height.
    val narrow = fenetre.width < fenetre.height

    val ex = ctx.db.select("exercices", Filter(u = ctx.utilisateur))
    // The offset is recomputed only when the exercices list changes, since `ex` is the remember
    // key. `periode` and `mois` below have no key, so they keep their first values across such a
    // change.
    var offset by remember(ex) { mutableStateOf(ctx.db.offsetCourant(ex, ctx.demo)) }
    var periode by remember { mutableStateOf(ctx.db.exerciceBornes(offset)) }
    // Mois sélectionné ; remis à null dès qu'une borne de la période est saisie à la main.
    var mois by remember { mutableStateOf<Int?>(null) }
    var recherche by remember { mutableStateOf(Recherche()) }
    // The state object is kept alongside the delegate so NonPointeesSection reads and toggles the
    // same flag as the header chip.
    val nonPointesSeulsState = remember { mutableStateOf(false) }
    var nonPointesSeuls by nonPointesSeulsState
    var tab by remember { mutableStateOf(0) }

    // Each invoice must be visible under the user's rights and match the selected month if one is
    // set, otherwise the whole period.
    val factures = ctx.db.selectAll("factures") { f ->
        ctx.droits.voit(f["utilisateur"]?.asText()) &&
            Recherche().safe(f, mois ?: periode)
    }
    // Tout ce qui n'est pas payé : factures émises non réglées (vers « Non pointées »)
    // ET avoirs à rembourser (crédits non remboursés) — distingués par le tag en ligne.
    val nonPointeesList = (factures.filter {
        // An unpaid invoice must be sent, have a positive TTC total and be "non pointé" or
        // "partiellement pointé". A missing total reads as 0.0, so it lands in neither list.
        it["etatEnvoi"]?.asText() == "envoyé" && (it["montantTTC"]?.asDouble() ?: 0.0) > 0 &&
            it["pointage"]?.asText() in listOf("non pointé", "partiellement pointé")
    }.map { it to false }
        + factures.filter {
            // A negative total is a credit note. It stays listed until its refund reads
            // "remboursé", including when the field is absent. Credit notes are paired with true
            // and invoices with false.
            it["etatEnvoi"]?.asText() == "envoyé" && (it["montantTTC"]?.asDouble() ?: 0.0) < 0 &&
                it["remboursement"]?.asText() != "remboursé"
        }.map { it to true })
        .sortedByDescending { factureDate(it.first) }
    // The count covers invoices and credit notes alike. For example, 3 unpaid invoices and 1
    // unrefunded credit note show 4.
    val nonPointes = nonPointeesList.size
    // Pointage bancaire disponible pour l'utilisateur courant : il n'est que consulté ici.
    val pointageConnu = ctx.db.listBankTransactions(app.currentUser).isNotEmpty()
    val paliers = ctx.db.selectAll("moderationPaliers")
    val relancesAll = ctx.db.selectAll("moderationRelances")

    val scroll = rememberScrollState()

    Column(Modifier.fillMaxSize()) {
        PageHeader(
            "Espace comptabilité",
            exerciceCode(offset) + " · " + fr(periode.du) + " → " + fr(periode.au) +
                (if (lectureSeule) " · lecture seule" else ""),
            { app.back() }
        ) {
            // The chip appears only when the current user has bank transactions. On a narrow
            // screen it shows the bare number.
            if (pointageConnu) {
                FilterChip(
                    selected = nonPointesSeuls,
                    onClick = { nonPointesSeuls = !nonPointesSeuls },
                    label = { Text(if (narrow) "$nonPointes" else "$nonPointes non pointées") }
                )
            }
        }
        Column(Modifier.weight(1f).verticalScroll(scroll).padding(horizontal = 20.dp)) {
            // Section « non pointées ».
            NonPointeesSection(
                nonPointeesList,
                seules = nonPointesSeulsState,
                onVoirFacture = onOpenFacture,
                lectureSeule = lectureSeule,
                pointageGrise = pointageConnu,
                onChanged = {})

            // Tab indices follow this label order and the `when` branches below. Any index other
            // than 0 or 1 shows Relances.
            TabRow(selectedTabIndex = tab, Modifier.padding(bottom = 12.dp)) {
                listOf("Recherche multicritères", "Notes de suivi", "Relances").forEachIndexed { i, l ->
                    Tab(selected = tab == i, onClick = {
                        tab = i
                    }, text = { Text(l) })
                }
            }

            when (tab) {
                0 -> {
                    Panel("Recherche multicritères", Modifier.fillMaxWidth()) {
                        // Un champ par critère ; l'index 6 correspond au montant.
                        val champ: @Composable (Int, Modifier) -> Unit = { i, m ->
                            when (i) {
                                0 -> CompactField(
                                    "Société",
                                    recherche.societe,
                                    { recherche = recherche.copy(societe = it) },
                                    m,
                                    Icons.Filled.Search
                                )

                                1 -> CompactField(
                                    "Nom client",
                                    recherche.client,
                                    { recherche = recherche.copy(client = it) },
                                    m
                                )

                                2 -> CompactField(
                                    "N° dossier",
                                    recherche.numDossier,
                                    { recherche = recherche.copy(numDossier = it) },
                                    m
                                )

                                3 -> CompactField(
                                    "N° devis",
                                    recherche.numDevis,
                                    { recherche = recherche.copy(numDevis = it) },
                                    m
                                )

                                4 -> CompactField(
                                    "N° attachement",
                                    recherche.numAttachement,
                                    { recherche = recherche.copy(numAttachement = it) },
                                    m
                                )

                                5 -> CompactField(
                                    "N° commande",
                                    recherche.numCommande,
                                    { recherche = recherche.copy(numCommande = it) },
                                    m
                                )

                                else -> CompactField(
                                    "Total HT (>5000…)",
                                    recherche.montant,
                                    { recherche = recherche.copy(montant = it) },
                                    m,
                                    Icons.Filled.Euro
                                )
                            }
                        }
                        Column(Modifier.fillMaxWidth()) {
                            // Indices run from 0 to 6. Index 6 falls to the `else` branch, which
                            // is the amount field.
                            for (i in 0 until 7) champ(i, Modifier.fillMaxWidth())
                            Row(Modifier.padding(top = 8.dp)) {
                                DateField("Du", periode.du, Modifier.weight(1f)) {
                                    // A null date is ignored. A real date clears the month so that
                                    // the hand-entered bound takes effect.
                                    if (it != null) {
                                        mois = null
                                        periode = periode.copy(du = it)
                                    }
                                }
                                DateField("Au", periode.au, Modifier.weight(1f)) {
                                    if (it != null) {
                                        mois = null
                                        periode = periode.copy(au = it)
                                    }
                                }
                            }
                        }
                    }
                    RechercheTab(
                        ctx,
                        periode,
                        recherche,
                        onOpenFacture,
                        lectureSeule,
                        pointageConnu,
                        mois,
                        onTousMois = { mois = it })
                }

                1 -> {
                    // « Notes de suivi » regroupe les notes de suivi et les remarques illimitées.
                    val notes = ctx.db.selectAll("notesFacture") { n ->
                        ctx.droits.voit(n["utilisateur"]?.asText())
                    }.sortedByDescending { it["date"]?.asText() ?: "" }
                    val remarques = ctx.db.listRemarques().sortedByDescending { it.date }
                    Panel("Notes de suivi & remarques illimitées", Modifier.fillMaxWidth()) {
                        // The hint sits above the empty list rather than replacing it.
                        if (notes.isEmpty() && remarques.isEmpty()) EmptyHint("Aucune note ni remarque pour le moment.")
                        // Height is capped at 600 dp with its own scroll, inside the page's outer
                        // scroll.
                        Column(Modifier.heightIn(max = 600.dp).verticalScroll(rememberScrollState())) {
                            notes.forEach { n ->
                                val facture = ctx.db.get("factures", n["factureId"]?.asText()) ?: return@forEach
                                NoteItem(ctx, facture, onOpenFacture)
                            }
                            remarques.forEach { r ->
                                Item(listOf(r.categorie, r.imputation.ifEmpty { "sans imputation" }), "") {
                                    Column {
                                        Text(r.date, fontSize = 11.sp, color = SubtleColor)
                                        Text(r.texte, fontSize = 12.sp)
                                        Text("par ${r.utilisateur}", fontSize = 11.sp, color = SubtleColor)
                                    }
                                }
                            }
                        }
                    }
                }

                else -> RelancesTab(
                    ctx,
                    paliers,
                    relancesAll,
                    onOpenFacture = onOpenFacture,
                    lectureSeule = lectureSeule
                )
            }
        }
    }
}

/**
 * Signed invoices use the work date first, then dateFactureF. All other sources use dateFacture. A
 * missing date gives an empty string, so callers sorting by this value compare plain strings.
 */
fun factureDate(f: Document): String = when (f["source"]?.asText()) {
    "Signée" -> f["dateTravauxF"]?.asText() ?: f["dateFactureF"]?.asText() ?: ""
    "Excel" -> f["dateFacture"]?.asText() ?: ""; else -> f["dateFacture"]?.asText() ?: ""
}
