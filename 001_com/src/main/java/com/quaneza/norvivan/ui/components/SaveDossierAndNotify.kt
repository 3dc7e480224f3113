package com.quaneza.norvivan.ui.components

import androidx.compose.runtime.MutableState
import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.ui.AppState

/** Enregistre le dossier puis toast + refresh + callback (`onSaved`). `saving` repasse à false dans tous les cas. */
internal suspend fun saveDossierAndNotify(
    app: AppState,
    creation: Boolean,
    onSaved: (Dossier) -> Unit,
    d: MutableState<Dossier>,
    saving: MutableState<Boolean>,
) {
    // If the save throws, nothing after it runs, but saving is still reset.
    try {
        val saved = app.api.saveDossier(d.value)
        // onSaved gets the dossier returned by the API, not d.value.
        app.toast(if (creation) "Dossier créé" else "Dossier enregistré"); app.changed(); onSaved(saved)
    } finally { saving.value = false }
}
