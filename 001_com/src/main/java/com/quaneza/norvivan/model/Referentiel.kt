/*
 * Fixed reference data: imputation codes with labels and groups, intervention names, and month and
 * day labels. categorieOf sorts a dossier by its imputation code or by its intervention text after
 * norm cleans it. appartient uses categorieOf to test a dossier against a filter code. Every value
 * is an immutable list built once.
 */
package com.quaneza.norvivan.model

/** Référentiel des 13 imputations Norvivan, organisé en 3 groupes. */
object Referentiel {

    /**
     * Entries keep their declared order of 8 sectors, 2 head office and 3 products, and
     * imputation() returns the first entry whose code matches.
     */
    val imputations: List<Imputation> = listOf(
        // 8 secteurs
        Imputation("SAINT_ROMAIN", "Saint Romain", Groupe.SECTEUR),
        Imputation("IDF", "Secteur IDF", Groupe.SECTEUR),
        Imputation("EST", "Secteur Est", Groupe.SECTEUR),
        Imputation("SUD_OUEST", "Secteur S. O.", Groupe.SECTEUR),
        Imputation("NORD", "Secteur Nord", Groupe.SECTEUR),
        Imputation("LYON", "Secteur Lyon", Groupe.SECTEUR),
        Imputation("SUD", "Secteur Sud", Groupe.SECTEUR),
        Imputation("LOIRE", "Secteur Loire", Groupe.SECTEUR),
        // 2 siège
        Imputation("SIEGE", "Siège", Groupe.SIEGE),
        Imputation("USINAGE", "Usinage", Groupe.SIEGE),
        // 3 produits
        Imputation("POPAPLUG", "Pop A Plug", Groupe.PRODUIT),
        Imputation("NEGOCE", "Négoce", Groupe.PRODUIT),
        Imputation("RESINE", "Résine", Groupe.PRODUIT),
    )

    /**
     * Linear search that returns null for an unknown code.
     */
    fun imputation(code: String): Imputation? = imputations.find { it.code == code }
    /**
     * A blank code gives "Non imputé", and an unknown non-blank code falls back to the raw code,
     * so "XYZ" shows as "XYZ".
     */
    fun label(code: String): String = if (code.isBlank()) "Non imputé" else imputation(code)?.label ?: code

    /**
     * categorieOf reads these names only through norm, so "GRIP TIGHT" matches its "griptight"
     * literal.
     */
    val interventions: List<String> = listOf(
        "BI BOITE INJECTÉE", "BP BOITE PRÉMOULÉE", "COLLIER", "COLMEX", "DEPOSE",
        "ÉCRASEMENT DE TUBE", "EXPERTISE", "ÉTUDE", "GRIP TIGHT", "MATAGE",
        "PE", "PIQUAGE EN CHARGE", "POPAPLUG", "RÉ-INJECTION", "RESINE",
        "SF6", "SF6 R", "USINAGE ATELIER",
    )

    // --- Normalisation & catégorie d'intervention ---

    fun norm(s: String): String {
        // Only lowercase accented letters are listed, which is enough because norm lowercases
        // before mapping.
        val map = mapOf('é' to 'e', 'è' to 'e', 'ê' to 'e', 'ë' to 'e', 'à' to 'a',
            'â' to 'a', 'ä' to 'a', 'î' to 'i', 'ï' to 'i', 'ô' to 'o', 'ö' to 'o',
            'ù' to 'u', 'û' to 'u', 'ü' to 'u', 'ç' to 'c')
        // Lowercases, strips accents, then drops spaces, hyphens and punctuation, so
        // "RÉ-INJECTION" becomes "reinjection".
        return s.lowercase().map { map[it] ?: it }.filter { it.isLetterOrDigit() }.joinToString("")
    }

    fun categorieOf(d: Dossier): Categorie {
        val interv = norm(d.intervention)
        // The first matching branch wins, so a NEGOCE imputation with intervention "RESINE" is
        // NEGOCE, and anything unmatched is COLMATAGE.
        return when {
            d.imputation == "NEGOCE" || interv == "griptight" -> Categorie.NEGOCE
            d.imputation == "RESINE" || interv == "resine" -> Categorie.RESINE
            d.imputation == "POPAPLUG" || interv == "popaplug" -> Categorie.POPAPLUG
            else -> Categorie.COLMATAGE
        }
    }

    /** Vrai si `d` appartient au filtre `code` — code d'imputation, catégorie négoce/résine/pop a plug ou usinage. */
    fun appartient(d: Dossier, code: String): Boolean = when (code) {
        "NEGOCE" -> categorieOf(d) == Categorie.NEGOCE
        "RESINE" -> categorieOf(d) == Categorie.RESINE
        "USINAGE" -> norm(d.intervention).startsWith("usinage")
        "POPAPLUG" -> categorieOf(d) == Categorie.POPAPLUG
        else -> d.imputation == code
    }

    /** Mois d'exercice Norvivan (oct → sept). */
    val moisExercice: List<Int> = listOf(10, 11, 12, 1, 2, 3, 4, 5, 6, 7, 8, 9)

    /**
     * Index 0 is empty so month numbers index directly, for example moisLabels[10] is "Octobre".
     */
    val moisLabels: List<String> = listOf("", "Janvier", "Février", "Mars", "Avril", "Mai", "Juin",
        "Juillet", "Août", "Septembre", "Octobre", "Novembre", "Décembre")

    val moisCourts: List<String> = listOf("", "Jan", "Fév", "Mar", "Avr", "Mai", "Juin", "Juil", "Août", "Sep", "Oct", "Nov", "Déc")

    /**
     * Index 0 is empty so 1 gives lundi and 7 gives dimanche.
     */
    val jours: List<String> = listOf("", "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")
}
