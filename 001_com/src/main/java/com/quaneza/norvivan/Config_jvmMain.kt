package com.quaneza.norvivan

/**
 * URL par défaut de la récupération du CA global d'Norvivan.
 */
val caGlobalDefaultUrl: String get() = System.getProperty("norvivan.caGlobalUrl") ?: "https://ca-server.example/norvivan_recup_ca_gobal"
