/*
 * Provides the label texts and leading icons for an e-mail and password form as composable lambdas
 * in one object, so each is created once and shared.
 */
package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object LoginSlots {
    val emailLabel: @Composable () -> Unit = {
        Text(text = "E-mail")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and the text label carries the meaning.
     */
    val emailIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Email, contentDescription = null)
    }

    val passwordLabel: @Composable () -> Unit = {
        Text(text = "Mot de passe")
    }

    /**
     * This icon is decorative like emailIcon, so screen readers announce nothing for it.
     */
    val lockIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Lock, contentDescription = null)
    }

    /**
     * Unlike the other icons, this one is fixed at 18 dp instead of the default 24 dp icon size.
     */
    val personIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Person, contentDescription = null, modifier =
          Modifier.size(18.dp))
    }
}
