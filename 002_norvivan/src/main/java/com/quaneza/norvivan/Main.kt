/*
 * Starts the desktop application: it first calls the background update check, then opens a
 * maximized window that shows App, with MiseAJour passed in. A bundled PNG is loaded at most once
 * and used as both the dock icon and the window icon. Closing the window ends the application.
 */
package com.quaneza.norvivan

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import java.awt.Taskbar

import org.jetbrains.skia.Image

/**
 * Null when /icone.png is missing, so both icon uses are skipped.
 */
private val icone: ImageBitmap? by lazy {
    object {}.javaClass.getResourceAsStream("/icone.png")?.use {
        Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap()
    }
}

fun main() {
    MiseAJour.verifierEnArrierePlan()
    application {
        // Dock : icône de l’application
        LaunchedEffect(Unit) {
            // Both checks come first, because setting iconImage throws
            // UnsupportedOperationException on platforms without this feature.
            if (Taskbar.isTaskbarSupported() &&
                Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
                icone?.let { Taskbar.getTaskbar().iconImage = it.toAwtImage() }
            }
        }

        val state = rememberWindowState(placement = WindowPlacement.Maximized)
        Window(
            onCloseRequest = ::exitApplication,
            state = state,
            title = "Norvivan – Gestion CA Entreprise Alpha",
            icon = icone?.let { BitmapPainter(it) },
        ) {
            // The MiseAJour object itself is passed, the same one whose check was started before
            // the window opened.
            App(misesAJour = MiseAJour)
        }
    }
}
