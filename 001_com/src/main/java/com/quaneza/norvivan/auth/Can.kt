package com.quaneza.norvivan.auth

import com.quaneza.norvivan.model.Role
import com.quaneza.norvivan.model.User

/**
 * Permissions selon le rôle de l'utilisateur.
 *
 *  - Vue compta, pointage et suppression : Admin ou Comptabilité.
 *  - Secteur : restreint par imputation.
 *  - Lecture : aucune édition.
 */
object Can {
    /**
     * Admin passes every compta check, so the three checks below grant the same access. Any other
     * role, including SECTEUR with imputations, always gets false.
     */
    private fun User.isCompta(): Boolean =
        role == Role.ADMIN || role == Role.COMPTA

    /** Vue compta : Admin et Comptabilité uniquement. */
    fun voirCompta(u: User): Boolean = u.isCompta()

    /** Pointage (compta) = Admin et Comptabilité uniquement. */
    fun pointer(u: User): Boolean = u.isCompta()

    /** Suppression = Admin et Comptabilité uniquement. */
    fun supprimer(u: User): Boolean = u.isCompta()

    /** Un dossier imputé à [code] est-il VISIBLE pour cet utilisateur ? */
    fun voirImputation(u: User, code: String): Boolean =
        u.role != Role.SECTEUR || code in u.imputations

    /** Édition (rédaction). Lecture : jamais. Secteur : seulement ses imputations
     *  (ou sans imputation précisée). Autres rôles : tout. */
    fun editer(u: User, imputation: String? = null): Boolean =
        u.role != Role.LECTURE &&
            (u.role != Role.SECTEUR || imputation == null || imputation in u.imputations)
}
