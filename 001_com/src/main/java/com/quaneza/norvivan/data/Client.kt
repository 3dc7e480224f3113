package com.quaneza.norvivan.data

/** Client : compte, site et demandeurs associés. */
private data class Client(val compte: String, val site: String, val demandeurs: List<String>)
