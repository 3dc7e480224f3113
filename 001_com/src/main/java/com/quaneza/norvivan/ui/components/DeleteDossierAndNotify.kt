package com.quaneza.norvivan.ui.components

import com.quaneza.norvivan.model.Dossier
import com.quaneza.norvivan.ui.AppState

/** Supprime le dossier, puis toast + refresh et appel de `onDeleted` s'il est fourni. */
internal suspend fun deleteDossierAndNotify(app: AppState, initial: Dossier, onDeleted: (() -> Unit)?) {
    // Steps run in order; a throwing delete skips toast, refresh and callback.
    app.api.deleteDossier(initial.id); app.toast("Dossier supprimé"); app.changed(); onDeleted?.invoke()
}
