package com.quaneza.norvivan.model

// Critères de recherche saisis par l'utilisateur
data class Recherche(
    val societe: String = "",
    val client: String = "",
    val numDossier: String = "",
    val numDevis: String = "",
    val numAttachement: String = "",
    val numCommande: String = "",
    val montant: String = "",   // « =123,45 », « >1000 », « <300 », « 200-500 »
) {
    val vide: Boolean
        get() = listOf(societe, client, numDossier, numDevis, numAttachement, numCommande, montant)
            .all { it.isBlank() }

    // Critères (insensibles à la casse) vs dossier ; un champ laissé vide ne filtre pas
    fun match(d: Dossier): Boolean {
        fun has(v: String, q: String) = q.isBlank() || v.contains(q.trim(), ignoreCase = true)
        // Company is matched against account and site joined by a space, so one query can hit
        // either.
        return has(d.compte + " " + d.site, societe) &&
            has(d.demandeur, client) &&
            has(d.numDossier, numDossier) &&
            has(d.numDevis, numDevis) &&
            has(d.numAttachement, numAttachement) &&
            has(d.numCommande, numCommande) &&
            matchMontant(d.montantHT, montant)
    }

    companion object {
        // Nombre saisi sans espaces ni symbole €, virgule ou point décimal
        private fun nombre(s: String) = s.filterNot { it.isWhitespace() || it == '\u20AC' || it == '\u00A0' || it == '\u202F' }
            .replace(',', '.').toDoubleOrNull()

        // >N, <N, >=N, <=N, =N ou MINI-MAXI (fourchette), sinon on cherche le texte saisi
        // dans le montant formaté « euros,centimes »
        fun matchMontant(montant: Double, q: String): Boolean {
            val t = q.trim()
            if (t.isEmpty()) return true
            // ">=" and "<=" must come before ">" and "<", or ">=5" would take ">" and fail to
            // parse "=5".
            val op = listOf(">=", "<=", ">", "<", "=").firstOrNull { t.startsWith(it) }
            if (op != null) {
                // A number that can't be parsed after the operator filters nothing.
                val n = nombre(t.removePrefix(op)) ?: return true
                return when (op) {
                    ">"  -> montant > n
                    "<"  -> montant < n
                    ">=" -> montant >= n
                    "<=" -> montant <= n
                    else -> kotlin.math.abs(montant - n) < 0.005   // »=« : à un demi-centime près
                }
            }
            Regex("^\\s*([\\d\\s.,]+)\\s*-\\s*([\\d\\s.,]+)\\s*$").find(t)?.let {
                val a = nombre(it.groupValues[1]); val b = nombre(it.groupValues[2])
                // The bounds may be given in either order, so "500-200" equals "200-500", both
                // inclusive.
                if (a != null && b != null) return montant <= maxOf(a, b) && montant >= minOf(a, b)
            }
            // Rounds to cents before formatting, e.g. 1234.5 gives "1234,50", which the input
            // "34.5" matches as "34,5".
            val cents = kotlin.math.round(montant * 100).toLong()
            val euros = (cents / 100).toString()
            val c = (cents % 100).toString().padStart(2, '0')
            val saisie = t.filterNot { it.isWhitespace() || it == '\u20AC' || it == '\u00A0' || it == '\u202F' }.replace('.', ',')
            return "$euros,$c".contains(saisie)
        }
    }
}
