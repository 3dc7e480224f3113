package com.quaneza.norvivan

/** Version de l'application. */
const val APP_VERSION = "1.0.1"
