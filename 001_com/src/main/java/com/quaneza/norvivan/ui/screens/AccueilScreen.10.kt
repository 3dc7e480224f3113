package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.norvivan.model.Groupe
import com.quaneza.norvivan.model.Imputation
import com.quaneza.norvivan.model.User
import com.quaneza.norvivan.ui.AppState
import com.quaneza.norvivan.ui.Load
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.GlassCard
import com.quaneza.norvivan.util.Totaux
import com.quaneza.norvivan.util.heure
import com.quaneza.norvivan.util.longFr
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import java.util.Locale

@Composable
private fun BoxWithConstraintsScope.accueilContent(
  tuiles: List<Imputation>,
  user: User,
  app: AppState,
  jour: LocalDate,
  now: MutableState<LocalDateTime>,
  t: Totaux,
  courant: Load,
  tN1: Totaux,
  cumulN: List<*>,
  cumulN1: List<*>,
  nouveau: MutableState<*>,
  parImputation: Map<*, *>,
  parImputationN1: Map<*, *>,
  exParTuile: Map<*, *>,
  exParTuileN1: Map<*, *>,
) {
  val narrow = maxWidth < 600.dp
  val large = maxWidth >= 1000.dp
  val marge = if (narrow) 16.dp else 20.dp
  val ecart = if (narrow) 12.dp else 16.dp
  val hauteurVue = maxHeight
  val colsMax = colonnesMax(maxWidth - marge * 2)

  // Tiles grouped by Groupe, with rows and columns balanced for the available width.
  val groupes = Groupe.entries.mapNotNull { g ->
    val items = tuiles.filter { it.groupe == g }
    if (items.isEmpty()) {
      null
    } else {
      // Ceiling division, and colsMax must be at least 1. Columns are then spread evenly over the
      // rows: 5 tiles with colsMax 4 give 2 rows of 3 instead of 4 + 1.
      val lignes = (items.size + colsMax - 1) / colsMax
      GroupeTuiles(g, items, (items.size + lignes - 1) / lignes, lignes)
    }
  }
  val minTuile = if (colsMax <= 2) 184.dp else 142.dp
  // coerceAtLeast(0) keeps the gap term at zero when no group has tiles, instead of subtracting
  // one gap.
  val minZoneTuiles = groupes.fold(0.dp) { acc, g ->
    acc + TITRE_GROUPE + minTuile * g.lignes + ECART_TUILES * (g.lignes - 1)
  } + ecart * (groupes.size - 1).coerceAtLeast(0)

  // Header on top, footer at the bottom; the tile zone takes the remaining screen height,
  // but never less than minZoneTuiles.
  val policy = remember(ecart, hauteurVue, marge, minZoneTuiles) {
    MeasurePolicy { measurables, constraints ->
      val largeur = constraints.maxWidth
      val libre = Constraints(maxWidth = largeur)
      // Children are read by index in content order (header, tile zone, footer), so reordering the
      // content breaks this. Header and footer get no height limit so their real heights can be
      // subtracted below.
      val entete = measurables[0].measure(libre)
      val pied = measurables[2].measure(libre)
      val espace = ecart.roundToPx()
      // verticalScroll makes the incoming max height infinite, so the screen height comes from
      // hauteurVue. At density 1 with 800dp, 16dp margins, 12dp gaps, a 120px header and a 24px
      // footer: 800 − 32 − 120 − 24 − 24 = 600. If minZoneTuiles is larger, the page grows and
      // scrolls.
      val zone = maxOf(
        minZoneTuiles.roundToPx(),
        hauteurVue.roundToPx() - 2 * marge.roundToPx() - entete.height - pied.height - 2 * espace,
      )
      // A fixed height lets the weighted group columns share exactly zone pixels.
      val zoneTuiles = measurables[1].measure(Constraints.fixed(largeur, zone))
      val hauteur = entete.height + espace + zone + espace + pied.height
      layout(largeur, hauteur) {
        entete.placeRelative(0, 0)
        zoneTuiles.placeRelative(0, entete.height + espace)
        pied.placeRelative(0, entete.height + espace + zone + espace)
      }
    }
  }

  Layout(
    content = {
      Column(verticalArrangement = Arrangement.spacedBy(ecart)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Column(Modifier.weight(1f)) {
            Text(
              "Bonjour " + user.nom,
              color = Glass.ink,
              fontWeight = FontWeight.Bold,
              style = if (narrow) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
            )
            Text(
              longFr(jour).replaceFirstChar { it.uppercase(Locale.ROOT) },
              color = Glass.inkSoft,
            )
          }
          Column(horizontalAlignment = Alignment.End) {
            Text(
              heure(now.value),
              color = Glass.accentDeep,
              fontSize = if (narrow) 26.sp else 34.sp,
              fontWeight = FontWeight.Light,
            )
          }
          // Refresh stays disabled while a load is in progress (chargement non-null).
          IconButton(onClick = { app.actualiser() }, enabled = app.chargement == null) {
            Icon(Icons.Filled.Refresh, contentDescription = null)
          }
          IconButton(onClick = { app.logout() }) {
            Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)
          }
        }
        GlassCard(Modifier.fillMaxWidth(), padding = if (narrow) 14.dp else 18.dp) {
          cardContent(narrow, jour, t, courant, tN1, cumulN, cumulN1, large)
        }
        FlowRow(
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          nouveauRow(app, user, nouveau)
        }
      }
      Column(verticalArrangement = Arrangement.spacedBy(ecart)) {
        groupes.forEach { g ->
          Column(Modifier.weight(g.lignes.toFloat())) {
            Text(
              g.groupe.label.uppercase(Locale.ROOT),
              modifier = Modifier.height(TITRE_GROUPE),
              color = Glass.inkSoft,
              fontWeight = FontWeight.Bold,
              letterSpacing = 1.sp,
              style = MaterialTheme.typography.labelMedium,
            )
            TileGrid(g.items, g.cols, Modifier.weight(1f)) { imp ->
              tuileContent(parImputation, parImputationN1, exParTuile, exParTuileN1, app, imp)
            }
          }
        }
      }
      PiedVersion(user.role.label)
    },
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(marge),
    measurePolicy = policy,
  )
}
