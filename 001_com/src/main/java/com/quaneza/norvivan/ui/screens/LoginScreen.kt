/*
 * Login screen: a centred card with the logo, e-mail and password fields, a sign-in button and a
 * list of demo accounts. Sign-in runs app.login in a coroutine tied to this composition. Any
 * failure other than cancellation puts its message in erreur, which appears under the fields, and
 * the busy flag is cleared in every case. Editing either field or picking a demo account clears
 * the error. On success this screen takes no further step of its own; what follows is up to
 * app.login.
 */
package com.quaneza.norvivan.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.quaneza.norvivan.data.DEMO_USERS
import com.quaneza.norvivan.ui.LocalApp
import com.quaneza.norvivan.ui.theme.Glass
import com.quaneza.norvivan.ui.theme.GlassCard
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Connexion : e-mail et mot de passe, refus affiché sous les champs (la coque et son snackbar
 * n'existent pas encore), et comptes de démonstration qui remplissent l'e-mail.
 */
@Composable
fun LoginScreen() {
    val app = LocalApp.current
    // The scope follows this composable, so a pending login is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var erreur by remember { mutableStateOf<String?>(null) }
    var enCours by remember { mutableStateOf(false) }

    // Scrolls vertically so the card stays reachable on short screens; otherwise the card is
    // centred.
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.Center) {
        GlassCard(Modifier.widthIn(max = 440.dp).padding(24.dp), padding = 24.dp) {
            Logo(LogoSize.Grand)
            Spacer(Modifier.padding(10.dp))
            OutlinedTextField(
                email,
                { email = it; erreur = null },
                Modifier.fillMaxWidth(),
                label = LoginSlots.emailLabel,
                leadingIcon = LoginSlots.emailIcon,
                singleLine = true,
            )
            // PasswordVisualTransformation only masks the displayed text; password keeps the real
            // value passed to app.login.
            OutlinedTextField(
                password,
                { password = it; erreur = null },
                Modifier.fillMaxWidth(),
                label = LoginSlots.passwordLabel,
                leadingIcon = LoginSlots.lockIcon,
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            erreur?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    enCours = true
                    scope.launch {
                        try {
                            app.login(email, password)
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so the coroutine ends as cancelled instead
                            // of showing an error.
                            throw e
                        } catch (e: Exception) {
                            // A null exception message falls back to a generic text.
                            erreur = e.message ?: "Connexion impossible"
                        } finally {
                            // Runs after success, failure and cancellation alike, so the button is
                            // always enabled again.
                            enCours = false
                        }
                    }
                },
                enabled = !enCours,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Glass.accent),
            ) { Text("Se connecter") }
            Text(
                "Comptes de démonstration",
                Modifier.padding(top = 20.dp, bottom = 4.dp),
                color = Glass.inkSoft,
                style = MaterialTheme.typography.labelMedium,
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Tapping a demo account fills only the e-mail; the password is left as typed.
                DEMO_USERS.forEach { u ->
                    Row(
                        Modifier.fillMaxWidth().clip(Glass.shapeSmall)
                            .clickable { email = u.email; erreur = null }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LoginSlots.personIcon()
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(u.nom, color = Glass.ink, fontWeight = FontWeight.SemiBold)
                            // The role label and e-mail share one secondary line under the name.
                            Text("${u.role.label} · ${u.email}", color = Glass.inkSoft, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
