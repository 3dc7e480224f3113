package com.quaneza.norvivan.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quaneza.norvivan.model.Categorie
import com.quaneza.norvivan.ui.components.KpiCard
import com.quaneza.norvivan.ui.theme.Norvivan
import com.quaneza.norvivan.util.Totaux
import kotlin.enums.EnumEntries

// KPI card for the category at index i, compared with the previous year.
@Composable
private fun CategorieCard(cats: EnumEntries<Categorie>, t: Totaux, tN1: Totaux, i: Int, m: Modifier) {
    // Unguarded: i must be below cats.size, or cats[i] throws.
    KpiCard(
        cats[i].label,
        t.get(cats[i]),
        Norvivan.categorie(cats[i]),
        m,
        t.part(cats[i]),
        tN1.get(cats[i]),
    )
}

// One turnover card per category; the cell after the last category shows the overall turnover.
@Composable
private fun ChiffreAffairesCard(cats: EnumEntries<Categorie>, t: Totaux, tN1: Totaux, i: Int, m: Modifier) {
    // Any i at or past cats.size shows the global card, so a grid of cats.size + 1 cells needs no
    // extra check; with 4 categories, cell 4 is global.
    if (i < cats.size) {
        KpiCard(
            "CA " + cats[i].label,
            t.get(cats[i]),
            Norvivan.categorie(cats[i]),
            m,
            t.part(cats[i]),
            tN1.get(cats[i]),
        )
    } else {
        // Named arguments skip the share argument, leaving KpiCard's default.
        KpiCard(
            "CA Global",
            t.global,
            Norvivan.Green700,
            m,
            montantN1 = tN1.global,
            isGlobal = true,
        )
    }
}
