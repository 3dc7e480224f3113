package com.quaneza.norvivan.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Formes et couleurs des cartes : coins arrondis, fonds opaques. */
object Glass {
    val radius: Dp = 18.dp
    /**
     * Built from radius, so changing radius also changes the corners of every card using shape.
     */
    val shape = RoundedCornerShape(radius)
    val shapeSmall = RoundedCornerShape(12.dp)

    val background = Color(0xFFEEF6F0)   // vert très clair
    val card = Color.White             // fond carte pleinement opaque
    val line = Color(0xFFE1ECE4)       // bordure fine
    val ink = Color(0xFF13281C)        // texte principal
    val inkSoft = Color(0xFF5E7568)    // texte secondaire
    val accent = Color(0xFF16A34A)     // vert vif
    val accentDeep = Color(0xFF0F7A3B)
    val accentSoft = Color(0xFFE3F5E9)
    /**
     * Wraps accent, so a new accent colour also changes every surface painted with this brush.
     */
    val accentBrush: Brush = SolidColor(accent)   // plat

    /** Couleur d'ombre des cartes. */
    val shadowColor = Color(0xFF1E5A36)
}
